/*
 * Wires an app to the XG push library: the constructor reads build config and manifest meta-data
 * once and pushes debug, vendor-channel and access-key settings into XGPushConfig, keeping the
 * application context for later calls. Each public method checks that context first. With a
 * context, it forwards to XGPushManager and wraps the result in one of the two inner callback
 * classes. Without one, it reports a failure right away through IT.onPluginRetCallback. Either
 * way, results reach the caller through that same plugin channel, tagged with the caller's seqID
 * and a numeric method ID, so the caller can match each answer to its request.
 */
package com.tencent.gcloud.msdk.push;

import android.content.Context;
import android.content.res.AssetManager;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.push.MSDKLocalNotification;
import com.tencent.gcloud.msdk.core.push.PushInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.tools.MetaDataUtils;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 信鸽推送
 */
public class XGPush implements PushInterface {

    /**
     * Used as the log type for the reportLog entries written by registerPush and unregisterPush.
     */
    private final String MSDK_XG_PUSH_REPORT_TYPE = "XGPush";
    /**
     * Both class names are loaded only by reflection, so the vendor config library need not be
     * present when this class is compiled or loaded.
     */
    private final String HUAWEI_AGCONNECT_CONFIG_CLASS =
            "com.huawei.agconnect.config.AGConnectServicesConfig";
    private final String HUAWEI_AGCONNECT_LAZYINPUTSTREAM_CLASS =
            "com.huawei.agconnect.config.LazyInputStream";

    /**
     * Stays null when the constructor returns early; every public method tests it before touching
     * XGPushManager.
     */
    private Context mCurContext;
    /**
     * Written only by registerPush, which passes it into the account info; no other method here
     * reads it.
     */
    private String mAccount;

