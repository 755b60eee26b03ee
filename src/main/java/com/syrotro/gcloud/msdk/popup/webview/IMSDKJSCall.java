package com.syrotro.gcloud.msdk.popup.webview;

import com.syrotro.gcloud.msdk.popup.IMSDKPopupWindowCallback.Action;

/**
 * Receives the buttons and the page's messages of an MSDK web popup.
 */
public interface IMSDKJSCall {
    void onJSCall(Action action, String msg);
}
