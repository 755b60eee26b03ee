package com.peldavio.core.interfaces.send;

/**
 * A send plugin, driven by the PeldaVio core.
 */
public interface SendInterface {
    void send(int type, String title, String desc, String webUrl, String imageThumbUrl, String imagePaths,
              String musicUrl, String videoPaths);
}
