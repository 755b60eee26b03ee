/*
 * Adapts the QQ SDK's Tencent client to MSDK's login interfaces and keeps its sensitive-data
 * settings in step with MSDKSensitive. The constructor pushes the current sensitive settings,
 * registers for changes, and creates the client only if MSDKPlatform already has an activity.
 * login and qrLogin each register a handler in QQLifeCycleObserver's queue, so an activity result
 * for request 11101 goes to the SDK with the current QQLoginListener. That listener turns the
 * token JSON into a result on callback 109, or a failure on its observer ID.
 */
package com.tencent.gcloud.msdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.tencent.connect.common.Constants;
import com.tencent.gcloud.msdk.QQAgent;
import com.tencent.gcloud.msdk.QQLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.api.sensitive.MSDKSensitive;
import com.tencent.gcloud.msdk.api.sensitive.MSDKSensitiveInterface;
import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.tencent.gcloud.msdk.core.login.LoginInterface;
import com.tencent.gcloud.msdk.core.login.QRCodeLoginInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装了QQ登录的功能
 * 封装了QQ SDK敏感信息相关设置
 */
public class QQLogin implements LoginInterface,MSDKSensitiveInterface,QRCodeLoginInterface{
    private final String MSDK_QQ_LOGIN_REPORT_TYPE = "QQLogin";
    public String fileProviderName = ".QQSDKFileProvider";

    /**
     * Set only in the constructor; logout passes it to the SDK.
     */
    private Context mCurCtx = null;
    /**
     * Stays null if the constructor ran before an activity existed. login and qrLogin then fail
     * with a callback instead of starting.
     */
    private Tencent mTencent = null;

    private static final String MSDK_DEFAULT_QQ_SCOPE = "all";
    private List<String> mQQPermissionList = new ArrayList<String>();
    private static final String MSDK_QQ_SCOPE = "QQ_SCOPE";

    //QQ登录监听回调
    private QQLoginListener mQQLoginListener = null;
    /**
     * login sets this false and qrLogin sets it true. fillParamsWithAccessToken reads it when the
     * result arrives, so the value current at that moment decides the login-type tag.
     */
    private boolean isQrcodeLogin = false;

    public QQLogin(String extra) {
        MSDKLog.d("[ " + extra + " ]  QQ Login initialize start ");
        //Set QQ SDK log
        QQAgent.setQQSdkLog();

        //Set SensitiveInfo
        setCouldCollectSensitiveInfo(MSDKSensitive.getCouldCollectSensitiveInfo());
        // Current settings are pushed before the observer is registered, so the SDK starts in step
        // and later changes arrive through the two setters below.
        setSensitiveInfo(MSDKSensitive.getSensitiveInfo());
        MSDKSensitive.RegistSensitiveObserver(this);

        if (MSDKPlatform.getActivity() != null) {
            mCurCtx = MSDKPlatform.getActivity().getApplicationContext();
            if (mTencent == null) {
                String pkgName = IT.getAppName(mCurCtx);
                // The authority is the package name from IT.getAppName plus a fixed suffix.
                String qqSdkProviderAuthorities = pkgName + ".QQSDKFileprovider";
                MSDKLog.d("qqSdkProviderAuthorities = " + qqSdkProviderAuthorities);
                mTencent = Tencent.createInstance(QQAgent.getQQAppId(mCurCtx), mCurCtx, qqSdkProviderAuthorities);
            }
        } else {
            MSDKLog.e("[ " + extra + "] must execute MSDKPlatform.initialize() first !!!");
        }

        IT.reportPlugin("5.35.000", "QQ", "3.5.15", extra, null);
    }

