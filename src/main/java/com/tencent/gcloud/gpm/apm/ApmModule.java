/*
 * Forwards a game's performance-monitoring calls to native code. initContext checks the
 * cloud-control strategy, builds the routine, receiver, memory-trim and wifi helpers, registers
 * them for lifecycle events and starts native monitoring. After that, most public calls must pass
 * validCheck before they reach GPMNativeHelper. Scenes go through load, load-completed and finish,
 * tracked by mCurrentSceneName, mIsLevelLoaded and mIsLevelFin; each scene gets a new level index
 * and UUID, and tags nest inside the current scene. A static semaphore ties startUpFinish, which
 * may run before init, to the end of a successful initContext.
 */
package com.tencent.gcloud.gpm.apm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.matrix.backtrace.Backtrace;
import com.tencent.gcloud.gpm.portal.SessionState;
import com.tencent.gcloud.gpm.qcc.QccAgent;
import com.tencent.gcloud.gpm.receiver.ReceiverMgr;
import com.tencent.gcloud.gpm.reporter.RequestImp;
import com.tencent.gcloud.gpm.reporter.TDMReportExecStatusHelper;
import com.tencent.gcloud.gpm.service.ServiceAgent;
import com.tencent.gcloud.gpm.stepevent.StepEventPortal;
import com.tencent.gcloud.gpm.template.CCStrategyTemplate;
import com.tencent.gcloud.gpm.template.GPMModuleTemplate;
import com.tencent.gcloud.gpm.utils.ActivityHelper;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.FileUtil;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.WeSightConnection;
import com.tencent.gcloud.gpm.wifi.WifiScanner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Semaphore;

@SuppressLint("NewApi")
public class ApmModule extends GPMModuleTemplate {

    /**
     * Starts with zero permits, so the startup-time thread in startUpFinish blocks until
     * initContext reaches its release call after a successful init.
     */
    private static Semaphore mInitSem = new Semaphore(0);
    /**
     * Zero means startUpFinish has not run yet; the first call stores the elapsed-realtime
     * timestamp, and every later call returns at once.
     */
    private static long mStartUpTIme = 0;
    /**
     * Written by initContext just before the semaphore release, so the startup thread reads the
     * final value only after it has acquired the permit.
     */
    private static boolean sIsFirstLaunch = false;

    private String mOpenId = null;
    private APMCCStrategy mAPMCCStrategy = null;
    /**
     * Next level index to hand out; markLevelLoad copies it into sBackwardStartIdx and then adds
     * one, so indices start at 30000 and rise by one per scene.
     */
    private int sForwardStartIdx = 30000;
    /**
     * Index of the current scene; every levelControl call for load, load-completed, finish and the
     * tag events uses it.
     */
    private int sBackwardStartIdx = sForwardStartIdx;
    private String mCurrentSceneName = null;
    private boolean mIsLevelLoaded = false;
    /**
     * Set by markLevelFin and cleared by markLevelLoad; markLevelLoad reads it when it looks for a
     * repeated scene name.
     */
    private boolean mIsLevelFin = false;
    /**
     * Set by setQulaity and passed only with the scene-load event in markLevelLoad, so a quality
     * change takes effect from the next scene.
     */
    private int mFusionQuality = 0;
    private QccAgent mQccAgent = null;
    /**
     * Ensures markLevelLoad queries GPU info and resets the GPU-related feature only once, on the
     * first scene load.
     */
    private boolean mIsGpuInfoNativeSet = false;

    /**
     * Holds the nested tags of the current scene, at most eight of them; beginTag pushes, endTag
     * pops, and markLevelLoad clears it for each new scene.
     */
    private Stack<String> mTagStack = new Stack<>();
    private Routine mRoutine = null;
    private ReceiverMgr mReceiverMgr = null;
    private TrimMemMgr mTrimMemMgr = null;
    private StepEventPortal mStepPortal = null;

    private boolean mApmModelInit = false;
    /**
     * Set near the start of initContext, before any return that can fail, so even a failed init
     * causes every later initContext call to return -1.
     */
    private boolean mApmModelDuplicateInit = false;
    /**
     * Set only when the marker value was actually written; if the stored value already matched, it
     * stays false.
     */
    private boolean mBuglySet = false;

