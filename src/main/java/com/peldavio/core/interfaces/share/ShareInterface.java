package com.peldavio.core.interfaces.share;

/**
 * A share plugin, driven by the PeldaVio core.
 */
public interface ShareInterface {
    void share(int type, String title, String desc, String webUrl, String imageThumbUrl, String imagePaths,
               String musicUrl, String videoPaths);
}
