/*
 * Starts the PixUI embed manager and runs the main script VM that loads every module's native
 * library and script. startUp starts the manager and routes its log output. loadVM then builds the
 * VM, loads the core module, each plugin's library and JS from the asset folder, and a verifier
 * script, and afterwards keeps the calling thread in an endless tick loop. Outgoing messages go
 * through sendAsyncMessage into one of two queues, which are drained only after library loading
 * reports done. The "All msdk js are loaded" message from JS marks the VM ready, triggers the
 * completion callback and flushes early messages. Both entry points share vmInited and initLock,
 * so startUp must run before loadVM; after loadVM sets the flag, startUp does nothing.
 */
package com.syrotro.gcloud.msdk.pixui.core.vm;

import android.app.Activity;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.syrotro.gcloud.msdk.pixui.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pixui.core.tdm.MSDKTDMNativeProxy;
import com.syrotro.gcloud.msdk.pixui.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pixui.core.tools.MSDKPIXINI;
import com.syrotro.gcloud.msdk.pixui.core.tools.MSDKPIXInit;
import com.syrotro.gcloud.msdk.pixui.core.tools.MSDKPIXMessageUtils;
import com.syrotro.gcloud.msdk.pixui.core.tools.MSDKWare;
import com.syrotro.gcloud.msdk.tools.ThreadUtils;
import com.pixui.embedded.EPxLogGroupType;
import com.pixui.embedded.EPxLogLevelType;
import com.pixui.embedded.IPxExternOpenListener;
import com.pixui.embedded.IPxLogListener;
import com.pixui.embedded.IPxVmListener;
import com.pixui.embedded.PxEmbedMgr;
import com.pixui.embedded.PxLog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 脚本虚拟机管理类，用于管理生命周期，动态加载JS LIB等
 */
public class MSDKScriptVMManager {

    /**
     * Volatile so the unlocked first check in startUp and loadVM sees the write made inside the
     * lock.
     */
    private static volatile boolean vmInited = false;

    /**
     * Guards one-time setup in startUp and loadVM; the thread that runs loadVM keeps holding it
     * for as long as its tick loop runs.
     */
    private static Object initLock = new Object();

    private static String MODULE_DIR = "msdkpix";
    /**
     * Loaded first, ahead of every plugin, and skipped when the asset folder is listed.
     */
    private static String MODULE_CORE = "MSDKPIXCore";

    // 模块加载完成标记，当收到该消息时，表示所有模块加载完指定的Js
    private static final String MODULE_LOAD_FINISH_MAGIC = "All msdk js are loaded";

    /**
     * Holds messages sent before the VM and libraries are ready. It is flushed when the
     * module-load-finished message arrives, and by the tick loop for any that land after that.
     */
    private static ConcurrentLinkedQueue<String> cacheMsssage = new ConcurrentLinkedQueue();

    /**
     * Takes messages only once the VM exists and libraries are loaded; the tick loop drains it
     * after the cache queue.
     */
    private static ConcurrentLinkedQueue<String> messages = new ConcurrentLinkedQueue<>();

    /**
     * Assigned once inside loadVM; sendAsyncMessage treats null as "not ready yet".
     */
    private static volatile MSDKPxVmWrapper vm;

