package com.rallaria.pandora.srp.ext;

import recorder.core.impl.base.util.TransCodeListener;

/** The optional transcoding extension as a host ships it: answers each pass at once. */
public class VideoUtilExt {
    public static void transCoder(String overlay, String src, TransCodeListener listener, boolean header) {
        listener.onResult(0, 0, (header ? "header " : "tail ") + overlay);
    }
}
