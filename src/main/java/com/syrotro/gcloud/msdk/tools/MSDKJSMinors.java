/*
 * Reads the system minors-mode settings (mode, enabled flag and age range) from Settings.Secure
 * and caches them in static volatile fields. The values are pushed to the JS layer as a "report"
 * message whenever they change. The first getter call runs updateMinorInfo, which fills the cache,
 * sets subscribed and registers content observers on the enabled and age-range keys; those
 * observers call updateMinorInfo again on the main looper. turnOn, turnOff and verifyCredential
 * start system activities and report each outcome to JS through handleMinorsResult as a method
 * name, a ret code and a message.
 */
package com.syrotro.gcloud.msdk.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import com.syrotro.gcloud.msdk.pixui.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pixui.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pixui.core.tools.MSDKPIXMessageUtils;

import java.util.HashMap;

public class MSDKJSMinors {
    private static String MODULE_NAME = "MSDKMinors";
    /**
     * Default that Settings.Secure.getInt returns for an absent key, and also the cached value
     * before the first successful read.
     */
    private static int MSDK_MINORS_UNKNOWN = -1;

    private static String MINORS_MODE = "minors_mode";
    private static String MINORS_MODE_ENABLED = "minors_mode_enabled";
    private static String MINORS_MODE_AGE_RANGE = "minors_mode_age_range";

    private static String TURN_ON = "turnOn";
    private static String TURN_OFF = "turnOff";
    private static String VERIFY_CREDENTIAL = "verifyCredential";

    private static final String ACTION_ENTER_MINORS_MODE = "com.android.action.ENTER_MINORS_MODE";
    private static final String ACTION_EXIT_MINORS_MODE = "com.android.action.EXIT_MINORS_MODE";
    private static final String ACTION_PARENTAL_CREDENTIAL_CONFIRM = "com.android.action.PARENTAL_CREDENTIAL_AUTHENTICATE";

    private static final String KEY_AUTHENTICATION_MESSENGER = "key_authentication_messenger";

    private static final String KEY_AUTHENTICATE_TYPE = "key_authentication_type";
    private static final String KEY_AUTHENTICATE_MESSAGE = "key_authentication_message";
    private static final String KEY_AUTHENTICATION_RESULT_CODE = "key_authentication_result_code";
    /**
     * Passed to startActivityForResult; the credential reply handled here comes back through the
     * Messenger handler in verifyCredential.
     */
    private static final int REQUEST_PARENTAL_CREDENTIAL_CONFIRM = 999;

    private static final int RESULT_SUCCEEDED = 100;
    private static final int RESULT_FAILED = 101;
    private static final int RESULT_ERROR = 102;
    private static final int RESULT_HELP = 103;

    /**
     * Becomes true on the first successful read; from then on the getters return cached values and
     * depend on the observers to refresh them.
     */
    private static volatile boolean subscribed = false; // 静态成员，标记是否订阅了监听

    private static volatile int mode = MSDK_MINORS_UNKNOWN; // 静态成员，当前未成年人模式
    private static volatile int enabled = MSDK_MINORS_UNKNOWN; // 静态成员，是否启用未成年人模式
    private static volatile int ageRange = MSDK_MINORS_UNKNOWN; // 静态成员，未成年人年龄范围

    public static int getAgeRange() {
        // If the read throws before subscribing (for example, when no activity is available),
        // subscribed stays false, -1 is returned, and the next getter call tries again.
        if (!subscribed) {
            updateMinorInfo();
        }

        return ageRange;
    }

    public static int getEnabled() {
        if (!subscribed) {
            updateMinorInfo();
        }

        return enabled;
    }

    public static int getMode() {
        if (!subscribed) {
            updateMinorInfo();
        }

        return mode;
    }