    private static String getModuleJSPath(boolean ifHotUpdate, String moduleName) {
        String moduleJSPath = "asset://" + MODULE_DIR + "/" + moduleName;
        MSDKLog.d("", String.format("loadModule, uri: %s", moduleJSPath));
        if (ifHotUpdate) {
            try {
                // 从热更VM获取模块的最新地址，超时1000ms
                String realName = moduleName.startsWith("MSDKPIX") ? moduleName.substring(7) : moduleName;
                String params = MSDKPIXHotUpdateManager.getHotUpdateParams(realName, moduleName, moduleJSPath);
                String uri = MSDKPIXHotUpdateManager.HotUpdate(params, 1000);
                // Trimmed so a reply made only of whitespace counts as empty and falls back to the
                // asset path.
                if (uri != null)  uri = uri.trim();

                if (!TextUtils.isEmpty(uri)) {
                    moduleJSPath = uri;
                    MSDKLog.d("", String.format("hot update params: %s, hotUpdateFileUri: %s", params, uri));
                } else {
                    MSDKLog.e("", "hot update uri is empty!");
                }
            } catch (Exception e) {
                MSDKLog.e("", "hot update failed!");
            }
        }
        return moduleJSPath;
    }
    /**
     * 加载js so文件
     * @param ifHotUpdate: boolean    是否热更，若开启则从热更VM中获取JS资源路径
     */
    private static void loadModules(final boolean ifHotUpdate) {
        // Needs a current activity; the asset manager lists the module folder below.
        AssetManager am = MSDKPlatform.getActivityCur().getAssets();
        String[] relMods = null;

        long start = System.currentTimeMillis();
        // Scanned once here and reused for every module's library lookup.
        ArrayList<String> soFileList = scanSoFiles();
        long cost = System.currentTimeMillis() - start;
        Log.d("MSDKPIX", "loadModules: scan cost " + cost + " ms");

        ArrayList<String> jsPath = new ArrayList<String>();

        // 添加共享库的基础包
        jsPath.add(getModuleJSPath(ifHotUpdate, MODULE_CORE));

        // 所有插件，主要记录有哪些插件要初始化
        StringBuilder allPlugins = new StringBuilder();

        try {
            // Each entry directly under the module folder is treated as one module name.
            relMods = am.list(MODULE_DIR);
            if (relMods != null) {
                for (String relMod: relMods) {
                    // 过滤CORE模块(之前已经预加载过了)
                    if (MODULE_CORE.equals(relMod)) continue;
                    // Library, script path and plugin name each sit in their own try, so one
                    // failing step neither skips the others nor stops the remaining modules.
                    try {
                        // Every plugin's native library is loaded in this loop, before any script
                        // is run in the loop further down.
                        loadSoFile(soFileList, relMod);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        jsPath.add(getModuleJSPath(ifHotUpdate, relMod));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Keeps only the last path segment, then strips "MSDKPIX": "MSDKPIXPay"
                        // records "Pay", "Other" is not recorded, and a bare "MSDKPIX" leaves an
                        // empty name that is skipped.
                        String subPath = relMod;
                        int sl = relMod.lastIndexOf("/");
                        if (sl != -1) {
                            subPath = relMod.substring(sl + 1);
                        }
                        if (subPath.startsWith("MSDKPIX")) {
                            subPath = subPath.substring("MSDKPIX".length());
                            if (!TextUtils.isEmpty(subPath)) {
                                // 记录所有插件
                                if (!TextUtils.isEmpty(allPlugins)) {
                                    // Commas go only between names, so "Pay" and "Share" give
                                    // "Pay,Share".
                                    allPlugins.append(",");
                                }
                                allPlugins.append(subPath);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // 设置所有插件，其值是英文逗号分割的插件名
                MSDKWare.set("all_plugins", allPlugins.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs core first, then plugins in listing order; a script that throws is logged and the
        // rest still run.
        for (String p: jsPath) {
            try {
                vm.DoFile(p, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The verifier is loaded last, after every module script.
        vm.DoFile("asset://verifier", -1);
    }


    /**
     * Matches "lib" + module + ".so" without regard to case against the scanned file names, then
     * strips the prefix and suffix to get the name System.loadLibrary expects. For example, module
     * "MSDKPIXPay" matches "libmsdkpixpay.so" and loads "msdkpixpay". Only the first match is
     * loaded. UnsatisfiedLinkError is caught as well, because it is an Error and not an Exception.
     */
    public static void loadSoFile(ArrayList<String> array, String path) {
        // so 动态库文件名为 lib + 模块名 + .so，忽略大小写匹配
        try {
            String soFileName = "lib" + path + ".so";
            for (String root : array) {
                if (root.equalsIgnoreCase(soFileName)) {
                    String soLibName = root.substring("lib".length());
                    soLibName = soLibName.substring(0, soLibName.length() - ".so".length());
                    Log.i("MSDKPIX", "Loading .so file : " + soLibName);
                    System.loadLibrary(soLibName);
                    return;
                }
            }
            Log.e("MSDKPIX", "SO file not found in the array: " + soFileName);
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e("MSDKPIX", "Error loading .so file for path: " + path, e);
        }
    }

    /**
     * The thread that wins the one-time setup never returns from this method, because it goes on
     * to run the tick loop. Listener callbacks for completion and incoming messages are posted to
     * the main thread.
     */
    public static void loadVM(final IMSDKVMListener listener) {
        if (!vmInited) {
            synchronized (initLock) {
                if (!vmInited) {
                    vm = new MSDKPxVmWrapper();
                    vm.SetPxVmListener(new IPxVmListener() {
                        @Override
                        public void OnDestroy() {
                            MSDKLog.e("", "PixVM OnDestroy");
                        }

                        @Override
                        public void OnExternalClose() {
                            MSDKLog.e("", "PixVM OnExternalClose");
                        }

                        @Override
                        public int OnExternalOpen(String type, String name, String mode, boolean run,
                                                  IPxExternOpenListener listener) {
                            MSDKLog.e("", "PixVM OnExternalOpen : " + type + ", " + name + ", " + mode + ", " + run);
                            return 0;
                        }

                        @Override
                        public void OnInternalError(int code, String msg) {
                            MSDKLog.e("", "PixVM OnInternalError : " + code + ", " + msg);
                            try{
                                MSDKLog.e("", "PixVM OnInternalError : " + code + ", " + msg);
                                Map<String, String> reportMap = new HashMap<>();
                                reportMap.put("type", "OnInternalError");
                                reportMap.put("vm", "core");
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
                            // Only load failures are reported here; success is reported when the
                            // module-load-finished message arrives.
                            if (errorCode != 0) {
                                if (listener != null) {
                                    listener.onVmInitComplete(false, url == null ? "create vm failed" : url);
                                }
                            }
                        }

                        @Override
                        public void OnMessage(final String strMsg) {
                            // The finish message notifies the Java libraries, sends the verify
                            // message, posts success to the main thread, runs the pending init
                            // callbacks and flushes cached messages; it returns early, so this
                            // message never reaches onReceiveMessage.
                            if (MODULE_LOAD_FINISH_MAGIC.equals(strMsg)) {
                                MSDKPIXInit.jsDidLoadExtJavaLib();
                                MSDKPIXMessageUtils.sendMsgToJs("", "MSDKPIXVerify", null);
                                ThreadUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(listener != null){
                                            listener.onVmInitComplete(true, "success");
                                        }
                                    }
                                });

                                MSDKPIXInit.executeCallbacks();
                                sendCacheMessage();
                                return;
                            }
                            // Every other message is forwarded on the main thread, and is dropped
                            // when no listener was given.
                            ThreadUtils.runOnMainThread(new Runnable() {

                                @Override
                                public void run() {
                                    if(listener != null){
                                        listener.onReceiveMessage(strMsg);
                                    }
                                }
                            });

                        }
                    });
                    // The VM must be initialized before loadModules runs scripts in it.
                    vm.Init(false, 0);

                    boolean pixFaasUpdate = MSDKPIXINI.isPixFaasUpdate();
                    loadModules(pixFaasUpdate);
                    // Set before the endless loop, because this thread keeps initLock from here
                    // on; later callers see the flag in the unlocked check and never wait on the
                    // lock.
                    vmInited = true;
                    MSDKPxVmWrapper hotUpdateVM = null;
                    if (pixFaasUpdate) {
                        // With hot update on, loadModules has already built this VM through the
                        // module lookups, so the cached one is returned; if its handshake failed
                        // it is null and is not ticked.
                        hotUpdateVM = MSDKPIXHotUpdateManager.getHotUpdateVM();
                    }
                    // Runs on this thread with no exit: each pass ticks the main VM and, if
                    // present, the hot update VM, then drains the queues and sleeps 16 ms; a
                    // failure in any step is logged and the loop goes on.
                    while (true) {
                        try {
                            vm.Tick();
                        } catch (Exception e) {
                            MSDKLog.e("", "PixVM tick failed : " + e.getMessage());
                        }
                        if (pixFaasUpdate && hotUpdateVM != null) {
                            try {
                                hotUpdateVM.Tick();
                            } catch (Exception e) {
                                MSDKLog.e("", "PixVM hotUpdateVM tick failed : " + e.getMessage());
                            }
                        }

                        try{
                            // Nothing is sent before libraries report done; the cache queue is
                            // drained first, so messages queued while not ready go out ahead of
                            // later ones.
                            if (MSDKPIXInit.isLoadLibDone()) {
                                // 库加载完成后才开始消费messages队列中的消息
                                sendCacheMessage();
                                while (true) {
                                    String msg = messages.poll();
                                    if (msg == null) break;                                 // 消费完毕
                                    vm.SendMessage(msg, vm.VmId(), 0);
                                }
                            }
                        } catch (Exception e) {
                            MSDKLog.e("",  e.toString());
                        }

                        try {
                            // An interrupt is only logged, and the loop keeps running.
                            Thread.sleep(16);
                        } catch (InterruptedException e) {
                            MSDKLog.e("", "PixVM tick sleep error : " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns bare file names ending in ".so" from the app's native library folder, not full
     * paths; with no activity, a blank folder path or a missing folder, the list is empty.
     */
    public static ArrayList<String> scanSoFiles() {
        ArrayList<String> soFileNames = new ArrayList<String>();
        try {
            if(MSDKPlatform.getActivity() == null) return soFileNames;
            String soPath =  MSDKPlatform.getActivity().getApplicationInfo().nativeLibraryDir;
            if (soPath == null || soPath.trim().isEmpty()) {
                return soFileNames;
            }
            File directory = new File(soPath);
            if (directory.exists() && directory.isDirectory()) {
                File[] files = directory.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        try{
                            return pathname.getName().endsWith(".so");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });

                if (files != null) {
                    for (File file : files) {
                        soFileNames.add(file.getName());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return soFileNames;
    }

    /**
     * Routes a message by readiness: before the VM exists or libraries are loaded it goes to the
     * cache queue, and afterwards to the regular queue that the tick loop drains.
     */
    public static void sendAsyncMessage(String msg) {
        if (vm == null || !MSDKPIXInit.isLoadLibDone()) {
            // 未就绪，入消息队列，就绪后再执行消息
            cacheMsssage.offer(msg);
        } else {
            messages.offer(msg);
        }
    }

    /**
     * Called both from the finish-message callback and from the tick loop; because poll removes
     * each entry once, no message is sent twice even if both drain at the same time.
     */
    private static void sendCacheMessage() {
        while (true) {
            String msg = cacheMsssage.poll();
            if (msg == null) break;
            vm.SendMessage(msg, vm.VmId(), 0);
        }
    }
    /**
     * Only has effect before loadVM sets vmInited, so it must be called first.
     */
    public static void startUp() {
        if (!vmInited) {
            synchronized (initLock) {
                if (!vmInited) {
                    // Fills the ids that hot update requests carry, before any module lookup in
                    // loadVM.
                    MSDKPIXHotUpdateManager.initParams();
                    if (!PxEmbedMgr.IsStartUp()) {
                        Activity activityCur = MSDKPlatform.getActivityCur();
                        // Without a current activity StartUp is skipped, but the log listener
                        // below is still added.
                        if (activityCur != null) {
                            PxEmbedMgr.StartUp(activityCur, 0, PxVMUtils.getPixEncryptKey());    // 在调用WUI相关的API的时候必须先调用StartUp
                        }
                        PxLog.AddLogListener(new IPxLogListener() {
                            @Override
                            public void LogOutPut(EPxLogGroupType type, EPxLogLevelType level, String msg) {
                                switch (level) {
                                    case EPxLogLevelDebug: {
                                        MSDKLog.d("", msg);
                                        break;
                                    }
                                    case EPxLogLevelWarn: {
                                        // This repeated warning is dropped rather than logged.
                                        if (msg.contains("Try load addon already loaded")) {
                                            break;
                                        }
                                        MSDKLog.w("", msg);
                                        break;
                                    }
                                    case EPxLogLevelError: {
                                        MSDKLog.e("", msg);
                                        break;
                                    }
                                    case EPxLogLevelLog: {
                                        MSDKLog.d("", msg);
                                        break;
                                    }
                                }
                            }
                        });
                    }
                    // Set on each first-time call, whether or not the manager was already started.
                    PxLog.EnableJavaLog(MSDKPIXINI.isDebug());
                    PxLog.EnableJniLog(MSDKPIXINI.isDebug());
                }
            }
        }
    }
}