    private long mSyncServerTime = 0;
    /**
     * Local time in seconds, taken at the moment the server time was supplied; both values go to
     * native code together.
     */
    private long mSyncLocalTime = 0;

    private ServiceAgent mServiceAgent = new ServiceAgent();

    //关卡耗时速算

    private long mSceneLoadTimestamp = 0;
    private int mSceneLoadTime = 0;

    private WifiScanner mWifiScanner = null;

    private String mCrashSightDeviceId = "";
    /**
     * Fetches the device id only while the cached copy is empty, so each call retries after an
     * empty result. Native code receives the id only once a non-empty value comes back;
     * initContext and markLevelLoad both call this.
     */
    private void GetCSDeviceId() {
        if( mCrashSightDeviceId.isEmpty() ) {
            mCrashSightDeviceId = WeSightConnection.GetCSDeviceId();
            if( !mCrashSightDeviceId.isEmpty() ) {
                GPMNativeHelper.SetCsDeviceId(mCrashSightDeviceId);
            }
        }
    }

    /**
     * APM构造函数
     * @param appId
     * @param appKey
     * @param ccStrategyTemplate 配置模块
     * @param tdmReportExecStatusHelper
     * @param sessionState
     * @param deviceInfoHelper
     */
    public ApmModule(String appId, String appKey, CCStrategyTemplate ccStrategyTemplate,
            TDMReportExecStatusHelper tdmReportExecStatusHelper, SessionState sessionState,
            DeviceInfoHelper deviceInfoHelper) {
        super(appId, appKey, ccStrategyTemplate, tdmReportExecStatusHelper, sessionState, deviceInfoHelper);
    }

    /**
     * Writes the fixed version string under the fixed key in the "BuglySdkInfos" preferences
     * whenever the stored value is missing or differs. A missing value reads as "N/A", which also
     * forces the write. Returns without doing anything when there is no context.
     */
    private void buglyShare() {
        if(mContext == null) {
            return;
        }
        if(!mBuglySet) {
            SharedPreferences preferences = mContext.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
            if(preferences != null) {
                String _libName = "b563002ef4";
                String _libVer = "8.0.25.2.2.17.2";
                
                String oldVer = preferences.getString(_libName, "N/A");
                if(oldVer == null || oldVer.equals("N/A") || !oldVer.equals(_libVer)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(_libName, _libVer);
                    editor.commit();
                    
                    mBuglySet = true;
                }
            }
        }
    }

