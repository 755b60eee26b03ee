/*
 * Sends a link, an image set or a mini app to Douyin through the SDK object built from the app id
 * in manifest metadata. send checks the module switch, initialisation and installation in that
 * order, reporting a code and returning on the first failure. Only then does it register one
 * handler under key 2 in DouYinEntryActivity's response queue and one in StayInDouyinReceiver's
 * queue, and hand the fields to handleMessage, which builds the request by type. Either channel
 * delivers the final result through GLTools.OnSendPluginResult.
 */
package com.peldavio.douyin.send;

import android.content.Context;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.MicroAppObject;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.b_2;
import com.bytedance.sdk.open.douyin.c_2;
import com.bytedance.sdk.open.douyin.d_2;
import com.bytedance.sdk.open.douyin.api.a_2;
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject;
import com.peldavio.core.GLConfigManager;
import com.peldavio.core.GLPlatform;
import com.peldavio.core.interfaces.send.SendInterface;
import com.peldavio.douyin.common.DouyinFileProvider;
import com.peldavio.douyin.common.DouyinObjectHelper;
import com.peldavio.douyin.douyinapi.DouYinEntryActivity;
import com.peldavio.douyin.douyinapi.IStayInDoyinHandler;
import com.peldavio.douyin.douyinapi.StayInDouyinReceiver;
import com.peldavio.tools.GLLog;
import com.peldavio.tools.GLTools;
import com.peldavio.tools.MetaDataUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sends links, images or mini apps. Results go through OnSendPluginResult: 0 success, 2 cancel, 7
 * not supported, 9 invalid link, 10 module off, 11 not installed, 9999 not initialised, otherwise
 * the response's own code.
 */
public class DouyinSend implements SendInterface {
    private String mAppId = "";
    /**
     * Stays null when no activity existed at construction or the app id is empty; send then
     * reports 9999.
     */
    private a_2 mDouyinApi;

    public DouyinSend() {
        // Initialisation happens only here; send never retries it.
        if (GLPlatform.getActivity() != null) {
            initDouyin(GLPlatform.getActivity());
        }
    }

    // type 2 - Link
    // type 3 - Image
    // type 5 - Mini app
    @Override
    public void send(int type, String title, String desc, String webUrl, String imageThumbUrl, String imagePaths,
                     String musicUrl, String videoPaths) {
        // Argument names and log labels differ: musicUrl is logged as the video path and
        // videoPaths as the extra JSON, which handleMessage passes on as such.
        GLLog.d("Douyin send with type: " + type
                + " title: " + title
                + " content: " + desc
                + " link: " + webUrl
                + " thumbPath: " + imageThumbUrl
                + " imagePath: " + imagePaths
                + " videoPath: " + musicUrl
                + " extraJson: " + videoPaths);

        if (!GLConfigManager.getModuleSwitcher(mAppId, "GLSend")) {
            GLLog.e("Douyin Send module is disabled, please contact the developer and config");
            GLTools.OnSendPluginResult(10,
                    "Douyin Send module is disabled, please contact the developer and config");
            return;
        }

        if (mDouyinApi == null) {
            GLTools.OnSendPluginResult(9999, "Douyin Api not initialized.");
            return;
        }
        if (!mDouyinApi.isAppInstalled()) {
            GLLog.e("Douyin app is not installed");
            GLTools.OnSendPluginResult(11, "Douyin app is not installed");
            return;
        }

        // Replaces any handler still stored under key 2; it is removed again in handleResponse.
        DouYinEntryActivity.mDouyinMessagesQueue.put(DouYinEntryActivity.DOUYIN_SEND_CALLBACK,
                new IApiEventHandler() {
                    @Override
                    public void onReq(BaseReq baseReq) {
                        DouYinEntryActivity.mDouyinMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SEND_CALLBACK);
                    }

                    @Override
                    public void onResp(BaseResp baseResp) {
                        handleResponse(baseResp);
                    }

                    @Override
                    public void onErrorIntent(Intent intent) {
                    }
                });