    /**
     * All XGPushConfig settings are applied here, before any register call can run, because each
     * later operation depends on these settings. If MSDKPlatform has no activity yet, nothing is
     * configured and the object stays unusable for its whole lifetime.
     */
    public XGPush() {
        if (MSDKPlatform.getActivity() == null) {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            return;
        }
        // The application context is kept rather than the activity, so the stored reference does
        // not tie this object to one activity instance.
        mCurContext = MSDKPlatform.getActivity().getApplicationContext();
        boolean bDebug = IT.getDebugConfig("XG", false);
        XGPushConfig.enableDebug(mCurContext, bDebug);
        MSDKLog.d("enableDebug : " + bDebug);

        /*
         * 启用拉活其他APP，默认不开启
         */
        XGPushConfig.enablePullUpOtherApp(mCurContext,
                IT.getConfig("XG_PULL_UP_OTHER_APP_ENABLE", false));

        // 初始化FCM
        boolean bFcmEnable = IT.getConfig("XG_FCM_ENABLE", true);
        // Unlike the pull-up option above, this channel defaults to enabled when the config key is
        // absent.
        XGPushConfig.enableFcmPush(mCurContext, bFcmEnable);
        MSDKLog.d("enableFcmPush : " + bFcmEnable);

        // 初始化厂商通道
        boolean bHasVendorEnable = false;

        // 初始化华为通道
        boolean bHuaWeiEnable = IT.getConfig("XG_HUAWEI_ENABLE", true);
        String strHuaWeiAPPID = "";
        // The manifest value is tried as an int first, because Android stores a numeric meta-data
        // value as an Integer. A string lookup would then miss it. For example, 12345 in the
        // manifest becomes "12345" here; a non-numeric value falls through to the string read.
        int nHuaWeiAPPID =
                MetaDataUtils.readFromAppLN(mCurContext, "com.huawei.hms.client.appid", 0);
        if (nHuaWeiAPPID > 0) {
            strHuaWeiAPPID = String.valueOf(nHuaWeiAPPID);
        } else {
            strHuaWeiAPPID = MetaDataUtils.readFromAppLN(mCurContext, "com.huawei.hms.client.appid",
                    "");
        }

        // The channel is configured only when its switch is on and an app ID was found under
        // either type.
        if (bHuaWeiEnable && !IT.isEmpty(strHuaWeiAPPID)) {
            try {
                Class<?> base = Class.forName(HUAWEI_AGCONNECT_CONFIG_CLASS);
                // The static fromContext is called reflectively (the receiver argument is ignored
                // for static methods) to get the config instance that overlayWith is then called
                // on.
                Method method = base.getDeclaredMethod("fromContext", Context.class);
                Object root = method.invoke(base, mCurContext);
                // This lookup only checks that the second class exists. If it is absent,
                // ClassNotFoundException jumps to the catch before the asset is opened.
                Class.forName(HUAWEI_AGCONNECT_LAZYINPUTSTREAM_CLASS);
                method = base.getMethod("overlayWith", InputStream.class);
                AssetManager assets = mCurContext.getAssets();
                // A missing asset throws an IOException, which the same catch below handles.
                InputStream inputStream = assets.open("agconnect-services.json");
                method.invoke(root, inputStream);
                MSDKLog.d("huawei push app id : " + strHuaWeiAPPID);

            } catch (Exception classnotfound) {
                MSDKLog.e("Huawei class not found, " + classnotfound.getMessage());
            }
            if (bDebug) {
                XGPushConfig.setHuaweiDebug(true);
            }
            // The channel counts as enabled even when the reflective setup above failed, because
            // the flag is set after the try/catch regardless of its outcome.
            bHasVendorEnable = true;
        }

        // 小米推送
        boolean bXiaoMiEnable = IT.getConfig("XG_XIAOMI_ENABLE", false);
        String strXiaoMiAppID = IT.getConfig("XG_XIAOMI_APP_ID", "");
        String strXiaoMiAppKey = IT.getConfig("XG_XIAOMI_APP_KEY", "");
        // This channel is off by default and needs both an ID and a key from config. If either is
        // empty, the channel is skipped silently.
        if (bXiaoMiEnable && !IT.isEmpty(strXiaoMiAppID) && !IT.isEmpty(strXiaoMiAppKey)) {
            XGPushConfig.setMiPushAppId(mCurContext, strXiaoMiAppID);
            XGPushConfig.setMiPushAppKey(mCurContext, strXiaoMiAppKey);
            MSDKLog.d("xiaomi push enabled : " + strXiaoMiAppID + "," + strXiaoMiAppKey);
            bHasVendorEnable = true;
        }

        // FlyMe 推送
        boolean bFlyMeEnable = IT.getConfig("XG_FLYME_ENABLE", true);
        String strMeiZuFlyMeAppID = IT.getConfig("XG_FLYME_APP_ID", "");
        String strMeiZuFlyMeAppKey = IT.getConfig("XG_FLYME_APP_KEY", "");
        if (bFlyMeEnable && !IT.isEmpty(strMeiZuFlyMeAppID) && !IT.isEmpty(strMeiZuFlyMeAppKey)) {
            XGPushConfig.setMzPushAppId(mCurContext, strMeiZuFlyMeAppID);
            XGPushConfig.setMzPushAppKey(mCurContext, strMeiZuFlyMeAppKey);
            MSDKLog.d("meizu flyme push enabled : " + strMeiZuFlyMeAppID + "," + strMeiZuFlyMeAppKey);
            bHasVendorEnable = true;
        }

        // 初始化vivo push推送
        boolean bVivoEnable = IT.getConfig("XG_VIVO_ENABLE", true);
        // The same int-then-string meta-data read as above applies to the app ID. The key is read
        // only as a string.
        String strVivoAppID = "";
        int nVivoAppID =
                MetaDataUtils.readFromAppLN(mCurContext, "com.vivo.push.app_id", 0);
        if (nVivoAppID > 0) {
            strVivoAppID = String.valueOf(nVivoAppID);
        } else {
            strVivoAppID = MetaDataUtils.readFromAppLN(mCurContext, "com.vivo.push.app_id",
                    "");
        }
        String strVivoAppKey = MetaDataUtils.readFromAppLN(mCurContext, "com.vivo.push.api_key",
                "");

        // This block makes no XGPushConfig call; it only logs and counts the channel toward the
        // vendor flag.
        if (bVivoEnable && !IT.isEmpty(strVivoAppID) && !IT.isEmpty(strVivoAppKey)) {
            MSDKLog.d("Vivo push enabled : " + strVivoAppID + "," + strVivoAppKey);
            bHasVendorEnable = true;
        }

        // 初始化oppo推送通道
        boolean bOppoEnable = IT.getConfig("XG_OPPO_ENABLE", true);
        String strOppoAppID = IT.getConfig("XG_OPPO_APP_ID", "");
        String strOppoAppKey = IT.getConfig("XG_OPPO_APP_KEY", "");

        if (bOppoEnable && !IT.isEmpty(strOppoAppID) && !IT.isEmpty(strOppoAppKey)) {
            XGPushConfig.setOppoPushAppId(mCurContext, strOppoAppID);
            XGPushConfig.setOppoPushAppKey(mCurContext, strOppoAppKey);

            MSDKLog.d("Oppo push enabled : " + strOppoAppID + "," + strOppoAppKey);
            bHasVendorEnable = true;
        }

        // An explicit XG_OTHER_ENABLE config wins. Otherwise the vendor channels are enabled
        // exactly when at least one vendor block above set the flag.
        boolean bEnable = IT.getConfig("XG_OTHER_ENABLE", bHasVendorEnable);
        XGPushConfig.enableOtherPush(mCurContext, bEnable);
        MSDKLog.d("enableOtherPush : " + bEnable);

        // If unset, the access ID defaults to 0 and the key to an empty string, and both are still
        // passed to XGPushConfig.
        long iAccessID = IT.getConfig("XG_ACCESS_ID_ANDROID", 0L);
        String strAccessKey = IT.getConfig("XG_ACCESS_KEY_ANDROID", "");
        XGPushConfig.setAccessId(mCurContext, iAccessID);
        XGPushConfig.setAccessKey(mCurContext, strAccessKey);
        // Only whether a key exists is logged, as "***" or empty, so the key itself never reaches
        // the log.
        MSDKLog.d("Access ID : " + iAccessID + ", access key : "
                + (IT.isEmpty(strAccessKey) ? "" : "***") + " XG SDK version 1.4.3.5");
        IT.reportPlugin("5.35.000", "XG", "1.4.3.5", null, null);
    }