    /**
     * Puts openid, access_token and pay_token into pluginData as JSON and records scan or normal
     * login in extraJson. A JSON failure is only logged, and the result is still reported with
     * whatever fields were already set.
     */
    private void fillParamsWithAccessToken(int methodID, String extra, String accessToken, String openID, String payToken) {
        //Return MSDKLoginRet
        MSDKLoginPluginInfo loginPluginInfo = new MSDKLoginPluginInfo(methodID);
        loginPluginInfo.channel = "QQ";
        loginPluginInfo.channelID = 2;
        loginPluginInfo.channelOpenID = openID;
        JSONObject dataJson = new JSONObject();
        JSONObject extraJson = new JSONObject();
        try {
            dataJson.put("openid", openID);
            dataJson.put("access_token", accessToken);
            dataJson.put("pay_token", payToken);
            loginPluginInfo.pluginData = dataJson.toString();

            //加入扫码登录的标志
            if (isQrcodeLogin) {
                extraJson.put(MSDKLogin.MSDK_LOGIN_TYPE, MSDKLogin.MSDK_SCAN_LOGIN);
            } else {
                extraJson.put(MSDKLogin.MSDK_LOGIN_TYPE, MSDKLogin.MSDK_NORMAL_LOGIN);
            }

            loginPluginInfo.extraJson = extraJson.toString();
        } catch (JSONException e) {
            MSDKLog.e("[ " + extra + " ] QQ login json op error : " + e.getMessage());
        }

        MSDKLog.d("[ " + extra + " ] QQ login, methodID : " + methodID + ", pluginResult : " + loginPluginInfo.toString());
        IT.onPluginRetCallback(109, loginPluginInfo, extra);
    }