        // Forwards the receiver's code and message unchanged, after removing itself from the
        // queue.
        StayInDouyinReceiver.mDouyinReceiverMessagesQueue.put(DouYinEntryActivity.DOUYIN_SEND_CALLBACK,
                new IStayInDoyinHandler() {
                    @Override
                    public void onReceiverResult(int errCode, String errMsg) {
                        StayInDouyinReceiver.mDouyinReceiverMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SEND_CALLBACK);
                        GLTools.OnSendPluginResult(errCode, errMsg);
                    }
                });

        // Both handlers are already registered, so they stay in place when handleMessage reports a
        // validation error itself or ignores the type.
        handleMessage(type, title, desc, webUrl, imageThumbUrl, imagePaths, musicUrl, videoPaths);
    }

    private void handleMessage(int type, String title, String desc, String webUrl, String imageThumbUrl, String imagePaths,
                               String musicUrl, String videoPaths) {
        // Example: type 3 with "a.jpg,b.jpg" yields two paths, while an empty string yields one
        // empty entry that sendImage rejects; a null imagePaths makes split throw. Types other
        // than 2, 3 and 5 send nothing and report nothing.
        switch (type) {
            case 2:
                sendLink(webUrl, title, videoPaths);
                break;
            case 3:
                sendImage(imagePaths.split(","));
                break;
            case 5:
                sendMiniApp(title, videoPaths);
                break;
            default:
                break;
        }
    }

    /**
     * Removing the entry first lets the next send register fresh; error code 20000 counts as
     * success and 20013 as cancel even when the SDK flags say otherwise, and responses of any
     * other type are dropped without a result.
     */
    private void handleResponse(BaseResp baseResp) {
        DouYinEntryActivity.mDouyinMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SEND_CALLBACK);

        if (baseResp instanceof c_2) {
            c_2 response = (c_2) baseResp;
            if (response.isSuccess() || response.errorCode == 20000) {
                GLTools.OnSendPluginResult(0, "send success");
            } else if (response.isCancel() || response.errorCode == 20013) {
                GLTools.OnSendPluginResult(2, "send cancel");
            } else {
                GLTools.OnSendPluginResult(response.errorCode, response.errorMsg);
            }
        }
    }

    /**
     * The id is read from GLPlatform's current activity, not from the context argument; the guard
     * keeps an existing api object, and an empty id leaves mDouyinApi null.
     */
    private void initDouyin(Context context) {
        if (mDouyinApi == null) {
            mAppId = MetaDataUtils.readFromAppLN(GLPlatform.getActivity(), "PeldaVio.DouyinAppId", "");

            if (!mAppId.isEmpty()) {
                com.bytedance.sdk.open.douyin.a_2 config = new com.bytedance.sdk.open.douyin.a_2(mAppId);
                d_2.a(config);
                mDouyinApi = d_2.a(GLPlatform.getActivity());
            } else {
                GLLog.e("Douyin clientKey is empty, did you forget to config?");
            }
        }
    }

    private void sendImage(String[] imagePaths) {
        GLLog.d("send image with imagePaths: " + Arrays.asList(imagePaths).toString());

        // Catches both an empty array and the single empty entry that splitting an empty string
        // produces.
        if (imagePaths.length == 0 || (imagePaths.length == 1 && imagePaths[0].isEmpty())) {
            GLLog.d("missing required paramters");
            GLTools.OnSendPluginResult(9, "missing required paramters");
            return;
        }

        ArrayList<String> uri = DouyinFileProvider.getContentUris(mDouyinApi, imagePaths);
        // When getContentUris returns nothing, the send stops with code 9.
        if (uri.isEmpty()) {
            GLTools.OnSendPluginResult(9, "missing required paramters");
            return;
        }

        ImageObject imageObject = new ImageObject();
        imageObject.mImagePaths = uri;

        MediaContent mediaContent = new MediaContent();
        mediaContent.mMediaObject = imageObject;

        b_2 req = new b_2();
        req.b = mediaContent;

        // When b() returns false the request is never dispatched and code 7 is reported instead.
        if (mDouyinApi.b()) {
            mDouyinApi.a(req);
        } else {
            GLTools.OnSendPluginResult(7, "not support");
        }
    }

    private void sendLink(String link, String content, String category) {
        GLLog.d("send link with link: " + link + " title: " + content + " extraJson: " + category);
        // The title is passed as the HTML content and videoPaths, the extra JSON, as category; a
        // null object ends with code 9.
        ContactHtmlObject object = DouyinObjectHelper.createContactHtmlObject(link, content, category);
        if (object == null) {
            GLTools.OnSendPluginResult(9, "invalid parameters");
            return;
        }
        b_2 req = new b_2();
        req.c = object;

        if (mDouyinApi.b()) {
            mDouyinApi.a(req);
        } else {
            GLTools.OnSendPluginResult(7, "not support");
        }
    }

    private void sendMiniApp(String title, String extraJson) {
        GLLog.d("send mini app with title: " + title + " extraJson: " + extraJson);
        MicroAppObject object = DouyinObjectHelper.createMicroAppObject(title, extraJson);
        if (object != null) {
            b_2 req = new b_2();
            MediaContent mediaContent = new MediaContent();
            mediaContent.mMediaObject = object;
            req.b = mediaContent;

            // Mini apps are gated by a(3, 5) rather than the b() check used for links and images.
            if (mDouyinApi.a(3, 5)) {
                mDouyinApi.a(req);
            } else {
                GLTools.OnSendPluginResult(7, "not support");
            }
        } else {
            GLLog.d("missing required parameters");
            GLTools.OnSendPluginResult(9, "missing required parameters");
        }
    }

}
