/*
 * Creates a separate PixUI script VM whose loader script asks a remote function service for the
 * newest package address of a script module. getHotUpdateParams builds a JSON request from the
 * static ids filled by initParams plus the caller's channel, entry name and preset path. HotUpdate
 * sends that request to the VM from getHotUpdateVM and blocks until a reply or the timeout. The VM
 * and its listener are built lazily and cached in static fields. Requests carry empty ids until
 * initParams has run, and HotUpdate returns null unless PxEmbedMgr has started.
 */
package com.syrotro.gcloud.msdk.pixui.core.vm;

import com.syrotro.gcloud.msdk.pixui.core.tdm.MSDKTDMNativeProxy;
import com.syrotro.gcloud.msdk.pixui.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pixui.core.tools.MSDKPIXINI;
import com.pixui.embedded.IPxExternOpenListener;
import com.pixui.embedded.IPxVmListener;
import com.pixui.embedded.PxEmbedMgr;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责创建PixUI热更VM，热更VM可以从Faas获取最新的小程序包地址
 */
public class MSDKPIXHotUpdateManager {

    /**
     * The value sent under the "type" key of every request.
     */
    private static final String type = "LoadAppletFile";
    private static final String APPLET_NAME = "appletName";
    private static final String TYPE = "type";
    private static final String ENVIRONMENT = "environment";
    private static final String GAME_ID = "gameid";
    private static final String APP_ID = "appid";
    private static final String DEVICE_INFO = "deviceInfo";
    private static final String PRESET_ASSETS_PATH = "presetAssetsPath";
    private static final String ENTRY_NAME = "entryName";
    private static final String GAME_VERSION = "gameVersion";
    private static final String PRESET_VERSION = "presetVersion";
    private static final String REQUEST_CGI = "requestCGI";
    private static final String CHANNEL = "channel";
    /**
     * The %s receives the lower-cased channel, so each plugin's own BuildConfig supplies its
     * version.
     */
    private static final String PLUGIN_CLASS_PATH_FORMAT = "com.syrotro.gcloud.msdk.pixui.%s.BuildConfig";

    /**
     * These three are empty until initParams fills them, and requests built before that carry the
     * empty strings.
     */
    private static String appID = "";
    private static String gameID = "";
    private static String deviceInfo = "";
    private static final String appletName = "msdk";

    /**
     * Constant false, so the "environment" field is always sent as "1".
     */
    private static final boolean isTestEnv = false;

    /**
     * Joined to the configured host with a single slash to form the requestCGI field.
     */
    private static final String FAAS_HOTUPDATE_URL_SUFFIX =
            "backend_polaris/?namespace=Faas&fn=MatchCGI&env=prod&lg=javascript&pdr_appid=827&s=pandora";

    /**
     * Null until a VM passes the ready handshake; a failed handshake leaves it null so the next
     * call builds a new VM.
     */
    private static MSDKPxVmWrapper gPxHotUpdateVm = null;
    private static IPxVmListener gPixHotUpdateListener = null;

    /**
     * 直接调用同步接口，会阻塞业务线程，所以要求传入timeout值供使用者处理超时问题
     * @param params 小程序包请求参数
     * @param timeout 调用超时时间
     * @return 如果有新的包则返回新的包路径，否则返回空
     */
    public static String HotUpdate(String params, int timeout) {
        // Stays null when the embed manager is not started or no VM could be built, and callers
        // read null as "no new package".
        String newBundle = null;
        if (PxEmbedMgr.IsStartUp()) {
            MSDKPxVmWrapper vm = getHotUpdateVM();
            if (vm != null) {
                // Blocks the calling thread for up to timeout, and returns the VM's reply
                // unchanged.
                newBundle = vm.SendMessage(
                        params,
                        vm.VmId(),
                        timeout
                );
            }  else {
                MSDKLog.e("", "MSDKPIX " + "HotUpdate gPxHotUpdateVm is null");
            }
        } else {
            MSDKLog.e("", "MSDKPIX " + "HotUpdate " + "MSDKPxEmbedMgrWrapper is not start up");

        }
        return newBundle;
    }