    /**
     * The version string has the form dist#build, for example "1.2#45". It returns true when that
     * differs from the stored value, and a fresh install counts because it reads "N/A". The new
     * value is stored on every call, so a second launch of "1.2#45" returns false. Without a
     * context it returns false.
     */
    private boolean checkFirstLaunch() {
        String newVersion = mDeviceInfoHelper.mAppDistVersion + "#" + mDeviceInfoHelper.mAppBuildVersion;
        String oldVersion = "";
        boolean ret = false;
        if(mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                oldVersion = sharedPreferences.getString("apm_version_check", "N/A");
                ret= !oldVersion.equals(newVersion);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null) {
                    editor.putString("apm_version_check", newVersion);
                    editor.commit();
                }
            }
        }

        GPMLogger.d("currentVersion :" + newVersion + " " + oldVersion + " " + ret);
        return ret;
    }

    /**
     * A known open id is saved to "apm_cfg" under "apm_user_name". Otherwise the last saved id is
     * restored, falling back to "APM_HN", and pushed to native code, so reports after a restart
     * keep the previous user. The saving branch does not notify native code.
     */
    private void initCachedOpenId() {
        if(mOpenId != null) {
            SharedPreferences sp = mContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if(sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if(edit != null) {
                    edit.putString("apm_user_name", mOpenId);
                    edit.commit();
                }
            }
        }

        if(mOpenId == null) {
            SharedPreferences sp = mContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if(sp != null) {
                String lastOpenId = sp.getString("apm_user_name", "APM_HN");
                GPMLogger.d("retrive last login name : " + lastOpenId);
                mOpenId = lastOpenId;
                if( mOpenId != null )
                {
                    GPMNativeHelper.setOpenId(mOpenId);
                }
            }
        }
    }

    /**
     * Only opens and closes "tri_init" in private app storage, so the file exists but is empty
     * afterwards; a FileNotFoundException is printed and otherwise ignored.
     */
    private void preCreateFile() {
        FileOutputStream outputStream = null;
        try {
            outputStream = mContext.openFileOutput("tri_init", Context.MODE_PRIVATE);
            if(outputStream == null) {
                return;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if(outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so the game can call it before or after initContext. The timestamp is taken on the
     * calling thread, but reporting runs on a background thread that waits on mInitSem. Native
     * code therefore receives the start time, the process start time and the first-launch flag
     * only after init has succeeded.
     */
    public static void startUpFinish() {
        if(mStartUpTIme != 0) {
            return;
        }
        mStartUpTIme = SystemClock.elapsedRealtime();
        Runnable runnable = new Runnable() {
            public void run() {
                long startElapsedRealTime = 0;
                try {

                    // Process start time is read only above API level N; on older devices 0 is
                    // reported instead.
                    if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                        startElapsedRealTime = android.os.Process.getStartElapsedRealtime();
                    }
                    // Waits here until initContext releases the permit; if init never gets that
                    // far, this thread stays blocked and nothing is posted.
                    mInitSem.acquire();
                    GPMNativeHelper.postStartUpTime(mStartUpTIme, startElapsedRealTime, sIsFirstLaunch);

                } catch (Exception e) {
                    GPMLogger.e("post startUpTime error: " + e.getMessage());
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.setName("APM-startUpFinishThread");
        thread.start();
    }

    /**
     * 判断是否disable、apm_stop、或不合法特性
     * @param function
     * @return
     */
    private boolean validCheck(String function, String funcIdentifer) {

        if( mAPMCCStrategy == null ) {
            GPMLogger.e("funcname: " + function + " cc is null");
            return false;
        }

        if (!mApmModelInit) {
            GPMLogger.e("APM module inited failed");
            return false;
        }

        if (!mAPMCCStrategy.isFeatureEnabled(funcIdentifer)) {
            GPMLogger.v("funcname: " + function + " disabled by qcc");
            return false;
        }

        if (!ApmLocalStrategy.getInstance().IsPerfSightEnable()) {
            GPMLogger.w("APM module stop");
            return false;
        }

        return true;
    }

    @Override
    public void beginTag(String tag) {

        if (!validCheck("beginTag", "TAG_FUNC")) { return ; }

        // Tags belong to a scene, so a tag before markLevelLoad, or after markLevelFin, is
        // rejected.
        if (mCurrentSceneName == null) {
            GPMLogger.e("AddTag ERROR, no current scene marked");
            if(GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "beginTagError, no scene marked");
            }
            return;
        }

        if (tag == null) {
            GPMLogger.e("AddTag ERROR, TagName is null");
            return;
        }

        // Caps nesting at eight: when eight tags are open, a ninth is refused until endTag pops
        // one.
        if (mTagStack.size() >= 8) {
            GPMLogger.e("AddTag ERROR, reaches max limit 8, return");
            if(GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "AddTag ERROR, reaches max limit 8");
            }
            return;
        }

        // Only the top of the stack is compared, so "a","b","a" is accepted while "a","a" is
        // rejected.
        if (mTagStack.size() != 0) {
            if (mTagStack.peek().equals(tag)) {
                GPMLogger.e("AddTag ERROR, equals the last TagName : " + tag);
                if(GPMLogger.isDebugMode()) {
                    GPMLogger.dispatch(-1, "AddTag ERROR, equals the last TagName : " + tag);
                }
                return;
            }
        }

        mTagStack.push(tag);
        // Native code learns of the tag with event code 11, keyed to the current scene's index.
        GPMNativeHelper.levelControl(sBackwardStartIdx, 11, 0, tag, "");

        GPMLogger.i("BeginTag: " + tag + " in Level " + mCurrentSceneName);

        if(GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "BeginTag: " + tag);
        }

    }

    /**
     * 入栈扩展场景tag
     * @param tag
     */
    @Override
    public void beginExtTag(String tag) {

        if (!validCheck("beginExtTag", "EXT_TAG_FUNC")) { return ;}

        if (mCurrentSceneName == null) {
            GPMLogger.e("beginExtTag error, there's no scene been marked");
            return;
        }

        if (tag == null) {
            GPMLogger.e("AddTag ERROR, TagName is null");
            return;
        }

        GPMNativeHelper.levelControl(sBackwardStartIdx, 15, 0, tag, "");
        GPMLogger.i("beginExtTag: " + tag + " in Level " + mCurrentSceneName);
    }

    @Override
    public void endTag() {

        if (!validCheck("endTag", "TAG_FUNC")) { return ;}

        // Popping an empty stack would throw EmptyStackException, so a stray endTag is reported
        // and ignored.
        if (mTagStack.size() == 0) {
            GPMLogger.e("EndTag ERROR, there's no tag marked");
            if(GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "EndTag ERROR, there's no tag marked");
            }
            return;
        }

        String tag = mTagStack.pop();
        GPMNativeHelper.levelControl(sBackwardStartIdx, 13, 0, tag, "");

        if(GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "endTag");
        }
    }

    /**
     * 出栈扩展场景Tag
     * @param tag
     */
    @Override
    public void endExtTag(String tag) {

        if (!validCheck("endExtTag", "EXT_TAG_FUNC")) { return ;}

        if (mCurrentSceneName == null) {
            GPMLogger.e("endExtTag error, there's no scene been marked");
            return;
        }

        if (tag == null) {
            GPMLogger.e("endExtTag ERROR, TagName is null");
            return;
        }

        GPMNativeHelper.levelControl(sBackwardStartIdx, 16, 0, tag, "");

        if(GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "endTag");
        }
    }

    @Override
    public int initContext(String appId, String appKey, boolean enblbeDebug) {
        if(mApmModelDuplicateInit) {
            return -1;
        }

        buglyShare();
        mApmModelDuplicateInit = true;

        if( mQccAgent == null ) {
            mQccAgent = new QccAgent( mContext, appId, mDeviceInfoHelper );
        }

        if(enblbeDebug) {
            enableDebugMode();
        }

        preCreateFile();

        // The true argument differs from the false used in markLevelLoad; native code gets this
        // first GPU info even if it throws, and the exception is only logged.
        EngineMetaInfoHandler.GpuInfo gpuinfo = EngineMetaInfoHandler.getGpuInfo(mContext, true);
        try {
            GPMNativeHelper.nativeSetGfxInfo(gpuinfo.getVendor(), gpuinfo.getRender(), gpuinfo.getVersion());
        } catch(Exception e) {
            GPMLogger.e("NativeSetGfxInfo Error");
        }

        // 这里做类型转换，为了后续更容易使用；对于基于模块化的CC配置，只要安全的将CC配置对象的
        // 引用引入APM模块即可；需要开发模块通过自己的统一配置访问对象获取CC信息
        if( mCCStrategyTemplate instanceof APMCCStrategy )
        {
            mAPMCCStrategy = (APMCCStrategy)mCCStrategyTemplate;
        }

        if( DeviceInfoHelper.isArch86() && !mAPMCCStrategy.isFeatureEnabled("X86_OPEN_COLLECT") ) {
            GPMLogger.e("x86 collection disabled by cc");
            return 10003;
        }

        GetCSDeviceId();

        // The startup message is sent on its own thread before the module and INIT checks below,
        // so it can go out even when this call later returns 10003.
        if (mAPMCCStrategy.isFeatureEnabled("LAUNCH_MSG")) {
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        Random random = new Random();
                        GPMNativeHelper.packetAndSendByTDM("apm_startup",
                                0,
                                0,
                                0,
                                "NA",
                                NetworkUtil.getNetworkState(mContext).getLeft(),
                                System.currentTimeMillis(),
                                0,
                                random.nextInt(),
                                mSessionState.getSessionId(),
                                mCrashSightDeviceId,
                                mSessionState.getUniversalSessionId(),
                                "NA" );

                    } catch (Exception e) {
                        GPMLogger.e("SendbootMsg error: " + e.getMessage());
                    }
                }
            };

            Thread thread = new Thread(runnable);
            thread.setName("APM-startupThread");
            thread.start();
        }

        if (!mAPMCCStrategy.checkModuleEnabled()) {
            GPMLogger.e("disabled by CC Strategy, init failed");
            return 10003;
        }

        if (!mAPMCCStrategy.isFeatureEnabled("INIT")) {
            GPMLogger.e("init disabled by CC strategy, init failed");
            return 10003;
        }

        GPMLogger.v("APM SDK VERSION: 825");

        FileUtil.cleanSpace(mContext);

        initCachedOpenId();

        // Runs after initCachedOpenId so the request layer gets the restored or supplied open id
        // rather than null.
        RequestImp.initOnce(mContext, mAppId, mOpenId, mDeviceInfoHelper);

        if(mReceiverMgr == null) {
            mReceiverMgr = new ReceiverMgr();
            mReceiverMgr.registerStatusReceiver(mContext);
        }

        if(mRoutine == null) {
            mRoutine = new Routine(mContext, mAPMCCStrategy, mDeviceInfoHelper.mBrand);
        }

        if(mTrimMemMgr == null) {
            mTrimMemMgr = new TrimMemMgr(mContext, mAPMCCStrategy);
        }

        if(mWifiScanner == null) {
            mWifiScanner = new WifiScanner(mContext, mAPMCCStrategy);
        }

        GPMNativeHelper.setGameActivity(ActivityHelper.getCurrentActivityName());

        // Each of these four helpers receives activity status changes; registration happens before
        // mRoutine.start so the routine is already listening when it begins.
        List<ActivityStatusChangedInterface> list = new ArrayList<ActivityStatusChangedInterface>();
        list.add(mRoutine);
        list.add(mReceiverMgr);
        list.add(mTrimMemMgr);
        list.add(mWifiScanner);

        LifeCycleMgr.registerLifeCycle(mContext, list);
        mRoutine.start();

        GPMNativeHelper.startNativeMonitoring();

        if( mAPMCCStrategy.isFeatureEnabled("TRACE_THREAD") ) {
            try {
                GPMLogger.i("init with backtrace");
                // Caught as Throwable because a missing native library raises
                // UnsatisfiedLinkError, an Error rather than an Exception; init still succeeds
                // without backtrace support.
                System.loadLibrary("ApmBacktrace");
                Backtrace.instance().configure(mContext.getApplicationContext()).commit();
            } catch (Throwable e) {
                GPMLogger.i("failed to find backtrace lib");
            }
        }

        GPMLogger.i("PerfSight INIT SUCCESSED");
        // Set only here, so validCheck rejects every gated call until init has passed all strategy
        // checks.
        mApmModelInit = true;

        // Must be written before the release below, because the startup thread reads
        // sIsFirstLaunch right after it acquires the permit.
        sIsFirstLaunch = checkFirstLaunch();

        mInitSem.release();

        mServiceAgent.init(mContext, mAPMCCStrategy);

        return 0;
    }

    @Override
    public void enableDebugMode() {
        GPMLogger.enableDebugMode();
        GPMNativeHelper.enableDebugMode();
    }

    @Override
    public void enablePostEventFunc() {

        // Needs a completed init and a strategy, and returns silently when the strategy is
        // missing.
        if (!mApmModelInit) {
            GPMLogger.e("APM module inited failed");
            return;
        }

        if( mAPMCCStrategy == null ) {
            return;
        }

        mAPMCCStrategy.enableApmStepEvent();
    }

    @Override
    public String getErrorMsg(int errorCode) {
        // Maps numeric codes to readable text; 0 gives an empty string, and codes not listed, such
        // as 10003 from initContext, fall to the default.
        switch (errorCode) {
            case 0:
                return "";

            case 100:
                return "MarkLevelLoad, AppId is null";

            case 101:
                return "MarkLevelLoad, context is null";

            case 102:
                return "MarkLevelLoad, SceneName is null";

            case 103:
                return "MarkLevelLoad, CC disabled";

            case 104:
                return "MarkLevelLoad, Same scene name";

            case 110:
                return "MarkLevelLoadCompleted, AppId is null";

            case 111:
                return "MarkLevelLoadCompleted, apm disabled";

            case 112:
                return "MarkLevelloadCompleted, no scene set";

            case 113:
                return "MarkLevelloadCompleted, current level is loaded";
            case 120:
                return "MarkLevelFin, appid is null";

            case 121:
                return "MarkLevelFin, apm disabled";

            case 122:
                return "MarkLevelFin, no scene set";


            case 123:
                return "MarkLevelFin, context is null";

            case 130:
                return "InitContext, init more than once";

            case 131:
                return "InitContext, context is null";

            case 132:
                return "InitContext, CC disabled";

            case 133:
                return "InitContext, exception occurred";


            default:
                return "unknown error: " + errorCode;
        }
    }

    @Override
    public void AutoEndScene( boolean force ) {
        // Only the non-forced call ends the open scene through markLevelFin; with force true
        // nothing happens here.
        if( !force ) {
            if( mCurrentSceneName != null ) {
                markLevelFin();
            }
        }
    }

    @Override
    public void setOpenId(String openId) {

        // A null id is ignored, so any id stored earlier stays in place.
        if(openId == null){
            return;
        }
        mOpenId = openId;

        // Persists the id so initCachedOpenId can restore it at a later init when none is
        // supplied.
        if( mContext != null ) {
            SharedPreferences sp = mContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if(sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if(edit != null) {
                    edit.putString("apm_user_name", mOpenId);
                    edit.commit();
                }
            }
        }

        GPMNativeHelper.setOpenId(openId);

        if (GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "setOpenId: " + openId);
        }

    }

    @Override
    public void markLevelLoad(String sceneName) {

        if (!validCheck("markLevelLoad", "MARK_LEVEL_LOAD")) { return ;}

        if (sceneName == null) {
            GPMLogger.e("MarkLevelLoad: scene name is null");
            GPMLogger.dispatch(-1, "markLevelLoad: scene name is null, filtered");
            return;
        }

        UUID uuid = UUID.randomUUID();
        WeSightConnection.setConnectionUUids( mSessionState.getUniversalSessionId(),
                mSessionState.getSessionId(),
                uuid.toString() );
        GetCSDeviceId();

        // A new scene starts with no open tags, discarding any that the previous scene left
        // unclosed.
        if(mTagStack != null) {
            mTagStack.clear();
        }

        if(!mIsGpuInfoNativeSet) {
            EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(mContext, false);
            GPMNativeHelper.nativeSetGfxInfo(gpuInfo.getVendor(), gpuInfo.getRender(), gpuInfo.getVersion());
            GPMLogger.d(gpuInfo.getVendor() + " " + gpuInfo.getRender() + "  " + gpuInfo.getVersion());

            // The GPU-related feature is reset to true only on Android Q or later and when the
            // vendor string matches "qualcomm" in any case; the routine then follows that feature.
            mAPMCCStrategy.resetEnabledQualcommGfx((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && "qualcomm".equalsIgnoreCase(gpuInfo.getVendor()));
            mRoutine.setEglPssEnable(mAPMCCStrategy.isFeatureEnabled("QUALCOMM_GFX"));

            mIsGpuInfoNativeSet = true;
        }

        // A repeat of the open scene's name is dropped, and the running scene continues untouched.
        if (mCurrentSceneName != null && sceneName.equals(mCurrentSceneName) && !mIsLevelFin) {
            GPMLogger.e("MarkLevelLoad: scene name is the same, sceneName : " + mCurrentSceneName);
            GPMLogger.dispatch(-1, "markLevelLoad repeated: " + sceneName + ", filtered");
            return;
        }

        // A different name while a scene is open ends that scene first, so native code sees a
        // finish event before the new load.
        if(mCurrentSceneName != null) {
            markLevelFin();
            GPMLogger.dispatch(0, "markLevelLoad without markLevelFin: " + sceneName + " , auto markLevelFin");
        }

        mIsLevelFin = false;
        mIsLevelLoaded = false;

        // Empty names are replaced after the repeat check, so two empty names in a row compare ""
        // with "A_DEF_NULL_". The second one therefore ends the first scene instead of being
        // filtered.
        if (sceneName.length() == 0) {
            sceneName = "A_DEF_NULL_";
        }

        mCurrentSceneName = sceneName;
        mReceiverMgr.setCurrentSceneName(sceneName);
        // Worked example: the first scene gets index 30000 and the counter moves to 30001, and the
        // next scene gets 30001.
        sBackwardStartIdx = sForwardStartIdx;
        sForwardStartIdx = sBackwardStartIdx + 1;

        String gameActivity = ActivityHelper.getCurrentActivityName();
        GPMLogger.d(" main activity :" + gameActivity);
        GPMNativeHelper.setGameActivity(gameActivity);
        // The load event, code 1, carries the quality stored by setQulaity and the scene UUID.
        GPMNativeHelper.levelControl(sBackwardStartIdx, 1, mFusionQuality, sceneName, uuid.toString());

        if( (mAPMCCStrategy != null) && (mAPMCCStrategy.isFeatureEnabled("LOW_MEM_STATE_REPORT")) ) {
            GPMNativeHelper.readLowMemInfoMmap();
        }

        GPMLogger.i("MarkLevelLoad, Level : " + sceneName);

        if(mRoutine != null) {
            mRoutine.markLevel();
        }

        // Taken last, so the load time measured by markLevelLoadCompleted leaves out the setup
        // work above.
        mSceneLoadTimestamp = System.currentTimeMillis();
        GPMLogger.dispatch(0, "markLevelLoad: " + sceneName);
    }

    @Override
    public void markLevelLoadCompleted() {

        if (!validCheck("markLevelLoadCompleted", "MARK_LEVEL_LOAD_COMPLETED")) { return ;}

        if(mCurrentSceneName == null) {
            GPMLogger.e("MarkLevelloadCompleted:  no current scene marked");
            if(GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "MarkLevelloadCompleted:  no current scene marked");
            }
            return;
        }

        // Only the first completion per scene is reported; markLevelLoad and markLevelFin both
        // reset this flag.
        if (mIsLevelLoaded) {
            GPMLogger.e("MarkLevelloadCompleted:  the current level is loaded, " + mCurrentSceneName);
            if(GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(-1, "MarkLevelloadCompleted:  the current level is loaded, " + mCurrentSceneName);
            }
            return;
        }
        mIsLevelLoaded = true;
        GPMNativeHelper.levelControl(sBackwardStartIdx, 2, 0, mCurrentSceneName, "");

        // Worked example: load at 1000 ms and completion at 3500 ms give 2500 ms, narrowed to int.
        mSceneLoadTime = (int)(System.currentTimeMillis() - mSceneLoadTimestamp);
        GPMLogger.i("scene loaded time: " + mCurrentSceneName + " " + mSceneLoadTime);

        if(GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "MarkLevelloadCompleted:  " + mCurrentSceneName);
        }

    }

    @Override
    public void markLevelFin() {

        // Closes the current scene: it sends event code 3 with the scene's index, then clears the
        // scene name, both here and in the receiver manager, so tag calls are refused until the
        // next markLevelLoad.
        if (!validCheck("markLevelFin", "MARK_LEVEL_FIN")) { return ;}

        if (mCurrentSceneName == null) {
            GPMLogger.e("markLevelFin, no scene marked");
            GPMLogger.dispatch(-1, "markLevelFin, no scene marked");
            return;
        }
        mIsLevelFin = true;
        mIsLevelLoaded = false;

        GPMNativeHelper.levelControl(sBackwardStartIdx, 3, 0, mCurrentSceneName, "");

        GPMLogger.i("markLevelFin, Level : " + mCurrentSceneName);
        String oldSceneName = mCurrentSceneName;
        mCurrentSceneName = null;
        mReceiverMgr.setCurrentSceneName(null);

        if(mRoutine != null) {
            mRoutine.markLevelFin();
        }

        GPMLogger.dispatch(0, "markLevelFin, sceneName: " + oldSceneName);
    }

    @Override
    public void postDyeingEvent(int eventId, String params) {
        if (!validCheck("postDyeingEvent", "POST_EVENT")) { return ;}
        // Blank or whitespace-only params and the literal "NA" are sent as null, so native code
        // sees one form for "no params".
        if(params != null && (params.trim().length() == 0 || "NA".equals(params))) {
            params = null;
        }
        GPMNativeHelper.postEvent(eventId, params);
    }

    @Override
    public void postEvent(String eventName, Map<String, String> params) {

    }

    @Override
    public void setServerInfo(String serverUrl, String encryKey) {

    }

    @Override
    public void syncServerTime(long serverTime) {
        mSyncServerTime = serverTime;
        // Local time is taken in whole seconds, so the server time is expected in seconds as well.
        mSyncLocalTime = System.currentTimeMillis() / 1000;
        GPMNativeHelper.syncServerTime(mSyncServerTime, mSyncLocalTime, 1);

    }

    @Override
    public void postCoordinates(float x, float y, float z, float yaw, float pitch, float roll) {

        if (!validCheck("postCoordinates", "POST_TRACK_STATE")) { return ;}

        GPMNativeHelper.postCoordinates(x, y, z, yaw, pitch, roll);

    }

    @Override
    public void setQulaity(int quality, int unkwon) {
        // Only affects the next scene load; a scene already open keeps the quality it was loaded
        // with.
        mFusionQuality = quality;
        GPMNativeHelper.setQuality(quality, unkwon);
    }

    @Override
    public int checkDCLSByQcc(String rootPath, String enginPath, String dcName) {

        // Returns -1 when the gate fails or no agent exists, so any call before a successful init
        // gets -1.
        if (!validCheck("checkDCLSByQcc", "DEF_DCLS")) { return -1;}

        if( mQccAgent == null ) {
            return -1;
        }

        return mQccAgent.checkDCLSByQcc(rootPath, enginPath, dcName);
    }

    @Override
    public int checkDCLSByString(String rootPath, String enginPath, String dcName, String sDcName) {

        if (!validCheck("checkDCLSByString", "DEF_DCLS")) { return -1;}

        if( mQccAgent == null ) {
            return -1;
        }

        return mQccAgent.checkDCLSByString(rootPath, enginPath, dcName, sDcName);
    }

    @Override
    public int checkDCLSByQccSync(String rootPath, String enginPath, String dcName) {

        if (!validCheck("checkDCLSByQccSync", "DEF_DCLS")) { return -1;}

        if( mQccAgent == null ) {
            return -1;
        }

        return mQccAgent.checkDCLSByQccSync(rootPath, enginPath, dcName);
    }

    @Override
    public void setEngineMetaInfo(int engineType, String engineVersion, int buildNumber,
            String buildTag, String buildDate, String arVersion, int screenWidth,
            int screenHeight, int configQuality, int fpsTarget) {
        EngineMetaInfoHandler.EngineType type = EngineMetaInfoHandler.EngineType.UnKnow;

        // 1 and 2 map to the two named engine types, and any other value, including 0 and
        // negatives, stays UnKnow.
        switch(engineType)
        {
        case 0:
        default:
            break;
        case 1:
            type = EngineMetaInfoHandler.EngineType.Unity;
            break;
        case 2:
            type = EngineMetaInfoHandler.EngineType.Unreal;
            break;
        }

        EngineMetaInfoHandler.setEngineMetaInfo(type, engineVersion, buildNumber, buildTag, buildDate, arVersion, screenWidth, screenHeight, configQuality, fpsTarget);
    }

    /**
     * 设置修订版本号
     */
    @Override
    public void setVersionIden(String versionIden) {
        // Logs the problem, but the value, even null or empty, is still passed on to native code.
        if( versionIden == null || versionIden.isEmpty() )
        {
            GPMLogger.e("VersionName is NULL or is empty");
        }

        GPMNativeHelper.setRevisedVersion(versionIden);
    }

    /**
     * 设置目标帧率
     * @param framerate 目标帧率值
     */
    @Override
    public void setTargetFramerate(int framerate) {
        GPMNativeHelper.setTargetFramerate(framerate);
    }

    /**
     * 设置自定义设备档位
     * @param deviceClass
     */
    @Override
    public void setDefinedDeviceClass(int deviceClass){
        GPMNativeHelper.setDeviceClass(deviceClass);
    }

    /**
     * 手动扫描当前wifi信息
     */
    @Override
    public void ScanWifiInfo() {
        // Does nothing until initContext has created the scanner.
        if( mWifiScanner != null ) {
            mWifiScanner.ScanWifi();
        }
    }

    /**
     * 打点接口
     */
    @Override
    public void postStepEvent(String stageName, int executionType, int positionType, int layer, String args, String args1, boolean isFinished, boolean isInScene ) {

        // The step portal is created on first use and kept for all later step events and session
        // links.
        if (!validCheck("postStepEvent", "POST_STEP_EVENT")) { return ;}

        if (mStepPortal == null) {
            mStepPortal = new StepEventPortal(mContext, mSessionState);
        }

        mStepPortal.postStepEvent(stageName, executionType, positionType, layer, args, args1);
    }

    /**
     * 关联外部sessionId
     * @param extSessionId
     */
    @Override
    public void linkStepEventSession(String extSessionId) {

        if (!validCheck("linkStepEventSession", "POST_STEP_EVENT")) { return ;}

        if(mStepPortal == null) {
            mStepPortal = new StepEventPortal(mContext, mSessionState);
        }

        if(mStepPortal != null) {
            mStepPortal.linkSession(extSessionId);
        } else {
            GPMLogger.e("linkStepEventSession error, portal is null");
        }
    }
}
