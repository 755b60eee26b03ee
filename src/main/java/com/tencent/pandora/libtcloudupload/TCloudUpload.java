/*
 * Connects a Unity-hosted game to a video upload SDK. Each upload call takes a new session id,
 * creates a TXUGCPublish stored in a static map under that id, attaches a listener built with the
 * id and starts publishing. OnProgress and OnPublishComplete push events out, either to the native
 * library through nativePostUploadEvent or, when enabled, as JSON to UnityPlayer.UnitySendMessage
 * found by reflection. The context comes from InitGlobalUpload or, lazily, from
 * UnityPlayer.currentActivity. PrepareUpload uses the stored context without that fallback, so
 * InitGlobalUpload should run first.
 */
package com.tencent.pandora.libtcloudupload;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.tencent.pandora.libtcloudupload.videoupload.TXUGCPublish;
import com.tencent.pandora.libtcloudupload.videoupload.TXUGCPublishTypeDef;
import com.tencent.pandora.libtcloudupload.videoupload.impl.TXUGCPublishOptCenter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TCloudUpload {
    public static final int UPLOAD_PROGRESS_EVENT = 900100;
    public static final int UPLOAD_FINISH_EVENT = 900101;
    private static Context s_Context = null;
    /**
     * Ids start at 1 and only grow. FreeId never rolls the counter back, so a freed id is not
     * handed out again.
     */
    private static int s_nBaseId = 1;
    /**
     * Holds the live publisher per session so StopUpload can cancel it. Entries leave on
     * completion or stop.
     */
    private static Map<Integer, TXUGCPublish> s_mapSession = new HashMap<>();
    private static Method m_unitySendMessageMethod = null;
    private static boolean s_enableUnitySendMessage = false; //默认false，使用nativePostUploadEvent通知回调；true则调用UnitySendMessage
    private static final String TAG = "pandora TCloudUpload";

    static {
        // Runs on first use of the class. nativePostUploadEvent cannot be called until this
        // library is loaded.
        System.loadLibrary("TCUpload");
    }
    /**
     * For UPLOAD_FINISH_EVENT the progress argument carries the publish status code instead of a
     * percentage.
     */
    public static native void nativePostUploadEvent(int uploadEvent,int sessionId ,int  progress, String resultMsg); //UPLOAD_PROGRESS_EVENT UPLOAD_FINISH_EVENT

    public static void EnableUnitySendMessage(boolean enable) {
        Log.e(TAG, "EnableUnitySendMessage: " + enable);
        s_enableUnitySendMessage = enable;
    }

    private static void FreeId(int nId)
    {
        s_mapSession.remove(nId);
    }

    //获取空闲的sessionId
    private static int GetFreeId()
    {
        // Post-increment returns the current value and then bumps it, so the first call gives 1
        // and the next gives 2.
        return s_nBaseId++;
    }

    public static void InitGlobalUpload(Context context){
        s_Context = context;
    }

    public static void OnProgress(int sessionId, int progress) {
        if (s_enableUnitySendMessage) {
            UnitySendMessage(UPLOAD_PROGRESS_EVENT, sessionId, progress, "");
        } else {
            nativePostUploadEvent(UPLOAD_PROGRESS_EVENT, sessionId, progress, "");
        }
    }

    public static void OnPublishComplete(int sessionId,int status,String result) {
        Log.d(TAG, " ## Android Output ## cls:TCloudUpload func:OnPublishComplete info: complete msg=" + result);
        // The session is dropped before the event is sent, so a later StopUpload for this id only
        // logs "not found".
        if(s_mapSession.containsKey(sessionId)) {
            FreeId(sessionId);
        }
        if (s_enableUnitySendMessage) {
            UnitySendMessage(UPLOAD_FINISH_EVENT, sessionId, status, result);
        } else {
            nativePostUploadEvent(UPLOAD_FINISH_EVENT, sessionId, status, result);
        }
    }

    public static void PrepareUpload(String licence){
        // Passes s_Context as it stands, which is null unless InitGlobalUpload or an earlier
        // upload or getApkPath call set it.
        TXUGCPublishOptCenter.getInstance().prepareUpload(s_Context, licence, null);
    }


    public static int StopUpload(int sessionId) {
        if (s_mapSession.containsKey(sessionId)) {
            TXUGCPublish publish = s_mapSession.get(sessionId);
            // Cancels first and then drops the map entry. The method returns 0 whether or not the
            // id was found.
            publish.canclePublish();
            FreeId(sessionId);
        }else {
            Log.e(TAG, "StopUpload error not found session id: "+sessionId);
        }
        return 0;
    }

    /**
     * Every numeric field is sent as a string, e.g.
     * {"type":"TCloudUploadCallback","uploadEvent":"900101","sessionId":"3","progress":"0","resultMsg":"..."}.
     * If building the JSON throws, the event is silently dropped.
     */
    private static void UnitySendMessage(int uploadEvent,int sessionId ,int  progress, String resultMsg){
        try {
            JSONObject json = new JSONObject();
            json.put("type", "TCloudUploadCallback");
            json.put("uploadEvent", String.valueOf(uploadEvent));
            json.put("sessionId", String.valueOf(sessionId));
            json.put("progress", String.valueOf(progress));
            json.put("resultMsg", resultMsg);

            String jsonString = json.toString();

            // 直接执行UnitySendMessage
			invokeUnitySendMessage("TCUploadMessageReceiver", "onTCUploadResult", jsonString);

            Log.d("UnitySendMessage", jsonString);
        } catch (JSONException e) {

        }
    }

    public static int UploadMediaFile(String signature, String mediaPath, boolean enableResume, boolean enableHttps, String fileName) {
        Log.d(TAG, " ## Android Output ## cls:TCloudUpload func:UploadMediaFile info: mediaPath=" + mediaPath);
        // The id is taken before the context check, so the caller still gets an id when the
        // context is null, and no event is ever sent for it.
        int nSessionId = GetFreeId();
        if(s_Context == null){
            s_Context = getApplicationContext();
        }
        if (s_Context != null) {
            TXUGCPublish videoUpload = new TXUGCPublish(s_Context,"independence_android_" + nSessionId);
            // The session is stored before publishMedia so that a synchronous failure below can
            // find it and free it through OnPublishComplete.
            s_mapSession.put(nSessionId, videoUpload);
            videoUpload.setListener(new TCloudUploadMediaListener(nSessionId));
            TXUGCPublishTypeDef.TXMediaPublishParam param = new TXUGCPublishTypeDef.TXMediaPublishParam();
            param.signature = signature; // 点播工具签名
            param.mediaPath = mediaPath; // 媒体本地地址
            param.enableResume = enableResume; //断点续传
            param.enableHttps = enableHttps; //https接入
            param.fileName = fileName; // 文件名称
            int publishCode = videoUpload.publishMedia(param);
            // A nonzero code fires the finish event with that code as status before this method
            // returns, so the receiver can see a session id the caller has not yet been given.
            if(publishCode!= 0){
                Log.e(TAG, "UploadVideoFile error not found publishCode id: "+publishCode);
                OnPublishComplete(nSessionId, publishCode, "UploadMediaFile error");
            }
        }else {
            Log.e(TAG, "UploadVideoFile Context is null ");
        }
        return nSessionId;
    }

    /**
     * Follows the same flow as UploadMediaFile, but adds a cover image and uses
     * TCloudUploadListener and publishVideo.
     */
    public static int UploadVideoFile(String signature, String videoPath, String coverPath, boolean enableResume, boolean enableHttps, String fileName)
    {
        int nSessionId = GetFreeId();
        if(s_Context == null){
            s_Context = getApplicationContext();
        }
        if (s_Context != null) {
            TXUGCPublish videoUpload = new TXUGCPublish(s_Context,"independence_android_" + nSessionId);
            s_mapSession.put(nSessionId, videoUpload);
            videoUpload.setListener(new TCloudUploadListener(nSessionId));
            TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();
            param.signature = signature; // 点播工具签名
            param.videoPath = videoPath; // 视频本地地址
            param.coverPath = coverPath; // 视频封面本地地址
            param.enableResume = enableResume; // 断点续传
            param.enableHttps = enableHttps;// https接入
            param.fileName = fileName; // 视频名称
            int publishCode = videoUpload.publishVideo(param);
            if(publishCode!= 0){
                Log.e(TAG, "UploadVideoFile error not found publishCode id: "+publishCode);
                OnPublishComplete(nSessionId, publishCode, "UploadVideoFile error");
            }
        }else {
            Log.e(TAG, "UploadVideoFile Context is null ");
        }

        return nSessionId;
    }

    public static void cacheUnitySendMessageMethod(){
        try {
            Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            // Looks up the static three-string UnitySendMessage(gameObject, method, message). If
            // either lookup fails, the field stays null and the failure is only printed.
            m_unitySendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public static String getApkPath(){
        if(s_Context == null){
            s_Context = getApplicationContext();
        }
        if (s_Context == null) {
            Log.e(TAG, "UploadVideoFile Context is null ");
            return "";
        }
        // Returns the path of this app's own package file, not a storage directory.
        String storagePath = s_Context.getPackageResourcePath();

        Log.d(TAG, " ## Android Output ## cls:TCloudUpload func:getStoragePath info: storagePath=" + storagePath);

        return storagePath;
    }

    private static Context getApplicationContext(){
        try {
            Class unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            if(unityPlayer != null){
                // Reads the static currentActivity field, hence the null receiver. Its application
                // context outlives the activity.
                Activity activity = (Activity)unityPlayer.getDeclaredField("currentActivity").get(null);
                if( activity != null){
                    return activity.getApplicationContext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure, including running without the Unity player class, yields null, and callers
        // then log and skip the upload.
        return null;
    }

    public static boolean isFileExist(String path){
        File file = new File(path);
        return file.exists();
    }

    public static String getSDCardPath(){
        File sdcardDir = Environment.getExternalStorageDirectory();
        return sdcardDir.getAbsolutePath();
    }

    public static void invokeUnitySendMessage(String gameObject, String methodName, String message) {
        try {
            // The lookup is cached after the first success. While it keeps failing, it is retried
            // on every message.
            if (null == m_unitySendMessageMethod) {
                cacheUnitySendMessageMethod();
            }

            if (null != m_unitySendMessageMethod) {
                // A null receiver is passed because the method is static. Invocation errors are
                // printed and the message is lost.
                m_unitySendMessageMethod.invoke(null, gameObject, methodName, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
