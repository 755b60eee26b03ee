/*
 * Gathers a snapshot of the device (identifiers, locale and time zone, storage, memory, CPU, GPU,
 * screen, root and emulator signs) and hands it to native code. The constructor drives it:
 * initDeviceInfo fills locale, storage, ABI and the optional TDM identifiers, then the constructor
 * adds package version, GPU, SoC, memory, CPU and screen data and the VM bit masks, and passes
 * them all to GPMNativeHelper.initNativeDeviceInfo, followed by engine metadata to
 * nativeSetEngineInfo. Most readers are static helpers over /proc and /sys files that return
 * fallback values rather than throw. CPU frequencies are cached in a static pair shared by every
 * instance.
 */
package com.tencent.gcloud.gpm.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.tencent.gcloud.gpm.apm.EngineMetaInfoHandler;
import com.tencent.gcloud.gpm.gem.base.sys.Hardware;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.share.TGPAHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class DeviceInfoHelper {

    /**
     * Checked in order by isDeviceRooted, whose result is the 1-based position of the first path
     * found, so reordering or inserting entries changes the reported level.
     */
    private static final String[] SU_FILES = {
            "/su",
            "/su/bin/su",
            "/sbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/system/xbin/su",
            "/system/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/system/bin/cufsdosck",
            "/system/xbin/cufsdosck",
            "/system/bin/cufsmgr",
            "/system/xbin/cufsmgr",
            "/system/bin/cufaevdd",
            "/system/xbin/cufaevdd",
            "/system/bin/conbb",
            "/system/xbin/conbb"
    };
    /**
     * GetVmInfo sets bit i of its first mask when entry i exists, so the array order fixes each
     * bit's meaning; append rather than insert.
     */
    private static final String[] VM_INFO_FILES = {
            "/system/lib/vbox",
            "/system/lib/ko",
            "/system/bin/qemud",
            "/system/bin/qemu-props",
            "/sys/bus/virtio",
            "/sys/class/misc/vbox",
            "/sys/class/misc/vhost",
            "/sys/class/misc/qemu"
    };
    /**
     * Each pair is a file and a substring searched line by line; entry i maps to bit i of
     * GetVmInfo's second mask, and one file may appear in several pairs.
     */
    private static final Pair<String, String>[] VM_INFO_FILES_WITH_KEYWORDS = new Pair[]{
            new Pair<>("/proc/iomem", "qemu-pipe"),
            new Pair<>("/proc/iomem", "goldfish"),
            new Pair<>("/proc/iomem", "vbox"),
            new Pair<>("/proc/ioports", "virtio"),
            new Pair<>("/proc/ioports", "goldfish"),
            new Pair<>("/proc/misc", "vbox"),
            new Pair<>("/proc/misc", "qemu"),
            new Pair<>("/proc/kallsyms", "goldfish"),
            new Pair<>("/proc/kallsyms", "qemu"),
            new Pair<>("/proc/kallsyms", "kvm"),
            new Pair<>("/proc/kallsyms", "vbox")
    };

    public String mAndroidId = "";
    public String mBrand = "";
    public String mModel = "";
    public String mQccBrand = "";
    public String mBundleId = "";
    /**
     * Counted by getCpuCoreNum; the constructor also uses it as the number of cores whose
     * frequency files are read.
     */
    public long mCpuCore = 0L;
    /**
     * Held in MHz: the GHz value from getCpuFreq times 1000, so 2.40 GHz becomes 2400.
     */
    public long mMaxCpuFreq = 0L;
    public long mMinCpuFreq = 0L;
    public String mCpuName = "";
    public String mSysVersion = "";
    /**
     * Megabytes, from getMemoryinMB; -1 there means /proc/meminfo could not be parsed.
     */
    public long mTotalMem = 0L;
    public String mDeviceId = "";
    public String mMacAddr = "";
    public String mQIMEI = "";
    public String mGfxVendor = "";
    public String mGfxRenderer = "";
    public String mGfxVersion = "";
    public long mTotalSpace;
    public String mAppDistVersion = "";
    public String mEngineVersion = "";
    public int mAppBuildVersion;
    public int mOsSDKLevel;
    public String mExtDir = "";
    private Context mContext;
    private String mCountry = "";
    private String mLanguage = "";
    private String mTimeZone = "";
    private String mTimeZoneGMT = "";
    private int mTimeZoneOffsetInSecond = 0;
    private String mAbi = "";
    private String mTGPAXid = "";
    private String mSoc = "";
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Static cache of (max, min) in GHz shared by all instances; (-1, -1) means not yet computed,
     * and getCpuFreq only trusts it when both values are above zero.
     */
    private static Pair<Float, Float> sCPUFreqPair = new Pair<>(-1.0f, -1.0f);
    /**
     * Internal and external flash totals and free space in megabytes; the external pair is set to
     * 0 by initDeviceInfo.
     */
    private int mIfSz;
    private int mEfSz;
    private int mIfAvailableSz;
    private int mEfAvailableSz;

    public DeviceInfoHelper(Context context, String engineVersion) {
        // Must be set before initDeviceInfo, which reads mContext for storage and GPU queries.
        mContext = context;
        try {
            // Runs first because it fills mCountry, mTimeZone, mAbi, mOsSDKLevel, flash sizes and
            // the TDM identifiers that the native call below sends.
            initDeviceInfo();
            mTGPAXid = TGPAHelper.getXid();


            // getPkgVersionInfo yields ("", 0) when the package can't be found, so these fields
            // are never left unset by that case.
            Pair<String, Integer> pkgVerInfo = getPkgVersionInfo(context);
            mAppDistVersion = pkgVerInfo.getLeft();
            mAppBuildVersion = pkgVerInfo.getRight();

            this.mEngineVersion = engineVersion;

            // Queried again after initDeviceInfo already did the same; these assignments overwrite
            // its values with the result of this call.
            EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(this.mContext, true);

            mGfxVendor = gpuInfo.getVendor();
            mGfxRenderer = gpuInfo.getRender();
            mGfxVersion = gpuInfo.getVersion();

            mSoc = getHardwareInfo();

            GPMLogger.d("SOC: " + mSoc);

            mTotalMem = getMemoryinMB();

            File extPath = null;
            try {
                // Guarded separately so a failure here leaves mExtDir empty and lets the rest of
                // the constructor run instead of jumping to the outer catch.
                extPath = context.getExternalFilesDir("");
                if (extPath != null) {
                    mExtDir = extPath.getPath();
                }
            } catch (Exception e) {
                GPMLogger.e("get external path error");
                mExtDir = "";
            }


            mBrand = Hardware.MANUFACTURER;
            mQccBrand = Hardware.BRAND;
            mModel = Hardware.MODEL;
            mBundleId = context.getPackageName();


            mCpuCore = getCpuCoreNum();
            // getCpuFreq returns (max, min) in GHz; the second call hits the static cache filled
            // by the first.
            mMaxCpuFreq = (int) ((getCpuFreq((int) mCpuCore)).getLeft() * 1000);
            mMinCpuFreq = (int) ((getCpuFreq((int) mCpuCore)).getRight() * 1000);


            // Same /proc/cpuinfo read as mSoc, so both fields hold the same string.
            mCpuName = getHardwareInfo();
            mSysVersion = Build.VERSION.RELEASE;


            // Stays all zero if the window manager is missing or the query throws, so width,
            // height and dpi are then sent as 0.
            DisplayMetrics realDm = new DisplayMetrics();
            try {
                WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null) {
                    // getRealMetrics includes system decoration such as navigation bars; older
                    // releases fall back to getMetrics, which reports the app's usable area.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        Display display = windowManager.getDefaultDisplay();
                        display.getRealMetrics(realDm);
                    } else {
                        windowManager.getDefaultDisplay().getMetrics(realDm);
                    }
                }

            } catch (Exception e) {
                GPMLogger.d("get display info error" + e.getMessage());
            }

            mScreenWidth = realDm.widthPixels;
            mScreenHeight = realDm.heightPixels;

            // Two bit masks, files present and keywords found, sent to native code as the last two
            // arguments.
            Pair<Long, Long> vmInfo = GetVmInfo();

            // Every field sent here must already be filled; an exception earlier in this try block
            // skips this call and the engine call below, leaving native code uninitialised by this
            // object.
            GPMNativeHelper.initNativeDeviceInfo(mMacAddr, mDeviceId, mBrand, mModel, mAbi, mGfxVendor, mGfxRenderer, mGfxVersion, (int) mCpuCore, (int) mTotalMem,
                    (int) mMaxCpuFreq, (int) mMinCpuFreq, mOsSDKLevel, mSysVersion, mDeviceId, mSoc, mIfSz, mIfAvailableSz, mEfSz,
                    mEfAvailableSz, mCountry, mTimeZone, mTGPAXid, mQIMEI, mEngineVersion, mExtDir, mScreenWidth, mScreenHeight,
                    isDeviceRooted(), realDm.xdpi, realDm.ydpi, DeviceInfoHelper.isWifiEnable5GHz(context), mTimeZoneOffsetInSecond
                    , mTimeZoneGMT, mLanguage, vmInfo.getLeft(), vmInfo.getRight());


            EngineMetaInfoHandler emi = EngineMetaInfoHandler.getEngineMetaInfo();
            // Booleans are sent as 1 or 0 to match the native signature.
            GPMNativeHelper.nativeSetEngineInfo(mGfxVendor, mGfxRenderer, mGfxVersion, emi.getEngineVersion(),
                    emi.getGraphicApi(), emi.getGraphicMemInfo(), emi.isGraphicMT() ? 1 : 0,
                    emi.getSupportRenderTargetCount(), emi.isOpenGLES() ? 1 : 0, emi.getBuildType());

        } catch (Exception e) {
            GPMLogger.e("init error: " + e.getMessage());
        }
    }

    /**
     * Each existing file in VM_INFO_FILES sets bit i in the left value; for example
     * /system/bin/qemud (index 2) and /sys/bus/virtio (index 4) together give 20. Each keyword hit
     * in VM_INFO_FILES_WITH_KEYWORDS sets bit i in the right value. A Throwable stops the scan but
     * keeps the bits already set.
     */
    public static Pair<Long, Long> GetVmInfo() {
        long vmInfo1 = 0;
        long vmInfo2 = 0;

        try {
            for (int i = 0; i < VM_INFO_FILES.length; i++) {
                File f = new File(VM_INFO_FILES[i]);
                if (f.exists()) {
                    vmInfo1 += 1 << i;
                    GPMLogger.w(VM_INFO_FILES[i] + " exist vm info file");
                }
            }


            for (int i = 0; i < VM_INFO_FILES_WITH_KEYWORDS.length; i++) {
                Pair<String, String> vmInfo = VM_INFO_FILES_WITH_KEYWORDS[i];
                if (containsKeyword(vmInfo.getLeft(), vmInfo.getRight())) {
                    vmInfo2 += 1 << i;
                    GPMLogger.w(vmInfo.getLeft() + " contains vm info " + vmInfo.getRight());
                }
            }

        } catch (Throwable throwable) {
            GPMLogger.e(throwable.getMessage());
        }

        return new Pair<Long, Long>(vmInfo1, vmInfo2);
    }

    /**
     * True when /proc/mounts lists a vfat or /mnt mount backed by /dev/block/vold that isn't a
     * secure, asec, obb, device-mapper or tmpfs mount; used by getExternalFlashSz to decide
     * whether a removable card is mounted.
     */
    private boolean checkMountStat() {

        boolean result = false;
        BufferedReader bufferedReader = null;
        String line;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/mounts")), "UTF-8"));
            while ((line = bufferedReader.readLine()) != null) {
                if ((line.contains("vfat") || line.contains("/mnt")) && (line.contains("/dev/block/vold"))
                        && !line.contains("/mnt/secure")
                        && !line.contains("/mnt/asec")
                        && !line.contains("/mnt/obb")
                        && !line.contains("/dev/mapper")
                        && !line.contains("tmpfs")) {

                    result = true;
                    break;
                }
            }

        } catch (Exception e) {
            GPMLogger.e("checkMountStat1" + e.getMessage());
        } finally {

            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                GPMLogger.e("checkMountStat2" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns true at the first line containing key; a missing file, an unreadable file or no
     * match all give false.
     */
    private static boolean containsKeyword(String filePath, String key) {
        BufferedReader br = null;

        try {
            File f = new File(filePath);
            if (!f.exists()) {
                return false;
            }

            br = new BufferedReader(new FileReader(filePath));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains(key)) {
                    return true;
                }
            }
        } catch (Exception e) {
            GPMLogger.e(e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    GPMLogger.e(e.getMessage());
                }
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    /**
     * The app's version name and version code, or "" and 0 when the package can't be read.
     */
    private static Pair<String, Integer> getPkgVersionInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new Pair<>(info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            GPMLogger.e("getPkgVersionInfo error: " + e.getMessage());
            return new Pair<>("", 0);
        }
    }

    /**
     * On API 21 and up the supported ABIs are joined with no separator, so ["arm64-v8a",
     * "armeabi-v7a"] gives "arm64-v8aarmeabi-v7a"; older releases report only the primary
     * Build.CPU_ABI.
     */
    private static String getCpuABI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //API 21
            StringBuffer buffer = new StringBuffer();

            if (Build.SUPPORTED_ABIS == null)
                return "na";

            for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {
                buffer.append(Build.SUPPORTED_ABIS[i]);
            }

            return buffer.toString();
        } else {
            return Build.CPU_ABI;
        }
    }


    /**
     * Changes only the Java field; nothing in this class passes the new value to native code
     * again.
     */
    public void setEngineVersion(String engineVersion) {
        this.mEngineVersion = engineVersion;
    }

    /**
     * Substring test on the lowercased ABI string, so it is true if any supported ABI mentions
     * x86, such as x86_64.
     */
    public static boolean isArch86() {
        return getCpuABI().toLowerCase().contains("x86");
    }

    /**
     * Returns 100 for test-keys builds, otherwise the 1-based index in SU_FILES of the first path
     * that exists, or 0 if none does; for example, finding only /sbin/su gives 3.
     */
    public static int isDeviceRooted() {
        int bRooted = 0;
        int nRootLevel = 1;
        for (String path : SU_FILES) {
            File f = new File(path);
            if (f.exists()) {
                bRooted = 1;
                break;
            }

            nRootLevel++;
        }

        String tags = android.os.Build.TAGS;

        // builds signed with test keys are reported with a fixed level
        if (tags != null && tags.contains("test-keys")) {
            return 100;
        }

        if (bRooted == 1) {
            return nRootLevel;
        }

        return 0;
    }

    /**
     * Counts entries in /sys/devices/system/cpu whose whole name is cpu followed by one digit, so
     * cpu0 to cpu9 are counted and cpufreq or cpuidle are not. Falls back to 8 when the directory
     * can't be listed or the count is zero.
     */
    public static int getCpuCoreNum() {
        class CpuFilter implements FileFilter {
            public boolean accept(File pathname) {
                if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }

                return false;
            }
        }

        int cpuCore = 8;

        try {
            File file = new File("/sys/devices/system/cpu/");
            File[] cpuFiles = file.listFiles(new CpuFilter());
            if (cpuFiles != null)
                cpuCore = cpuFiles.length;
        } catch (Exception e) {
            // keep the default core count
        }

        if (cpuCore >= 32) {
            cpuCore = 8;
        }

        if (cpuCore <= 0) {
            cpuCore = 8;
        }

        return cpuCore;
    }

    /**
     * Returns (max, min) in GHz, computing once and caching in sCPUFreqPair. Readings at or below
     * 0.1 (including the -1 error value) are skipped. If no core yields a reading the result is
     * (0, 10), which fails the cache check, so the next call reads the files again.
     */
    static Pair<Float, Float> getCpuFreq(int cpuCoreNum) {
        Float freqMin = sCPUFreqPair.getLeft();
        Float freqMax = sCPUFreqPair.getRight();


        if (freqMin > 0 && freqMax > 0) {
            return sCPUFreqPair;
        }

        freqMin = 10.0f;
        freqMax = 0.0f;

        float cpuFreqMax;


        // only the max frequency of each core is read; min and max are taken across cores
        for (int i = 0; i < cpuCoreNum; i++) {
            cpuFreqMax = getTargetCpuFreq(i, CPUFREQ.MAX);
            if (cpuFreqMax > 0.1f && cpuFreqMax < freqMin) {
                freqMin = cpuFreqMax;
            }

            if (cpuFreqMax > 0.1f && freqMax < cpuFreqMax) {
                freqMax = cpuFreqMax;
            }
        }

        GPMLogger.i("FREQ: " + freqMin + "  " + freqMax);
        sCPUFreqPair = new Pair<Float, Float>(freqMax, freqMin);

        return sCPUFreqPair;

    }

    /**
     * Uses reflection on StorageManager.getVolumeList and StorageVolume.getPath/isRemovable,
     * returning the path of the first removable volume, or null when the service, a method or any
     * removable volume is missing or a reflective call fails.
     */
    private String getExtendedMemoryPath(Context context) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        if (null == storageManager) {
            return null;
        }

        try {
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            if (null == volumeClass) {
                return null;
            }

            Method getVolumes = storageManager.getClass().getMethod("getVolumeList");
            if (null == getVolumes) {
                return null;
            }

            Method getPath = volumeClass.getMethod("getPath");
            if (null == getPath) {
                return null;
            }


            Method isRemovable = volumeClass.getMethod("isRemovable");
            if (null == isRemovable) {
                return null;
            }


            Object result = getVolumes.invoke(storageManager);
            if (null == result) {
                return null;
            }

            int count = Array.getLength(result);
            for (int i = 0; i < count; i++) {
                Object volume = Array.get(result, i);
                if (null == volume) {
                    continue;
                }

                Object value = getPath.invoke(volume);
                Object removable = isRemovable.invoke(volume);
                if (null != value && null != removable) {
                    String path = String.valueOf(value);
                    boolean flag = Boolean.parseBoolean(String.valueOf(removable));

                    if (flag) {
                        return path;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scans /proc/cpuinfo for the first line containing "Hardware" and returns the text after the
     * colon, trimmed and lowercased. The 27-character prefix "qualcomm technologies, inc " is
     * stripped, so "Hardware : Qualcomm Technologies, Inc SM8250" yields "sm8250". No such line
     * gives "NA"; a read failure gives "N/A".
     */
    public static String getHardwareInfo() {
        String result = "N/A";
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;

        String line;
        try {
            inputStreamReader = new InputStreamReader(new FileInputStream("/proc/cpuinfo"), StandardCharsets.UTF_8);

            bufferedReader = new BufferedReader(inputStreamReader, 8192);
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("Hardware")) {
                    String[] value = line.split(":");
                    if (value == null || value.length < 2)
                        return "NA";

                    if (value[1] == null) {
                        return "NA";
                    }

                    result = value[1].trim().toLowerCase(Locale.ENGLISH);
                    if (result.startsWith("qualcomm technologies, inc ")) {
                        if (result.length() > 27) {
                            result = result.substring(27).trim();
                            if (result == null || result.length() == 0) {
                                return "NA";
                            }

                            return result;
                        } else {
                            return result;
                        }
                    } else {
                        return result;
                    }

                }
            }
            return "NA";
        } catch (Exception e) {
            // read failure is reported as "N/A"
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Reports whether the chipset supports the 5 GHz band, not whether Wi-Fi is on; below API 21
     * it is always false.
     */
    public static boolean isWifiEnable5GHz(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).is5GHzBandSupported();
    }

    /**
     * Parses the first /proc/meminfo line, normally "MemTotal: <n> kB", and shifts the kB value
     * right by 10 to get MB; 3823456 kB gives 3733. An empty file gives 0, and a parse failure
     * (including a line with no second field) gives -1.
     */
    public static int getMemoryinMB() {
        int totalMem = 0;
        BufferedReader bufferedReader = null;
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream("/proc/meminfo"), StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader, 8192);
            String line = bufferedReader.readLine();
            if (line == null)
                return 0;
            String[] fields = line.split("\\s+");
            if (fields == null || fields.length < 1) {
                return -1;
            }

            totalMem = Integer.valueOf(fields[1]) >> 10;
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return totalMem;
    }

    /**
     * Returns (total, free) in megabytes for the filesystem holding path, or (0, 0) for null; free
     * counts blocks available to apps.
     */
    @SuppressLint("NewApi")
    private static Pair<Long, Long> getPathSz(File path) {
        if (null == path) {
            return new Pair<Long, Long>(0L, 0L);
        }

        String dataPath = path.getPath();
        StatFs statFs = new StatFs(dataPath);

        long blockSize, blockCount, freeCount;

        // The long getters exist from API 18; older releases use the int versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
            blockCount = statFs.getBlockCountLong();
            freeCount = statFs.getAvailableBlocksLong();
        } else {
            blockSize = statFs.getBlockSize();
            blockCount = statFs.getBlockCount();
            freeCount = statFs.getAvailableBlocks();
        }


        // Bytes shifted right by 20 give MB; for example 1,000,000 blocks of 4096 bytes is
        // 4,096,000,000 bytes, or 3906 MB.
        Long free = (freeCount * blockSize) >> 20;
        Long total = (blockCount * blockSize) >> 20;

        return new Pair<Long, Long>(total, free);

    }

    @SuppressLint("NewApi")
    public static Pair<Long, Long> getInternalFlashSz(Context context) {
        File data = Environment.getDataDirectory();
        if (null == data) {
            new Pair<Long, Long>(0L, 0L);
        }

        // getPathSz itself returns (0, 0) when data is null.
        return getPathSz(data);
    }

    /**
     * Returns (total, free) in MB for a removable card, or a marker pair showing which step
     * stopped: (1, 1) no matching mount, (2, 2) no removable volume path, (3, 3) the File could
     * not be built.
     */
    public Pair<Long, Long> getExternalFlashSz(Context context) {
        if (!checkMountStat()) {
            return new Pair<Long, Long>(1L, 1L);
        }


        String extPath = getExtendedMemoryPath(context);
        if (extPath == null) {
            return new Pair<Long, Long>(2L, 2L);
        }

        GPMLogger.d("ExternalFlashSz is :" + extPath);

        File externalFile;
        try {
            externalFile = new File(extPath);
        } catch (Exception e) {
            GPMLogger.e("ExternalMem error: " + e.getMessage());
            return new Pair<Long, Long>(3L, 3L);
        }

        return getPathSz(externalFile);
    }

    /**
     * Reads one line from the core's sysfs cpuinfo_min_freq or cpuinfo_max_freq file (kHz) and
     * returns GHz. A blank line or an empty file gives 0; a missing file or non-numeric text gives
     * -1.
     */
    private static float getTargetCpuFreq(int index, CPUFREQ freq) {
        String result = null;
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        FileInputStream fileInputStream = null;

        String path = "";
        if (CPUFREQ.MIN == freq) {
            path = "/sys/devices/system/cpu/cpu" + index + "/cpufreq/cpuinfo_min_freq";
        } else if (CPUFREQ.MAX == freq) {
            path = "/sys/devices/system/cpu/cpu" + index + "/cpufreq/cpuinfo_max_freq";
        } else {
            return -1;
        }

        try {
            fileInputStream = new FileInputStream(new File(path));
            inputStreamReader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader, 8192);
            result = bufferedReader.readLine();
            if (result != null) {
                result = result.trim();
                if ("".equals(result.trim())) {
                    return 0;
                } else {
                    // kHz to GHz, rounded up to two decimals
                    float r = Float.parseFloat(result.trim()) / 1000000.0f;
                    // For example, 2841600 kHz is 2.8416 GHz, which rounds up to 2.85. UP rounds
                    // any nonzero remainder away from zero; the float's shortest decimal form is
                    // used, so 2400000 kHz stays 2.40.
                    return new BigDecimal(String.valueOf(r)).setScale(2, RoundingMode.UP).floatValue();
                }
            }
        } catch (IOException e) {
            return -1;
        } catch (NumberFormatException e) {
            return -1;
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {

            }

            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e) {

            }

            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {

            }
        }

        return 0;
    }

    /**
     * Fills the fields that need no GPU or file reads of their own besides flash size; called from
     * the constructor before anything else that depends on them.
     */
    private void initDeviceInfo() {

        try {
            // The TDM identifiers are copied only when that class is on the classpath; otherwise
            // they stay as empty strings and mTotalSpace stays 0.
            Class.forName("com.tdatamaster.tdm.TDataMaster");
            TDMInfoHelper tdmInfoHelper = new TDMInfoHelper();
            mAndroidId = tdmInfoHelper.mAndroidId;
            mDeviceId = tdmInfoHelper.mDeviceId;
            mMacAddr = tdmInfoHelper.mMacAddr;
            mTotalSpace = tdmInfoHelper.mTotalSpace;
            mQIMEI = tdmInfoHelper.mQIMEI;

        } catch (ClassNotFoundException e) {
            GPMLogger.d("do not use tdm info");
        }

        mCountry = Locale.getDefault().getCountry();
        if (mCountry == null)
            mCountry = "";

        mLanguage = Locale.getDefault().getLanguage();

        // The raw offset is in milliseconds and excludes daylight saving, so UTC+8 gives 28800
        // seconds; the GMT field holds the short standard-time display name.
        TimeZone timeZone = TimeZone.getDefault();
        if (timeZone != null) {
            mTimeZone = timeZone.getID();
            mTimeZoneGMT = timeZone.getDisplayName(false, TimeZone.SHORT);
            mTimeZoneOffsetInSecond = timeZone.getRawOffset() / 1000;
        }

        if (mTimeZone == null)
            mTimeZone = "";


        // Megabyte values narrowed to int for the native call.
        Pair<Long, Long> ifSz = getInternalFlashSz(mContext);
        mIfSz = ifSz.getLeft().intValue();
        mIfAvailableSz = ifSz.getRight().intValue();

        mEfSz = 0;
        mEfAvailableSz = 0;

        mOsSDKLevel = Build.VERSION.SDK_INT;
        mAbi = getCpuABI();

        EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(mContext, true);

        mGfxVendor = gpuInfo.getVendor();
        mGfxRenderer = gpuInfo.getRender();
        mGfxVersion = gpuInfo.getVersion();
    }

    /**
     * Picks which sysfs frequency file getTargetCpuFreq opens; getCpuFreq only ever asks for MAX.
     */
    enum CPUFREQ {
        MIN,
        MAX
    }
}
