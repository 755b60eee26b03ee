/*
 * Receives callback intents from the Douyin app, passes them to the SDK object in douyinOpenApi
 * with this activity as handler, and relays each response to every handler DouyinSend and
 * DouyinShare put into the static queue before their requests. An intent the SDK call rejects
 * sends the user back to the main activity, and after relaying a response the activity finishes.
 */
package com.peldavio.douyin.douyinapi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.Toast;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.d_2;
import com.bytedance.sdk.open.douyin.api.a_2;
import com.peldavio.core.GLPlatform;
import com.peldavio.tools.GLLog;
import com.peldavio.tools.GLTools;

/**
 * 抖音开放平台回调页
 */
public class DouYinEntryActivity extends Activity implements IApiEventHandler {
    /**
     * Static, set in onCreate and read again by onNewIntent.
     */
    private static a_2 douyinOpenApi;

    public static final int DOUYIN_SHARE_CALLBACK = 1;
    public static final int DOUYIN_SEND_CALLBACK = 2;
    /**
     * Keyed by the constants above with one handler per key, so a new put replaces a pending one;
     * the registering classes delete their own entries.
     */
    public static SparseArray<IApiEventHandler> mDouyinMessagesQueue = new SparseArray<IApiEventHandler>();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GLLog.d("onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GLLog.d("onCreate start");
        super.onCreate(savedInstanceState);
        GLPlatform.setActivityCur(this);
        douyinOpenApi = d_2.a(this);
        if (douyinOpenApi != null) {
            // On false the same intent is forwarded to the main activity; a null api object skips
            // this and leaves the activity open.
            boolean level = douyinOpenApi.a(getIntent(), this);
            if (!level) {
                GLTools.goBackToMainActivity(this, this.getIntent());
            }
        }
    }

    @Override
    protected void onDestroy() {
        GLLog.d("onDestroy start");
        super.onDestroy();
        GLPlatform.setActivityCur(null);
    }

    @Override
    public void onErrorIntent(Intent intent) {
        Toast.makeText(this, "Intent出错", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        GLLog.d("onNewIntent start");
        super.onNewIntent(intent);
        // Stored so later getIntent calls see the newest intent.
        setIntent(intent);
        boolean level = douyinOpenApi.a(intent, this);
        if (!level) {
            GLTools.goBackToMainActivity(this, intent);
        }
    }

    /**
     * Requests are ignored, so the handlers' onReq is never reached through this activity.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    // 请求结果回调
    @Override
    public void onResp(BaseResp baseResp) {
        GLLog.d("onResp mDouyinMessagesQueue size: " + mDouyinMessagesQueue.size());
        GLPlatform.setActivityCur(null);
        SparseArray<IApiEventHandler> queue = mDouyinMessagesQueue.clone();
        for (int index = 0; index < queue.size(); index++) {
            // 因为处理方法里面，队列可能会被修改
            final IApiEventHandler handler = queue.valueAt(index);
            if (null != handler) {
                handler.onResp(baseResp);
            }
        }

        if (!isFinishing()) {
            finish();
        }
    }
}