    @Override
    public void addLocalNotification(MSDKLocalNotification localNotification, String seqID) {
        // Copies every field of the caller's notification into an XGLocalMessage and schedules it.
        // The resulting ID is only logged, and this method never reports back through the plugin
        // channel, not even on error.
        MSDKLog.d(
                "[ " + seqID + " ] addLocalNotification with localMessage titlem : " + localNotification.title);
        if (mCurContext == null) {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            return;
        }
        try {
            XGLocalMessage xgLocalMessage = new XGLocalMessage();
            xgLocalMessage.setType(localNotification.type);
            xgLocalMessage.setTitle(localNotification.title);
            xgLocalMessage.setContent(localNotification.content);
            xgLocalMessage.setDate(localNotification.date);
            xgLocalMessage.setHour(localNotification.hour);
            xgLocalMessage.setMin(localNotification.min);
            xgLocalMessage.setRing(localNotification.ring);
            xgLocalMessage.setRing_raw(localNotification.ringRaw);
            xgLocalMessage.setLights(localNotification.lights);
            xgLocalMessage.setVibrate(localNotification.vibrate);
            xgLocalMessage.setIcon_res(localNotification.iconRes);
            xgLocalMessage.setPackageDownloadUrl(localNotification.packageDownloadUrl);
            xgLocalMessage.setBuilderId(localNotification.builderID);
            xgLocalMessage.setStyle_id(localNotification.styleID);

            // A negative action type is replaced by 1 on the caller's own object, so the change is
            // visible afterwards. For example, -1 becomes 1, while 0 and positive values pass
            // through.
            if (localNotification.actionType < 0)
                localNotification.actionType = 1;

            xgLocalMessage.setAction_type(localNotification.actionType);//点击动作
            xgLocalMessage.setActivity(localNotification.activity);//指定activity
            xgLocalMessage.setUrl(localNotification.url);
            xgLocalMessage.setIntent(localNotification.intent);
            xgLocalMessage.setPackageName(localNotification.packageName);

            xgLocalMessage.setIcon_type(localNotification.iconType);
            xgLocalMessage.setSmall_icon(localNotification.smallIcon);

            // The custom content must be a JSON object string; each top-level key is copied into a
            // map with its value left as org.json returns it. For example, {"a":1} yields the map
            // a→1. Malformed JSON throws here, and the notification is then not added.
            if (IT.isNonEmpty(localNotification.customContent)) {
                MSDKLog.d(" [ " + seqID + " ] customContent : " + localNotification.customContent);
                JSONObject jsonObject = new JSONObject(localNotification.customContent);
                HashMap<String, Object> custom = new HashMap<>();

                Iterator<String> iter = jsonObject.keys();
                String key;
                while (iter.hasNext()) {
                    key = String.valueOf(iter.next());//key转成string型
                    custom.put(key, jsonObject.opt(key));//键值对
                }
                xgLocalMessage.setCustomContent(custom);
            }

            xgLocalMessage.setNotificationCategory(localNotification.category);
            xgLocalMessage.setNotificationImportance(localNotification.importance);

            MSDKLog.d(" [ " + seqID + " ] message : " + xgLocalMessage.toString());
            MSDKLog.d(" [ " + seqID + " ] message.notificationCategory : "
                    + xgLocalMessage.getNotificationCategory() +
                    ", message.notificationImportance : " + xgLocalMessage.getNotificationImportance());
            // Scheduling happens only after all fields, including the optional custom map, have
            // been set.
            long nlocaNoticationID = XGPushManager.addLocalNotification(mCurContext, xgLocalMessage);
            MSDKLog.d(" [ " + seqID + " ]  local notification ID " + nlocaNoticationID);
        } catch (Exception unknownerror) {
            MSDKLog.d(" [ " + seqID + " ] unknown error occur : " + unknownerror.getMessage());
        }
    }