    /**
     * 处理并回调MSDK防沉迷JS接口的返回结果
     */
    private static void handleMinorsResult(String method, int ret, String msg) {
        // Ret 0 means the screen was started, 7 means no activity handles the action, and -1 means
        // an exception, with its message in msg. For verifyCredential, ret is the code that the
        // system screen replies with.
        HashMap<String, String> resultInfo = new HashMap<>();
        resultInfo.put("method", method);
        resultInfo.put("ret", String.valueOf(ret));
        resultInfo.put("msg", msg);
        // Delivers the result map to JS under module name MSDKMinors, with an empty first
        // argument.
        MSDKPIXMessageUtils.sendMsgToJs("", MODULE_NAME, resultInfo);
    }

    /**
     * 注册未成年人模式状态变化监听
     */
    private static void registerMinorsLister() {
        try {
            // A main-looper Handler makes the observer callbacks run on the main thread whichever
            // thread triggered the registration.
            Handler minorsModeStateHandler = new Handler(Looper.getMainLooper());
            startWatchingMinorsModeState(MSDKPlatform.getActivity(), minorsModeStateHandler);
            startWatchingMinorsModeAgeRange(MSDKPlatform.getActivity(), minorsModeStateHandler);
        } catch (final Exception e) {
            MSDKLog.e("", "registerMinorsLister error: " + e.getMessage());
            // Resetting the flag makes the next getter call read the settings again and retry the
            // registration.
            subscribed = false;
        }
    }