    public static String getHotUpdateParams(String channel, String name, String presetAssetsPath) {
        JSONObject params = new JSONObject();
        try {
            params.put(TYPE, type);
            params.put(ENVIRONMENT, isTestEnv ? "0" : "1");
            params.put(GAME_ID, gameID);
            params.put(APP_ID, appID);
            params.put(DEVICE_INFO, deviceInfo);
            params.put(APPLET_NAME, appletName);
            params.put(PRESET_ASSETS_PATH, presetAssetsPath);
            params.put(ENTRY_NAME, name);
            // Fallback version, kept when the BuildConfig lookup below fails.
            String gameVersion = "5.42.102.7425";
            // For example, channel "Core" gives "com.syrotro.gcloud.msdk.pixui.core.BuildConfig". A
            // null channel throws NullPointerException out of this method, because only
            // JSONException is caught below.
            String pluginName = String.format(PLUGIN_CLASS_PATH_FORMAT, channel.toLowerCase());
            try {
                // Reads the static VERSION_NAME field by reflection; a missing class or field, or
                // a value that is not a String, is caught and logged, and the fallback is kept.
                Field field = Class.forName(pluginName).getField("VERSION_NAME");
                gameVersion = (String) field.get(null);

            } catch (Exception e) {
                MSDKLog.e("", "get plugin version failed : " + e.toString());
            }
            params.put(GAME_VERSION, gameVersion);
            // The preset version is sent as the same value as the game version.
            params.put(PRESET_VERSION, gameVersion);
            params.put(REQUEST_CGI, String.format("%s/%s", MSDKPIXINI.getFaasHost(), FAAS_HOTUPDATE_URL_SUFFIX));
            params.put(CHANNEL, channel);
        } catch (JSONException e) {
            MSDKLog.e("", e.toString());
        }
        // On a JSONException the object holds only the keys put before the failure, and that
        // partial JSON is returned.
        return params.toString();
    }

    public static MSDKPxVmWrapper getHotUpdateVM() {
        if (gPxHotUpdateVm == null) {
            gPxHotUpdateVm = new MSDKPxVmWrapper();
            gPxHotUpdateVm.SetPxVmListener(getPxVMListener());
            gPxHotUpdateVm.Init(false, -1);
            // The loader script must be running before the ready message below can be answered.
            gPxHotUpdateVm.DoFile("asset://metaJs/applet_loader_entrance", -1);
            // 等待jsready, 最多等待5秒
            String jsReady = gPxHotUpdateVm.SendMessage("ready", gPxHotUpdateVm.VmId(), 5000);
            // Any reply other than "ok" destroys the VM and clears the cache, so this call returns
            // null and the next call retries from scratch.
            if (!jsReady.equals("ok")) {
                gPxHotUpdateVm.Destroy(-1);
                gPxHotUpdateVm = null;
                MSDKLog.e("", "MSDKPIX " + "HotUpdate vm init failed, return null" + jsReady);
            }
        }
        return gPxHotUpdateVm;
    }

    public static IPxVmListener getPxVMListener() {
        if (gPixHotUpdateListener == null) {
            // A single listener instance is shared by every hot update VM; it only logs, except
            // that internal errors are also reported with vm set to "update", which keeps them
            // apart from the main VM's "core" reports.
            gPixHotUpdateListener = new IPxVmListener() {
                @Override
                public void OnDestroy() {
                    MSDKLog.e("", "OnDestroy");
                }

                @Override
                public void OnExternalClose() {
                    MSDKLog.e("", "PixVM OnExternalClose");
                }

                @Override
                public int OnExternalOpen(String type, String name, String mode, boolean run, IPxExternOpenListener listener) {
                    MSDKLog.e("", "PixVM OnExternalOpen : " + type + ", " + name + ", " + mode + ", " + run);
                    // Returns 0 without opening anything.
                    return 0;
                }

                @Override
                public void OnInternalError(int code, String msg) {
                    try{
                        MSDKLog.e("", "PixVM OnInternalError : " + code + ", " + msg);
                        Map<String, String> reportMap = new HashMap<>();
                        reportMap.put("type", "OnInternalError");
                        reportMap.put("vm", "update");
                        reportMap.put("code", String.valueOf(code));
                        reportMap.put("msg", msg);
                        MSDKTDMNativeProxy.innerReportLog("OnInternalError", reportMap);
                    } catch (Exception e) {
                        MSDKLog.e("", "PixVM report log error : " + e.getMessage());
                    }
                }

                @Override
                public void OnLoadComplete(String url, int errorCode) {
                    MSDKLog.e("", "PixVM OnLoadComplete : " + errorCode + ", " + url);
                }

                @Override
                public void OnMessage(String msg) {
                    MSDKLog.d("", "OnMessage : " + msg);
                }
            };
        }
        return gPixHotUpdateListener;
    }

    public static void initParams() {
        // Each call makes a new random id, so calling this again changes deviceInfo for all later
        // requests.
        deviceInfo = UUID.randomUUID().toString();
        gameID = String.valueOf(MSDKPIXINI.getGameID());
        // todo: 获取appid?
        appID = "0";
    }
}
