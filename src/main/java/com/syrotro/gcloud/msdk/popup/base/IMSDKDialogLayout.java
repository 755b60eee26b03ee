package com.syrotro.gcloud.msdk.popup.base;

import android.view.View;

/**
 * Content of an MSDK popup dialog.
 */
public interface IMSDKDialogLayout {
    View getLayout();

    void onResume();

    void onPause();

    void onDestroy();

    void removeFromParent();
}
