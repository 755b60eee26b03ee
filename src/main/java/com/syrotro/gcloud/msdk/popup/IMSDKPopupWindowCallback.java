package com.syrotro.gcloud.msdk.popup;

/**
 * Callback of an MSDK popup window.
 */
public interface IMSDKPopupWindowCallback {

    /** What the user or the page did in the popup. */
    enum Action {
        SKIP,
        CANCEL,
        COMMIT;

        /** The action named by a page's message, in any case; null for an unknown name. */
        public static Action valueOfString(String name) {
            for (Action action : values()) {
                if (action.name().equalsIgnoreCase(name)) {
                    return action;
                }
            }
            return null;
        }
    }
}