    /**
     * Clears every local notification through the library; this has no callback, and without a
     * context it only logs.
     */
    @Override
    public void clearLocalNotifications(String seqID) {
        MSDKLog.d(" [ " + seqID + " ] clear local notification ");
        if (mCurContext != null) {
            XGPushManager.clearLocalNotifications(mCurContext);
        } else {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
        }
    }

    /**
     * Unbinds the account. The outcome arrives later through the account callback with method ID
     * 521, or is reported at once if the object was never initialized.
     */
    @Override
    public void deleteAccount(final String account, String seqID) {
        MSDKLog.d(" [ " + seqID + " ] deleteAccount with " + account);
        if (mCurContext != null) {
            XGPushManager.delAccount(mCurContext, account,
                    new MSDKAccountOperatePushCallback(521, seqID));
        } else {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            IT.onPluginRetCallback(501,
                    new MSDKRet(521, 17), seqID);
        }
    }

    /**
     * The same pattern applies to tags, using method ID 514. The tag travels in the callback so it
     * comes back in the result.
     */
    @Override
    public void deleteTag(final String tag, String seqID) {
        MSDKLog.d(" [ " + seqID + " ] delete tag with " + tag);
        if (mCurContext != null) {
            XGPushManager.deleteTag(mCurContext, tag,
                    new MSDKOperatePushCallback(seqID, tag, 514));
        } else {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            IT.onPluginRetCallback(501,
                    new MSDKRet(514, 17), seqID);
        }
    }

    /**
     * Stores the account before building the account info, then registers asynchronously with
     * method ID 511. The reportLog entry is written immediately, before the register result
     * arrives.
     */
    @Override
    public void registerPush(String account, String seqID) {
        MSDKLog.d(" [ " + seqID + " ] register with " + account);
        if (mCurContext != null) {
            mAccount = account;
            XGPushManager.AccountInfo accountInfo =
                    new XGPushManager.AccountInfo(0, mAccount);
            XGPushManager.registerPush(mCurContext, -1L, accountInfo,
                    new MSDKAccountOperatePushCallback(511, seqID));
            IT.reportLog(MSDK_XG_PUSH_REPORT_TYPE, seqID, "{\"method\":\"registerPush\"}");
        } else {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            IT.onPluginRetCallback(501,
                    new MSDKRet(511, 17), seqID);
        }
    }

    /**
     * Binds the account without re-registering; the result arrives under method ID 520.
     */
    @Override
    public void setAccount(final String account, String seqID) {
        MSDKLog.d(" [ " + seqID + " ] setAccount with " + account);
        if (mCurContext != null) {
            XGPushManager.bindAccount(mCurContext, account,
                    new MSDKAccountOperatePushCallback(520, seqID));
        } else {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            IT.onPluginRetCallback(501,
                    new MSDKRet(520, 17), seqID);
        }
    }

