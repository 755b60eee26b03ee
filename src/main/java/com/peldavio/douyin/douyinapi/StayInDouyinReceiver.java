package com.peldavio.douyin.douyinapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.peldavio.tools.GLLog;

/**
 * Receives the result that Douyin broadcasts when the user stays in Douyin after a share or send,
 * and hands it to the handler waiting under the broadcast's callback type.
 */
public class StayInDouyinReceiver extends BroadcastReceiver {
    public static final String EXTRA_CALLBACK_TYPE = "callbackType";
    public static final String EXTRA_ERROR_CODE = "errCode";
    public static final String EXTRA_ERROR_MSG = "errMsg";

    /**
     * Keyed by DouYinEntryActivity.DOUYIN_SHARE_CALLBACK or DOUYIN_SEND_CALLBACK.
     */
    public static SparseArray<IStayInDoyinHandler> mDouyinReceiverMessagesQueue = new SparseArray<IStayInDoyinHandler>();

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = intent.getIntExtra(EXTRA_CALLBACK_TYPE, 0);
        IStayInDoyinHandler handler = mDouyinReceiverMessagesQueue.get(type);
        GLLog.d("stay in douyin result for type " + type + ", handler: " + handler);
        if (handler != null) {
            handler.onReceiverResult(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getStringExtra(EXTRA_ERROR_MSG));
        }
    }
}
