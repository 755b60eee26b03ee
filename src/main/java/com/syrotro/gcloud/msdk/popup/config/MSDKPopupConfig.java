package com.syrotro.gcloud.msdk.popup.config;

/**
 * MSDK popup settings.
 */
public class MSDKPopupConfig {

    /** Whether the user may skip the popup (close button) or only go back. */
    public enum WindowType {
        CAN_SKIP,
        NO_SKIP
    }
}