    /**
     * Adds a tag; the result arrives under method ID 513, carrying the tag.
     */
    @Override
    public void setTag(final String tag, String seqID) {
        MSDKLog.d(" [ " + seqID + " ] setTag with " + tag);
        if (mCurContext != null) {
            XGPushManager.setTag(mCurContext, tag,
                    new MSDKOperatePushCallback(seqID, tag, 513));
        } else {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            IT.onPluginRetCallback(501,
                    new MSDKRet(513, 17), seqID);
        }
    }

    /**
     * Unregisters asynchronously with method ID 512. An empty argument is passed, so both outcomes
     * carry "" as their message.
     */
    @Override
    public void unregisterPush(String seqID) {
        MSDKLog.d(" [ " + seqID + " ] unregister push");
        if (mCurContext != null) {
            XGPushManager.unregisterPush(mCurContext,
                    new MSDKOperatePushCallback(seqID, "", 512));
            IT.reportLog(MSDK_XG_PUSH_REPORT_TYPE, seqID, "{\"method\":\"unregisterPush\"}");
        } else {
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            IT.onPluginRetCallback(501,
                    new MSDKRet(512, 17), seqID);
        }
    }

    /**
     * Reports the result of account and registration calls. It keeps the method ID and seqID from
     * the request so the shared plugin callback can route the answer.
     */
    class MSDKAccountOperatePushCallback implements XGIOperateCallback {
        public int mMethodID;
        public String mSeqID;

        public MSDKAccountOperatePushCallback(int methodID, String seqID) {
            mMethodID = methodID;
            mSeqID = seqID;
        }

        @Override
        public void onFail(Object data, int errCode, String msg) {
            MSDKLog.e("[ " + mSeqID + " ] MSDKIOperatePushCallback fail, error code : " + errCode + " "
                    + "message \uff1a" + msg + ", methodID : " + mMethodID);
            // On failure, the library's error code and message are passed through unchanged, and
            // the method ID is attached after construction.
            MSDKRet ret = new MSDKRet(9999, errCode, msg);
            ret.methodNameID = mMethodID;
            IT.onPluginRetCallback(501, ret, mSeqID);
        }

        @Override
        public void onSuccess(Object token, int flag) {
            MSDKRet ret = new MSDKRet(0);
            ret.methodNameID = mMethodID;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("xgToken", "");
                jsonObject.put("xgTpnsToken", token != null ? token.toString() : "");
            } catch (Exception jsonexp) {
                MSDKLog.e(jsonexp.getMessage());
            }
            ret.extraJson = jsonObject.toString();
            IT.onPluginRetCallback(501, ret, mSeqID);
        }
    }

    /**
     * Reports the result of tag and unregister calls. It keeps the call's argument so both
     * outcomes echo it back as the result message.
     */
    class MSDKOperatePushCallback implements XGIOperateCallback {

        private String seqID;
        private String arg;
        private int methodID;

        public MSDKOperatePushCallback(String seqID, String arg, int methodID) {
            this.seqID = seqID;
            this.arg = arg;
            this.methodID = methodID;
        }

        @Override
        public void onFail(Object data, int errCode, String msg) {
            // The library's own error message goes only to this debug log; the result sent to the
            // caller carries the argument instead.
            MSDKLog.d(String.format("method: %d, errCode: %d, msg: %s, arg: %s", methodID, errCode, msg, arg));
            // A null seqID suppresses the callback entirely and only logs, so no result reaches
            // the caller in that case.
            if (seqID != null) {
                MSDKRet ret = new MSDKRet(9999, errCode, arg);
                MSDKLog.d(" [ " + seqID + " ] callback to user");
                ret.methodNameID = methodID;
                IT.onPluginRetCallback(501, ret, seqID);
            } else {
                MSDKLog.e("cant find seqID for methodID : " + methodID);
            }
        }

        @Override
        public void onSuccess(Object data, int flag) {
            MSDKLog.d(String.format("method: %d, errCode: %d, arg: %s", methodID, 0, arg));
            if (seqID != null) {
                // Success is always reported with code 0 and error 0, together with the original
                // argument, for example the tag that was set.
                MSDKRet ret = new MSDKRet(0, 0,
                        arg);
                MSDKLog.d(" [ " + seqID + " ] callback to user");
                ret.methodNameID = methodID;
                IT.onPluginRetCallback(501, ret, seqID);
            } else {
                MSDKLog.e("cant find seqID for methodID : " + methodID);
            }
        }
    }
}
