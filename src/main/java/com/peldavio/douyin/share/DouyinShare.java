/*
 * Shares an image set or a video to Douyin through the SDK object created from the manifest app
 * id. share repeats DouyinSend's gate order (module switch, initialisation, installation) and its
 * two-channel handler registration, but under key 1 and reporting through
 * GLTools.OnSharePluginResult. Both share paths build a Share.Request the same way: media content
 * from content URIs, then optional shareId, micro-app info, hashtags, title, hashtag and image
 * stickers, micro-app extras and the landedPageType flag, all read from the extra JSON string.
 */
package com.peldavio.douyin.share;

import android.content.Context;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.base.ImageAlbumObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.base.StickersObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.d_2;
import com.bytedance.sdk.open.douyin.api.a_2;
import com.peldavio.core.GLConfigManager;
import com.peldavio.core.GLPlatform;
import com.peldavio.core.interfaces.share.ShareInterface;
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

public class DouyinShare implements ShareInterface {
    /**
     * Null until initDouyin succeeds; shared by all share calls on this instance.
     */
    private a_2 mDouyinApi;
    /**
     * Empty until initDouyin reads the metadata; also the key passed to the module switcher.
     */
    private String mAppId = "";

    public DouyinShare() {
        // Without a current activity at construction the api object is never created, so share
        // stops at the 9999 check if the module switch lets it through.
        if (GLPlatform.getActivity() != null) {
            initDouyin(GLPlatform.getActivity());
        }
    }

    //type 3 - Image
    //type 4 - Video
    @Override
    public void share(int type, String title, String desc, String webUrl, String imageThumbUrl, String imagePaths,
                      String musicUrl, String videoPaths) {
        // As in DouyinSend, musicUrl is logged as the video path and videoPaths as the extra JSON,
        // matching how handleMessage uses them.
        GLLog.d("Douyin share with type: " + type
                + " title: " + title
                + " content: " + desc
                + " link: " + webUrl
                + " thumbPath: " + imageThumbUrl
                + " imagePath: " + imagePaths
                + " videoPath: " + musicUrl
                + " extraJson: " + videoPaths);

        // Each failed check reports and returns before any handler is registered.
        if (!GLConfigManager.getModuleSwitcher(mAppId, "GLShare")) {
            GLLog.e("Douyin Share module is disabled, please contact the developer and config");
            GLTools.OnSharePluginResult(10,
                    "Douyin Share module is disabled, please contact the developer and config");
            return;
        }

        if (mDouyinApi == null) {
            GLTools.OnSharePluginResult(9999, "Douyin Api not initialized.");
            return;
        }
        if (!mDouyinApi.isAppInstalled()) {
            GLLog.e("Douyin app is not installed");
            GLTools.OnSharePluginResult(11, "Douyin app is not installed");
            return;
        }

        // Overwrites any handler still pending under key 1; handleResponse deletes it.
        DouYinEntryActivity.mDouyinMessagesQueue.put(DouYinEntryActivity.DOUYIN_SHARE_CALLBACK,
                new IApiEventHandler() {
                    @Override
                    public void onReq(BaseReq baseReq) {
                        DouYinEntryActivity.mDouyinMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SHARE_CALLBACK);
                    }

                    @Override
                    public void onResp(BaseResp baseResp) {
                        handleResponse(baseResp);
                    }

                    @Override
                    public void onErrorIntent(Intent intent) {
                    }
                });

