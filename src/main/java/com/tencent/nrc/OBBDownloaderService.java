package com.tencent.nrc;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the game's expansion (OBB) files once the Play licence check allows it.
 */
public class OBBDownloaderService extends DownloaderService {

    /** The Play licensing key is not part of this tree, so the licence check cannot pass. */
    @Override
    public String getPublicKey() {
        return "";
    }
}