    // QQ登录OnActivityResult处理流程
    private void setQQLoginCallback(final String extra) {
        MSDKLog.d("[ " + extra + " ] setQQLoginCallback is start");
        // Registers the handler under key 1, the key every login and qrLogin call uses, bound to
        // that call's seqID.
        QQLifeCycleObserver.mQQMessageQueue.put(1, new IActivityEventHandler() {

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                MSDKLog.d("[ " + extra + " ] setQQLoginCallback onActivityResult, "
                        + "requestCode : " + requestCode + ", resultCode : " + resultCode);
                // Other request codes are ignored and the handler stays registered. On 11101 it
                // removes itself before calling the SDK, so a later result is not forwarded
                // through it.
                if (requestCode == 11101) {
                    QQLifeCycleObserver.mQQMessageQueue.delete(1);
                    // mQQLoginListener is read when the result arrives, so the listener from the
                    // latest login call receives it.
                    Tencent.onActivityResultData(requestCode, resultCode, data, mQQLoginListener);
                }
            }

            @Override
            public void onDestroy() {
                MSDKLog.d("[ " + extra + " ] setQQLoginCallback onDestroy");
                if (mTencent != null) {
                    QQLifeCycleObserver.mQQMessageQueue.delete(1);
                }
            }
        });
    }
    
    @Override
    public boolean isQRCodeLoginPluginEnabled(String extra) {
    	MSDKLog.d("[ " + extra + " ] isQRCodeLoginPluginEnabled");
    	return true;
    }

    /**
     * Passes request code 1, seqID, methodID and observer ID 101 to QQAgent.QQListener. This
     * subclass reads its seqID, methodID and observerID fields back.
     */
    private class QQLoginListener extends QQAgent.QQListener {
        private QQLoginListener(int requestCode, String extra, int methodID, int observerID) {
            super(requestCode, extra, methodID, observerID);
        }

        @Override
        protected void doReceiveData(JSONObject values) {
            MSDKLog.d("[ " + seqID + " ] doReceiveData");
            try {
                // getString throws when a key is absent, so a reply missing any of the four keys
                // goes to the catch and reports error 9999 instead of a login result.
                String expires = values.getString("expires_in");
                String token = values.getString("access_token");
                String openid = values.getString("openid");
                String paytoken = values.getString("pay_token");
                // 这行代码确保了SDK传入OpenId、AccessToken的正确性
                if (IT.isNonEmpty(token) && IT.isNonEmpty(expires) && IT.isNonEmpty(openid)) {
                    mTencent.setAccessToken(token, expires);
                    mTencent.setOpenId(openid);
                }

                MSDKLog.d("[ " + seqID + " ] expires : " + expires + ", openid : " + openid);
                fillParamsWithAccessToken(methodID, seqID, token, openid, paytoken);

            } catch (Exception e) {
                MSDKLog.e("[ " + seqID + " ] get key from json error, message : " + e.getMessage());
                // Failures are reported on the listener's observer ID, which is 101 for both login
                // paths here, not on 109.
                IT.onPluginRetCallback(observerID,
                        new MSDKLoginRet(
                                methodID,
                                9999,
                                "QQ login error when get key from doReceiveData jsonData",
                                11,
                                e.getMessage()
                        ),
                        seqID
                );
            }
        }
    }

    /**
     * QQ登录接口
     * @param params 登录参数
     */
    @Override
    public void login(MSDKLoginParams params) {
        MSDKLog.d("[ " + params.seqID + " ] methodID : " + params.methodID + ", login with permissions : " +
                params.permissions + ", extra : " + params.extraJson);
        //扫码登录标志置为false
        isQrcodeLogin = false;

        //检查核心组件是否初始化
        if (mTencent == null) {
            MSDKLog.e("[ " + params.seqID + " ] mTencent is null, initialize failed");
            // Both early failures report on 101 and return before any handler is registered or the
            // SDK is called.
            IT.onPluginRetCallback(101, new MSDKLoginRet(params.methodID,
                    17, 13, "make sure QQ_APP_ID in 'assets/MSDKConfig.ini'"),
                    params.seqID);
            return;
        }

        Activity currentActivity = MSDKPlatform.getActivity();
        if (currentActivity == null) {
            MSDKLog.e("[ " + params.seqID + "] must execute MSDKPlatform.initialize() first !!!");
            IT.onPluginRetCallback(101, new MSDKLoginRet(params.methodID, 17,
                            17, "current activity is null"), params.seqID);
            return;
        }

        String scope;
        // Scope precedence is the caller's permissions, then QQ_SCOPE from config, then "all". For
        // example, empty permissions and no config entry give "all".
        if (IT.isNonEmpty(params.permissions)) {
            scope = params.permissions;
        } else {
            String conf_QQ_SCOPE = IT.getConfig(MSDK_QQ_SCOPE,"");
            scope = IT.isNonEmpty(conf_QQ_SCOPE) ? conf_QQ_SCOPE : MSDK_DEFAULT_QQ_SCOPE;
        }
        MSDKLog.d("[ " + params.seqID +" ] QQLogin with QQ permissions : " + scope);
        // The result handler is registered before the SDK login starts, so the activity result has
        // a receiver.
        setQQLoginCallback(params.seqID);
        //QQ登录回调置空
        mQQLoginListener = null;
        mQQLoginListener = new QQLoginListener(1, params.seqID, params.methodID, 101);
        //为了保证每次登陆时AccessToken, OpenID 不会使用旧值, 显示重置该值
        mTencent.setOpenId("");
        mTencent.setAccessToken("", "0");
        MSDKLog.d("[ " + params.seqID + " ] Tencent qq login is start ");

        //清除扫码登录启动标志
        if(currentActivity.getIntent()!=null){
            currentActivity.getIntent().removeExtra("KEY_FORCE_QR_LOGIN");
        }
        HashMap<String, Object> loginParams = new HashMap<String, Object>();
        // Only sensor-landscape orientation asks the SDK to restore landscape. Other landscape
        // modes leave the key unset.
        if(currentActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE){
            loginParams.put(Constants.KEY_RESTORE_LANDSCAPE, true);
        }
        loginParams.put(Constants.KEY_SCOPE, scope);
        // Setting KEY_QRCODE to false keeps this path on the normal login flow.
        loginParams.put(Constants.KEY_QRCODE, false);
        MSDKLog.d("[ " + params.seqID + " ] Tencent qq login params " + loginParams.toString());

        mTencent.login(currentActivity, mQQLoginListener, loginParams);

        IT.reportLog(MSDK_QQ_LOGIN_REPORT_TYPE,params.seqID,"{\"method\":\"login\"}");
    }

    /**
     * 登出接口，登出QQ平台，使用QQ SDK提供的接口
     * @param params 透传信息
     */
    @Override
    public void logout(MSDKBaseParams params) {
        // The success callback is sent whether or not a client existed to log out from.
        if (mTencent != null) {
            mTencent.logout(mCurCtx);
        }
        MSDKLog.d("[ " + params.seqID + " ] logout success");
        IT.onPluginRetCallback(108,
                new MSDKRet(117, 0), params.seqID);
        IT.reportLog(MSDK_QQ_LOGIN_REPORT_TYPE,params.seqID,"{\"method\":\"logout\"}");
    }

    /**
     * QQ二维码登录接口
     * @param params 登录参数
     */
    public void qrLogin(MSDKLoginParams params) {
        // Follows the same steps as login in the same order; only the flag value, the intent extra
        // and the SDK call with its QR argument differ.
        MSDKLog.d("[ " + params.seqID + " ] methodID : " + params.methodID + ", login with permissions : " +
                params.permissions + ", extra : " + params.extraJson);
        //扫码登录标志位置为true
        isQrcodeLogin = true;

        //检查核心组件是否初始化
        if (mTencent == null) {
            MSDKLog.e("[ " + params.seqID + " ] mTencent is null, initialize failed");
            IT.onPluginRetCallback(101, new MSDKLoginRet(params.methodID,
                    17, 13, "make sure QQ_APP_ID in 'assets/MSDKConfig.ini'"),
                    params.seqID);
            return;
        }

        Activity currentActivity = MSDKPlatform.getActivity();
        if (currentActivity == null) {
            MSDKLog.e("[ " + params.seqID + "] must execute MSDKPlatform.initialize() first !!!");
            IT.onPluginRetCallback(101, new MSDKLoginRet(params.methodID, 17,
                            17, "current activity is null"), params.seqID);
            return;
        }

        String scope = null;
        if (IT.isNonEmpty(params.permissions)) {
            scope = params.permissions;
        } else {
            String conf_QQ_SCOPE = IT.getConfig(MSDK_QQ_SCOPE,"");
            scope = IT.isNonEmpty(conf_QQ_SCOPE) ? conf_QQ_SCOPE : MSDK_DEFAULT_QQ_SCOPE;
        }
        MSDKLog.d("[ " + params.seqID +" ] QQ qrLogin with QQ permissions : " + scope);
        setQQLoginCallback(params.seqID);
        //QQ登录回调置空
        mQQLoginListener = null;
        mQQLoginListener = new QQLoginListener(1, params.seqID, params.methodID, 101);
        //为了保证每次登陆时AccessToken, OpenID 不会使用旧值, 显示重置该值
        mTencent.setOpenId("");
        mTencent.setAccessToken("", "0");
        MSDKLog.d("[ " + params.seqID + " ] Tencent qq qrLogin is start ");

        //扫码登录启动标志
        if(currentActivity.getIntent()!=null){
           // The extra stays on the activity intent until the next normal login removes it.
           currentActivity.getIntent().putExtra("KEY_FORCE_QR_LOGIN", true);
        }
        //开启二维码登录
        mTencent.login(currentActivity, scope, mQQLoginListener, true);
        
        IT.reportLog(MSDK_QQ_LOGIN_REPORT_TYPE,params.seqID,"{\"method\":\"qrLogin\"}");
    }

    /**
     * QQ SDK 敏感权限设置接口 是否采集敏感信息
     * @param couldCollectSensitiveInfo 是否可以采集
     */
    @Override
    public void setCouldCollectSensitiveInfo(boolean couldCollectSensitiveInfo) {
        // QQ登录根据是否收集敏感权限判断modelDir
        MSDKLog.d("QQLogin setCouldCollectSensitiveInfo:" + couldCollectSensitiveInfo);
        // When collection is off, the SDK gets "disable" instead of the device model. For example,
        // false sends (false, "disable").
        String modelDir = couldCollectSensitiveInfo ? IT.getModel() : "disable";
        Tencent.setIsPermissionGranted(couldCollectSensitiveInfo, modelDir);
    }

    /**
     * QQ SDK 敏感权限设置接口 敏感信息
     * @param sensitiveInfo 敏感信息JSON
     */
    @Override
    public void setSensitiveInfo(String sensitiveInfo) {
        MSDKLog.d("QQLogin setSensitiveInfo: " + sensitiveInfo);
        // Only the Model key is used, and the collect flag is read again from MSDKSensitive, so
        // both setters give the SDK the same pair. An absent Model key or text that is not JSON
        // leaves the SDK unchanged.
        if(IT.isNonEmpty(sensitiveInfo)) {
            try {
                JSONObject MSDKSensitiveInfoObj = new JSONObject(sensitiveInfo);
                // 这里只传入Model
                if(MSDKSensitiveInfoObj.has("Model")){
                    String modelDir = MSDKSensitiveInfoObj.getString("Model");
                    // QQ登录根据是否收集敏感权限判断modelDir
                    boolean couldCollect = MSDKSensitive.getCouldCollectSensitiveInfo();
                    MSDKLog.d("couldCollect: " + couldCollect + ", Set Model to QQ: " + modelDir);
                    modelDir = couldCollect ? modelDir : "disable";
                    Tencent.setIsPermissionGranted(couldCollect, modelDir);
                }
            } catch (JSONException e) {
                MSDKLog.e("QQLogin setSensitiveInfo error: " + e.getMessage());
            }
        }else{
            MSDKLog.d("SensitiveInfo is empty!");
        }
    }
}