        // Receiver results are forwarded unchanged after the handler removes itself.
        StayInDouyinReceiver.mDouyinReceiverMessagesQueue.put(DouYinEntryActivity.DOUYIN_SHARE_CALLBACK,
                new IStayInDoyinHandler() {
                    @Override
                    public void onReceiverResult(int errCode, String errMsg) {
                        StayInDouyinReceiver.mDouyinReceiverMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SHARE_CALLBACK);
                        GLTools.OnSharePluginResult(errCode, errMsg);
                    }
                });

        handleMessage(type, title, desc, webUrl, imageThumbUrl, imagePaths, musicUrl, videoPaths);
    }

    private void handleMessage(int type, String title, String desc, String webUrl, String imageThumbUrl, String imagePaths,
                               String musicUrl, String videoPaths) {
        // Type 3 reads imageAlbumMode from the extra JSON and splits imagePaths; type 4 splits
        // musicUrl, not videoPaths, into video files. Other types do nothing and report nothing,
        // leaving both handlers registered.
        switch (type) {
            case 3:
                shareImages(
                        GLTools.getJsonBoolean(videoPaths, "imageAlbumMode"),
                        imagePaths.split(","), title, videoPaths);
                break;
            case 4:
                shareVideo(
                        musicUrl.split(","), title, videoPaths);
                break;
            default:
                break;
        }
    }

    /**
     * Only the response's own success and cancel flags are checked here, unlike DouyinSend's extra
     * codes; other response types are dropped after the handler is removed.
     */
    private void handleResponse(BaseResp baseResp) {
        DouYinEntryActivity.mDouyinMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SHARE_CALLBACK);

        if (baseResp instanceof Share.Response) {
            Share.Response response = (Share.Response) baseResp;
            if (response.isSuccess()) {
                GLTools.OnSharePluginResult(0, "share success");
            } else if (response.isCancel()) {
                GLTools.OnSharePluginResult(2, "share cancel");
            } else {
                GLTools.OnSharePluginResult(response.errorCode, response.errorMsg);
            }
        }
    }

    private void initDouyin(Context context) {
        if (mDouyinApi == null) {
            // Reads from the current activity and ignores the context argument; an empty id leaves
            // mDouyinApi null.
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

    private void shareImages(boolean isImageAlbum, String[] imagePaths, String title, String extraJson) {
        GLLog.d("share image with isImageAlbum: " + isImageAlbum + " imagePaths: " + Arrays.asList(imagePaths).toString()
                + " title: " + title
                + " extraJson: " + extraJson);
        Share.Request request = new Share.Request();

        request.j = true;

        // Only a non-empty shareId is copied to the request.
        String shareId = GLTools.getJsonString(extraJson, "shareId");
        if (!shareId.isEmpty()) {
            request.h = shareId;
        }

        // Null for an empty path list or when no content URI is produced, both ending in code 9
        // below.
        ImageAlbumObject object = createImageAlbumObject(imagePaths, isImageAlbum);

        if (object != null) {

            MediaContent content = new MediaContent();
            content.mMediaObject = object;
            request.c = content;

            request.d = DouyinObjectHelper.createMicroAppInfo(extraJson);

            ShareParam param = new ShareParam();
            // Hashtags go directly on the request, while title and stickers go into the ShareParam
            // stored in request.i.
            request.b = DouyinObjectHelper.createHashtags(extraJson);
            param.titleObject = DouyinObjectHelper.createTitleObject(title, extraJson);

            StickersObject stickers = new StickersObject();
            DouyinObjectHelper.addHashtagStickers(stickers, extraJson);
            // Image stickers take the api object as well, unlike hashtag stickers; both read their
            // data from extraJson.
            DouyinObjectHelper.addImageStickers(mDouyinApi, stickers, extraJson);
            param.stickersObject = stickers;
            request.i = param;

            // Runs after the other fields are set, receiving the whole request.
            DouyinObjectHelper.addMicroAppExtraInfo(request, extraJson);

            // Example: landedPageType 2 sets request.a only when c() also returns true; any other
            // value, or c() false, leaves the field at its default.
            if (GLTools.getJsonInt(extraJson, "landedPageType") == 2 &&
                    mDouyinApi.c()) {
                request.a = true;
            }

            // 参数校验无误，调起分享
            mDouyinApi.a(request);
        } else {
            // 传参不合法
            GLLog.d("invalid parameters");
            // Same code 9 as for an empty path list, so callers cannot tell the two apart.
            GLTools.OnSharePluginResult(9, "invalid parameters");
        }
    }

    /**
     * Same request assembly as shareImages, except the path check is inline and comes after
     * shareId is set.
     */
    private void shareVideo(String[] videoPaths, String title, String extraJson) {
        GLLog.d("share video with videoPaths: " + Arrays.asList(videoPaths).toString()
                + " title: " + title
                + " extraJson " + extraJson);
        Share.Request request = new Share.Request();
        request.j = true;

        String shareId = GLTools.getJsonString(extraJson, "shareId");
        if (!shareId.isEmpty()) {
            request.h = shareId;
        }

        // An empty string splits into one empty entry, so an empty musicUrl is rejected here with
        // code 9.
        if (videoPaths.length == 0 || (videoPaths.length == 1 && videoPaths[0].isEmpty())) {
            GLLog.d("missing required paramters");
            GLTools.OnSharePluginResult(9, "missing required paramters");
            return;
        }

        // Paths are passed through getContentUris first; an empty result ends in code 9 below.
        ArrayList<String> uri = DouyinFileProvider.getContentUris(mDouyinApi, videoPaths);

        if (!uri.isEmpty()) {
            VideoObject object = new VideoObject();
            object.mVideoPaths = uri;
            MediaContent content = new MediaContent();
            content.mMediaObject = object;
            request.c = content;

            request.d = DouyinObjectHelper.createMicroAppInfo(extraJson);

            ShareParam param = new ShareParam();
            request.b = DouyinObjectHelper.createHashtags(extraJson);
            param.titleObject = DouyinObjectHelper.createTitleObject(title, extraJson);

            StickersObject stickers = new StickersObject();
            DouyinObjectHelper.addHashtagStickers(stickers, extraJson);
            DouyinObjectHelper.addImageStickers(mDouyinApi, stickers, extraJson);
            param.stickersObject = stickers;
            request.i = param;

            DouyinObjectHelper.addMicroAppExtraInfo(request, extraJson);

            // Same landing-page rule as for images.
            if (GLTools.getJsonInt(extraJson, "landedPageType") == 2 &&
                    mDouyinApi.c()) {
                request.a = true;
            }

            // 参数校验无误，调起分享
            mDouyinApi.a(request);

        } else {
            GLLog.d("missing required paramters");
            GLTools.OnSharePluginResult(9, "missing required paramters");
        }
    }

    /**
     * Package-private helper. Example: "a.png,b.png" gives two paths; "a.png," gives one, since
     * String.split drops trailing empty strings; an empty string gives one empty entry and returns
     * null here.
     */
    ImageAlbumObject createImageAlbumObject(String[] imagePaths, boolean isImageAlbum) {
        if (imagePaths.length == 0 || (imagePaths.length == 1 && imagePaths[0].isEmpty())) {
            GLLog.d("missing required paramters");
            return null;
        }

        ArrayList<String> photoUris = DouyinFileProvider.getContentUris(mDouyinApi, imagePaths);
        if (!photoUris.isEmpty()) {
            // isImageAlbum is passed to the album object unchanged.
            return new ImageAlbumObject(photoUris, isImageAlbum);
        } else {
            GLLog.d("missing required paramters");
            return null;
        }
    }
}