    /**
     * 监听系统未成年人模式年龄范围变化
     */
    public static void startWatchingMinorsModeAgeRange(Context context, Handler handler) {
        // notifyForDescendants is false, so only this exact key's URI triggers the observer.
        final Uri watchingUri = Settings.Secure.getUriFor(MINORS_MODE_AGE_RANGE);
        context.getContentResolver().registerContentObserver(
                watchingUri,
                false,
                new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange, android.net.Uri uri) {
                        // A null uri or a change to any other URI is ignored; only this key causes
                        // a re-read.
                        if (uri != null && watchingUri.equals(uri)) {
                            updateMinorInfo();
                        }
                    }

                });
    }

    /**
     * 注册系统未成年人模式状态变化监听
     */
    public static void startWatchingMinorsModeState(Context context, Handler handler) {
        // The minors_mode key itself has no observer, so a change to mode alone reaches the cache
        // only when enabled or the age range also changes, or when updateMinorInfo is called.
        final Uri watchingUri = Settings.Secure.getUriFor(MINORS_MODE_ENABLED);
        context.getContentResolver().registerContentObserver(
                watchingUri,
                false,
                new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange, android.net.Uri uri) {
                        if (uri != null && watchingUri.equals(uri)) {
                            updateMinorInfo();
                        }
                    }

                });
    }

    /**
     * 关闭未成年人模式
     */
    public static void turnOff() {
        try {
            Intent intent = new Intent(ACTION_EXIT_MINORS_MODE);
            // resolveActivity returns null when no activity handles the action, and that case is
            // reported as ret 7 instead of letting startActivity throw.
            ResolveInfo info = MSDKPlatform.getActivity().getPackageManager()
                    .resolveActivity(intent, 0);
            // 检查Intent能否被处理
            if (info != null) {
                MSDKPlatform.getActivity().startActivity(intent);
                // Ret 0 only means the screen was launched; the resulting setting change reaches
                // JS later as a report from the observers, if they are registered.
                handleMinorsResult(TURN_OFF, 0, "success");
            } else {
                handleMinorsResult(TURN_OFF, 7, "not support minors");
            }
        } catch (Exception e) {
            MSDKLog.e("", "turnOff error: " + e.getMessage());
            handleMinorsResult(TURN_OFF, -1, e.getMessage());
        }
    }

    /**
     * 开启未成年人模式
     */
    public static void turnOn() {
        try {
            // Same resolve-then-start flow as turnOff, but with the enter action.
            Intent intent = new Intent(ACTION_ENTER_MINORS_MODE);
            ResolveInfo info = MSDKPlatform.getActivity().getPackageManager()
                    .resolveActivity(intent, 0);
            // 检查Intent能否被处理
            if (info != null) {
                MSDKPlatform.getActivity().startActivity(intent);
                handleMinorsResult(TURN_ON, 0, "success");
            } else {
                handleMinorsResult(TURN_ON, 7, "not support minors");
            }
        } catch (Exception e) {
            MSDKLog.e("", "turnOn error: " + e.getMessage());
            handleMinorsResult(TURN_ON, -1, e.getMessage());
        }
    }

    /**
     * 更新玩家未成年人相关信息
     */
    public static void updateMinorInfo() {
        try {
            ContentResolver contentResolver = MSDKPlatform.getActivity().getContentResolver();
            // Each key is read on its own, and any absent key yields -1.
            int tmpMode = android.provider.Settings.Secure.getInt(contentResolver, MINORS_MODE, MSDK_MINORS_UNKNOWN);
            int tmpEnabled = android.provider.Settings.Secure.getInt(contentResolver, MINORS_MODE_ENABLED, MSDK_MINORS_UNKNOWN);
            int tmpAgeRange = android.provider.Settings.Secure.getInt(contentResolver, MINORS_MODE_AGE_RANGE, MSDK_MINORS_UNKNOWN);

            // No report is sent on the first read, because subscribed is still false and that read
            // only fills the cache. Example: cached enabled 0 and new value 1 sends method=report
            // with enabled="1".
            if (subscribed && (tmpMode != mode || tmpEnabled != enabled || tmpAgeRange != ageRange)) {
                // 如果订阅了监听且状态值有改变才发消息
                HashMap<String, String> resultInfo = new HashMap<>();
                resultInfo.put("method", "report");
                resultInfo.put("mode", String.valueOf(tmpMode));
                resultInfo.put("enabled", String.valueOf(tmpEnabled));
                resultInfo.put("ageRange", String.valueOf(tmpAgeRange));

                MSDKLog.d("", "send minor info: " + resultInfo);

                MSDKPIXMessageUtils.sendMsgToJs("", MODULE_NAME, resultInfo);
            }

            // The cache is updated even when no report was sent, so the next comparison is made
            // against these values.
            mode = tmpMode;
            enabled = tmpEnabled;
            ageRange = tmpAgeRange;

            // The flag is set before registering so that registerMinorsLister can reset it to
            // false on failure, and because this branch runs only once, the observers are
            // registered once per successful subscription.
            if (!subscribed) {
                subscribed = true;
                // 首次订阅时才注册监听
                registerMinorsLister();
            }

            MSDKLog.d("", "updateMinorInfo ok, mode: " + mode + ", enabled: " + enabled + ", ageRange: " + ageRange);
        } catch (Exception e) {
            // On an exception, the cached values and the subscribed flag are left as they were.
            MSDKLog.e("", "updateMinorInfo error: " + e.getMessage());
        }

    }

    /**
     * 验证家长身份
     */
    public static void verifyCredential() {
        try {
            Intent intent = new Intent(ACTION_PARENTAL_CREDENTIAL_CONFIRM);
            // Receives the reply Message that the credential screen sends back through the
            // Messenger.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    final Bundle replyBundle = msg.getData();
                    // Bundle.getInt yields 0 when the key is absent.
                    int resultCode = replyBundle.getInt(KEY_AUTHENTICATION_RESULT_CODE);

                    MSDKLog.d("", "verify Credential result: " + resultCode);
                    // The result code is forwarded as ret with an empty msg, so a reply without
                    // the key reaches JS as ret 0.
                    handleMinorsResult(VERIFY_CREDENTIAL, resultCode, "");
                }
            };

            // The Messenger wraps the handler so the credential screen, even in another process,
            // can send its Message back to it.
            intent.putExtra(KEY_AUTHENTICATION_MESSENGER, new Messenger(handler));
            MSDKPlatform.getActivity().startActivityForResult(intent, REQUEST_PARENTAL_CREDENTIAL_CONFIRM);
        } catch (Exception e) {
            MSDKLog.e("", "verifyCredential error: " + e.getMessage());
            // No activity is resolved first here, so a missing credential screen surfaces as
            // ActivityNotFoundException and is reported as -1, not 7.
            handleMinorsResult(VERIFY_CREDENTIAL, -1, e.getMessage());
        }
    }

}
