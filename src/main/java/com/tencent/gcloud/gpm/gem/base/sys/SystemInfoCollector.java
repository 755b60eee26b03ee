/*
 * Gathers device and process metrics for an Android app: memory, CPU count, frequencies and model,
 * temperatures, storage, screen size, CPU and GPU usage, and network traffic. Facts that do not
 * change during a run are read once and kept in static fields, which start at a sentinel (-2 or
 * null); the first result is kept even when it is a failure value, so later calls neither retry
 * nor pick up changes, and nothing is synchronized. Live metrics reread files under /proc and /sys
 * on each call. The CPU usage methods block the caller for a sampling interval between two reads
 * of the stat files, which TotalCpuStatInfo and MyCpuStatInfo parse. GPU usage goes through a
 * Processor variant picked once, by which kernel file exists, and most failures give -1 or an
 * invalid marker instead of an exception.
 */
package com.tencent.gcloud.gpm.gem.base.sys;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tencent.gcloud.gpm.gem.base.utils.CollectionCompat;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 *     系统信息采集类
 * </pre>
 */
public final class SystemInfoCollector {

    /**
     * 默认的CPU使用率统计时间间隔
     */
    private static final long USAGE_RATE_CAL_INTERVAL_MILLS_DEFAULT = 300;

    //region 屏幕分辨率
    /**
     * 屏幕分辨率
     */
    public static class ScreenResolution {

        /**
         * INVALID_SCREEN_RESOLUTION
         */
        public static final ScreenResolution INVALID_SCREEN_RESOLUTION = new ScreenResolution(-1, -1);

        /**
         * 宽，单位为像素
         */
        public final int widthInPx;
        /**
         * 高，单位为像素
         */
        public final int heightInPx;

        /**
         * 构造函数
         *
         * @param widthInPx  宽，单位为像素
         * @param heightInPx 高，单位为像素
         */
        public ScreenResolution(int widthInPx, int heightInPx) {
            this.widthInPx = widthInPx;
            this.heightInPx = heightInPx;
        }

        @Override
        public String toString() {
            // Height comes first, so a screen 1080 px wide and 2340 px high prints as "2340x1080".
            return heightInPx + "x" + widthInPx;
        }
    }
    //endregion

    //region 系统信息采集
    /**
     * 数量未设置的标记值
     */
    private static final int NUM_NOT_SET = -2;
    /**
     * 获取失败时的返回值
     */
    private static final int VALUE_GET_FAILED = -1;
    /**
     * 值未设置的标记值
     */
    private static final int VALUE_NOT_SET = -2;
    /**
     * 默认NUM值
     */
    private static final int NUM_DEFAULT = 1;
    /**
     * UTF-8字符串编码
     */
    private static final String UTF8_CHARSET = "UTF-8";
    /**
     * 内存信息所在的文件的绝对路径
     */
    private static final String MEM_INFO_ABS_DIR = "/proc/meminfo";
    /**
     * CPU信息所在的文件的绝对路径
     */
    private static final String CPU_INFO_ABS_DIR = "/proc/cpuinfo";
    /**
     * CPU信息分隔符
     */
    private static final String CPU_INFO_SPLITTER = ":";
    /**
     * CPU模型的key
     */
    private static final String CPU_MODEL_KEY = "Hardware";
    /**
     * CPU文件前缀
     */
    private static final String CPU_FILE_PREFIX = "cpu";
    /**
     * CPU目录部分绝对路径
     */
    private static final String CPU_ABS_DIR = "/sys/devices/system/cpu/";
    /**
     * CPU最大频率所在相对目录
     */
    private static final String CPU_MAX_FREQ_REL_DIR = "/cpufreq/cpuinfo_max_freq";
    /**
     * 总cpu运行统计信息的绝对路径
     */
    private static final String STAT_ABS_DIR = "/proc/stat";
    /**
     * 应用进程cpu运行统计信息的绝对路径
     */
    private static final String MY_STAT_ABS_DIR = "/proc/self/stat";
    /**
     * 缓存的可用CPU数目
     */
    private static int sAvailableProcessors = NUM_NOT_SET;
    /**
     * 缓存的最大CPU主频
     */
    private static int sCpuMaxFreq = VALUE_NOT_SET;
    /**
     * 缓存的内存总大小
     */
    private static long sTotalMemoryInMB = NUM_NOT_SET;
    /**
     * 缓存的可用外部存储空间
     */
    private static long sFreeExternalStorageInMB = NUM_NOT_SET;
    /**
     * 缓存的外部存储空间总大小
     */
    private static long sTotalExternalStorageInMB = NUM_NOT_SET;
    /**
     * 各个CPU核心的最大主频
     */
    private static int[] sCpuMaxFreqs = null;
    /**
     * CPU型号
     */
    private static String sCpuModel = null;
    /**
     * CPU相关信息
     */
    private static Map<String, String> sCpuInfos = null;
    /**
     * 屏幕宽/高
     */
    private static ScreenResolution sScreenResolution = null;

    /**
     * CPU温度部分绝对路径
     */
    private static final String CPU_TEMPERATURE_ABS_DIR = "/sys/devices/virtual/thermal/thermal_zone0/temp";
    /**
     * GPU温度部分绝对路径
     */
    private static final String GPU_TEMPERATURE_ABS_DIR = "/sys/class/thermal/thermal_zone10/temp";
    /**
     * 获取Process pss memory的反射方法名称
     */
    private static final String GET_PSS_METHOD_NAME = "getPss";

    /**
     * 获取当前可用RAM的MB值
     */
    public static long availableMemoryInMB(Context context) {
        // Nothing is cached here, so each call queries the ActivityManager again.
        if (context == null) {
            return VALUE_GET_FAILED;
        }
        long result = VALUE_GET_FAILED;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if(am == null) {
                return VALUE_GET_FAILED;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // availMem is in bytes; integer division by 1024*1024 truncates, e.g. 1,610,612,736
            // bytes gives 1536 MB.
            result = memoryInfo.availMem / (1024 * 1024);
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * 获取cpu的核心数目
     */
    public static int availableProcessors() {
        // The sentinel -2 differs from the failure value -1, so whatever the first lookup returns
        // is kept for the life of the process.
        if (NUM_NOT_SET == sAvailableProcessors) {
            sAvailableProcessors = getAvailableProcessors();
        }
        return sAvailableProcessors;
    }

    /**
     * 获取电池温度，单位为摄氏度
     *
     * @param context
     * @return 返回电池温度
     */
    public static int batteryTemperature(Context context) {
        if (context == null) {
            return VALUE_GET_FAILED;
        }
        int temp = VALUE_GET_FAILED;
        try {
            // Registering a null receiver for this sticky broadcast registers nothing and just
            // returns the last battery intent, or null if none has been sent.
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatus == null) {
                return VALUE_GET_FAILED;
            }

            temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, VALUE_GET_FAILED);
            // The extra is in tenths of a degree, and integer division truncates, e.g. 356 becomes
            // 35.
            temp = (temp / 10);
        } catch (Exception e) {
            return temp;
        }
        return temp;
    }

    /**
     * Scales a raw sensor number down by a power of ten so it reads as degrees: the divisor is
     * 10^floor(log10(max((t-1)/10, 1))). Traces: 45 gives divisor 1 and 45; 450 gives (449/10)=44,
     * log 1, so 45; 45000 gives 4499, log 3, so 45; 100 gives 9, log 0, so 100; 0 gives 0.
     * Negative input returns -1.
     */
    private static long correctTemperatureFrom0to100(long t) {
        if (0 > t) {
            return -1;
        }
        try {
            long max = Math.max((t - 1) / 10, 1);
            int log10 = (int) Math.log10(max);
            return t / ((long) Math.pow(10, log10));
        } catch (Exception e) {
            GPMLogger.i(e, "correctTemperatureFrom0to100 failed");
        }
        return -1;
    }

    /**
     * 获取当前CPU的相关信息
     *
     * @return CPU相关信息
     */
    public static Map<String, String> cpuInfos() {
        // Callers get the cached map instance itself, so any change they make to it is seen by
        // later callers.
        if (null == sCpuInfos) {
            sCpuInfos = getCpuInfos();
        }
        return sCpuInfos;
    }

    /**
     * 获取当前各个CPU核心的最大主频最大值
     *
     * @return KHZ
     */
    public static int cpuMaxFreq() {
        // Built from cpuMaxFreqs(), so that array gets filled and cached too; a result of -1 is
        // kept as well, since only -2 triggers a new read.
        if (VALUE_NOT_SET == sCpuMaxFreq) {
            sCpuMaxFreq = getCpuMaxFreq();
        }
        return sCpuMaxFreq;
    }

    /**
     * 获取当前各个CPU核心的最大主频
     *
     * @return KHZ
     */
    public static int[] cpuMaxFreqs() {
        // The same array reference is handed to every caller.
        if (null == sCpuMaxFreqs) {
            sCpuMaxFreqs = getCpuMaxFreqs();
        }
        return sCpuMaxFreqs;
    }

    /**
     * 获取当前CPU的型号
     *
     * @return CPU型号
     */
    public static String cpuModel() {
        if (null == sCpuModel) {
            sCpuModel = getCpuModel();
        }
        return sCpuModel;
    }

    /**
     * cpu温度
     *
     * @return 温度，单位为摄氏度
     */
    public static long cpuTemperature() {
        // Reads thermal_zone0 on each call; nothing is cached.
        return getTemperature(CPU_TEMPERATURE_ABS_DIR);
    }

    /**
     * 外部可用存储空间，单位为MB
     *
     * @return 外部可用存储空间，单位为MB
     */
    public static long freeExternalStorageInMB(Context context) {
        // Free space is measured once, on the partition that holds context.getFilesDir(), and
        // kept; later calls return that first snapshot and ignore their context argument.
        if (NUM_NOT_SET == sFreeExternalStorageInMB) {
            sFreeExternalStorageInMB = getFreeExternalStorageInMB(context);
        }
        return sFreeExternalStorageInMB;
    }

    private static int getAvailableProcessors() {
        int availableProcessors;
        // From API 17 the runtime count is used; on older versions the cpuN entries under
        // /sys/devices/system/cpu are counted instead.
        if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
            availableProcessors = Runtime.getRuntime().availableProcessors();
        } else {
            availableProcessors = getAvailableProcessorsBeforeJBMR1();
        }
        return availableProcessors;
    }

    private static int getAvailableProcessorsBeforeJBMR1() {
        int availableProcessors = 1;
        try {
            File cpuInfo = new File(CPU_ABS_DIR);
            File[] cpuList = cpuInfo.listFiles(new CpuFileFilter());
            // listFiles returns null when the directory is missing or unreadable, which falls back
            // to one core.
            availableProcessors = null != cpuList ? cpuList.length : NUM_DEFAULT;
        } catch (Exception e) {
            //ignored
        }
        return availableProcessors;
    }

    private static Map<String, String> getCpuInfos() {
        Map<String, String> cpuInfo = CollectionCompat.createMap();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(CPU_INFO_ABS_DIR), UTF8_CHARSET));
            String strLine;
            // Each line of /proc/cpuinfo is a "key : value" pair; for keys that repeat per core,
            // such as "processor", put keeps the last core's value.
            while (null != (strLine = br.readLine())) {
                String[] array = strLine.split(CPU_INFO_SPLITTER);
                // Only lines that split into exactly two parts are kept: a value containing
                // another ":" gives three parts, and "key :" gives one because split drops
                // trailing empty strings, so both are skipped.
                if (2 != array.length || null == array[0] || null == array[1]) {
                    continue;
                }
                cpuInfo.put(array[0].trim(), array[1].trim());
            }
        } catch (Exception e) {
            //ignored
        } finally {
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                    //ignored
                }
            }
        }
        return cpuInfo;
    }

    /**
     * Scans for the highest per-core value, starting from -1, so an empty array or all unreadable
     * cores yields -1; e.g. {1800000, -1, 2400000} gives 2400000 kHz.
     */
    private static int getCpuMaxFreq() {
        int[] cpuMaxFreqs = cpuMaxFreqs();
        int maxFreq = -1;
        for (int cpuMaxFreq : cpuMaxFreqs) {
            if (cpuMaxFreq > maxFreq) {
                maxFreq = cpuMaxFreq;
            }
        }
        return maxFreq;
    }

    private static int[] getCpuMaxFreqs() {
        int availableProcessors = availableProcessors();
        // One slot per core counted by availableProcessors(); each slot ends as the parsed kHz
        // value or -1 when that core's file can't be read or parsed, as with an offline core.
        int[] cpuFreqs = new int[availableProcessors];
        for (int i = 0; i < availableProcessors; ++i) {
            cpuFreqs[i] = 0;
        }
        for (int i = 0; i < availableProcessors; ++i) {
            BufferedReader br = null;
            int freq = -1;
            try {
                // For core 3 this is /sys/devices/system/cpu/cpu3/cpufreq/cpuinfo_max_freq.
                String cpuFreqPath = CPU_ABS_DIR + CPU_FILE_PREFIX + i + CPU_MAX_FREQ_REL_DIR;
                br = new BufferedReader(new InputStreamReader(new FileInputStream(cpuFreqPath), UTF8_CHARSET));
                // An empty file makes readLine return null, parseInt then throws, and freq stays
                // -1.
                freq = Integer.parseInt(br.readLine());
            } catch (Exception e) {
                //ignored
            } finally {
                if (null != br) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        //ignored
                    }
                }
            }
            cpuFreqs[i] = freq;
        }
        return cpuFreqs;
    }

    /**
     * get cpu model
     *
     * @return
     */
    public static String getCpuModel() {
        // Parses /proc/cpuinfo again on each call rather than using the map cached by cpuInfos().
        Map<String, String> cpuInfos = getCpuInfos();
        String hardwareValue = cpuInfos.get(CPU_MODEL_KEY);
        // Without a "Hardware" line the result is the string "-1", not null, so cpuModel() caches
        // it and does not retry.
        return null == hardwareValue ? String.valueOf(VALUE_GET_FAILED) : hardwareValue;
    }

    private static long getFreeExternalStorageInMB(Context context) {
        long freeExternalStorageInMB;
        if (context == null) {
            return -1;
        }
        try {
            // getFreeSpace is in bytes, truncated to whole MB.
            freeExternalStorageInMB = context.getFilesDir().getFreeSpace() / (1024 * 1024);
        } catch (Exception e) {
            return -1;
        }
        return freeExternalStorageInMB;
    }

    /**
     * 获取应用CPU的使用率
     *
     * @param interval 统计使用率的时间间隔，单位为毫秒，大于等于0
     * @return 返回使用率，单位为百分比，值为负数时表示获取失败
     */
    public static float getMyCpuUsageRate(long interval) {
        // A negative interval is rejected before any file is read.
        if (0 > interval) {
            return -1;
        }
        float rawUsageRate = -1;
        try {
            long total1;
            TotalCpuStatInfo totalCpuStatInfo1;
            // Takes a system-wide snapshot, then one for this process, so both baselines come from
            // the same moment before the sleep; a negative sum, such as every field being -1 after
            // a failed read, aborts with -1.
            if (0 > (total1 = (totalCpuStatInfo1 = TotalCpuStatInfo.get()).getTotal())) {
                return -1;
            }
            long cpuUsedTime1;
            MyCpuStatInfo myCpuStatInfo1;
            if (0 > (cpuUsedTime1 = (myCpuStatInfo1 = MyCpuStatInfo.get()).getCpuTotal())) {
                return -1;
            }

            try {
                // Blocks the calling thread; an interruption ends the wait early and is swallowed,
                // so the sample just covers a shorter span.
                Thread.sleep(interval);
            } catch (Exception e) {
                //ignored
            }

            long total2;
            TotalCpuStatInfo totalCpuStatInfo2;
            if (0 > (total2 = (totalCpuStatInfo2 = TotalCpuStatInfo.get()).getTotal())) {
                return -1;
            }
            long cpuUsedTime2;
            MyCpuStatInfo myCpuStatInfo2;
            if (0 > (cpuUsedTime2 = (myCpuStatInfo2 = MyCpuStatInfo.get()).getCpuTotal())) {
                return -1;
            }

            // With interval 0 the two snapshots can be identical; returning -1 here avoids
            // dividing by zero.
            long totalTimeDiff = total2 - total1;
            if (0 == totalTimeDiff) {
                return -1;
            }
            // Adding 0F forces float division. The total comes from the aggregate line for all
            // cores, so this is the process's share of all CPU time, e.g. process delta 30 over
            // total delta 600 gives 5.0.
            rawUsageRate = (cpuUsedTime2 - cpuUsedTime1) * 100 / (totalTimeDiff + 0F);
        } catch (Exception e) {
            //ignored
        }
        return rawUsageRate;
    }

    /**
     * 获取当前屏幕宽/高
     *
     * @param context
     * @return 屏幕宽/高
     */
    public static ScreenResolution getScreenResolution(Context context) {
        if (context == null) {
            return ScreenResolution.INVALID_SCREEN_RESOLUTION;
        }
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if(wm == null) {
                return ScreenResolution.INVALID_SCREEN_RESOLUTION;
            }
            DisplayMetrics outMetics = new DisplayMetrics();
            // Fills the metrics of the default display; any exception along the way yields the
            // invalid (-1, -1) marker.
            wm.getDefaultDisplay().getMetrics(outMetics);
            return new ScreenResolution(outMetics.widthPixels, outMetics.heightPixels);
        } catch (Exception e) {
            return ScreenResolution.INVALID_SCREEN_RESOLUTION;
        }
    }

    /**
     * 获取温度
     *
     * @param dir 路径
     * @return 返回温度，单位为摄氏度
     */
    private static long getTemperature(String dir) {
        BufferedReader fin = null;
        long result = VALUE_GET_FAILED;
        try {
            // Only the first line is read; it is expected to hold one integer.
            fin = new BufferedReader(new InputStreamReader(new FileInputStream(dir), UTF8_CHARSET));
            String str = fin.readLine();
            result = getTemperatureFromRaw(str);
        } catch (Exception e) {
            GPMLogger.d(e, "getTemperature failed");
        } finally {
            if (null != fin) {
                try {
                    fin.close();
                } catch (IOException e) {
                    //ignored
                }
            }
        }
        return result;
    }

    private static long getTemperatureFromRaw(String raw) {
        long value = -1;
        try {
            // A non-numeric or null line throws here and is logged; otherwise the value is scaled,
            // e.g. "38500" becomes 38.
            value = Long.parseLong(raw);
            value = correctTemperatureFrom0to100(value);
        } catch (Exception e) {
            GPMLogger.i(e, "getTemperatureFromRaw failed");
            value = -1;
        }
        return value;
    }

    /**
     * 获取cpu的使用率
     *
     * @param interval 统计使用率的时间间隔，单位为毫秒，大于等于0
     * @return 返回使用率，单位为百分比，值为负数时表示获取失败
     */
    public static float getTotalCpuUsageRate(long interval) {
        if (0 > interval) {
            return -1;
        }
        float rawUsageRate = -1;
        try {
            long cpuUsedTime1;
            long total1;

            // Busy and total time are taken from the same snapshot so their deltas cover the same
            // span.
            TotalCpuStatInfo totalCpuStatInfo1 = TotalCpuStatInfo.get();
            if (0 > (cpuUsedTime1 = totalCpuStatInfo1.getCpuTotal())) {
                return -1;
            }
            if (0 > (total1 = totalCpuStatInfo1.getTotal())) {
                return -1;
            }


            try {
                Thread.sleep(interval);
            } catch (Exception e) {
                //ignored
            }


            long cpuUsedTime2;
            long total2;
            TotalCpuStatInfo totalCpuStatInfo2 = TotalCpuStatInfo.get();
            if (0 > (cpuUsedTime2 = totalCpuStatInfo2.getCpuTotal())) {
                return -1;
            }
            if (0 > (total2 = totalCpuStatInfo2.getTotal())) {
                return -1;
            }

            long totalTimeDiff = total2 - total1;
            if (0 == totalTimeDiff) {
                return -1;
            }
            // Busy share of all time over the interval, e.g. busy 300 to 450 and total 1000 to
            // 1600 gives 150*100/600 = 25.0.
            rawUsageRate = (cpuUsedTime2 - cpuUsedTime1) * 100 / (totalTimeDiff + 0F);
        } catch (Exception e) {
            //ignored
        }
        return rawUsageRate;
    }

    private static long getTotalExternalStorageInMB(Context context) {
        long totalExternalStorageInMB;
        if (context == null) {
            return -1;
        }
        try {
            // Total size of the partition holding the files directory, in bytes, truncated to MB.
            totalExternalStorageInMB = context.getFilesDir().getTotalSpace() / (1024 * 1024);
        } catch (Exception e) {
            return -1;
        }
        return totalExternalStorageInMB;
    }

    private static long getTotalMemoryInMB(Context context) {
        if (context == null) {
            return -1;
        }
        long totalMemoryInMB;
        // From API 16 ActivityManager reports totalMem; older versions parse /proc/meminfo.
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            totalMemoryInMB = getTotalMemoryInMBJB(context);
        } else {
            totalMemoryInMB = getTotalMemoryInMBBeforeJB();
        }
        return totalMemoryInMB;
    }

    private static long getTotalMemoryInMBBeforeJB() {

        BufferedReader fin = null;
        try {
            fin = new BufferedReader(new InputStreamReader(new FileInputStream(MEM_INFO_ABS_DIR), UTF8_CHARSET));
            //第一行：total ,正则获取数字，单位为KB
            String total = fin.readLine();
            // The first line is expected to be MemTotal, and the first run of digits is its value
            // in kB.
            Matcher matcher = Pattern.compile("(\\d+)").matcher(total);

            if (matcher.find()) {
                // kB to MB, e.g. "MemTotal: 2048000 kB" gives 2000.
                return Long.parseLong(matcher.group(1)) / 1024;
            } else {
                return -1;
            }
        } catch (Exception e) {
            //ignored
        } finally {
            if (null != fin) {
                try {
                    fin.close();
                } catch (IOException e) {
                    //ignored
                }
            }
        }
        return -1;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static long getTotalMemoryInMBJB(Context context) {
        long totalMemoryInMB = VALUE_GET_FAILED;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if(am == null) {
                return -1;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // totalMem is in bytes; a failure leaves -1.
            totalMemoryInMB = memoryInfo.totalMem / (1024 * 1024);
        } catch (Exception e) {
            //ignored
        }
        return totalMemoryInMB;
    }

    /**
     * gpu温度
     *
     * @return 返回温度，单位为摄氏度
     */
    public static long gpuTemperature() {
        // Reads thermal_zone10 on each call and scales it as for the CPU.
        return getTemperature(GPU_TEMPERATURE_ABS_DIR);
    }

    /**
     * 获取gpu的使用率
     *
     * @return 返回使用率，单位为百分比，值为负数时表示获取失败
     */
    public static float gpuUsageRate() {
        // Delegates to the Processor variant chosen once when that class first loads.
        return Processor.MY_PROCESSOR.getGpuUsageRate();
    }

    /**
     * 获取应用cpu的使用率
     *
     * @return 返回使用率，单位为百分比，值为负数时表示获取失败
     */
    public static float myCpuUsageRate() {
        // Blocks the caller for the 300 ms default interval.
        return getMyCpuUsageRate(USAGE_RATE_CAL_INTERVAL_MILLS_DEFAULT);
    }

    /**
     * 获取myself的内存
     *
     * @return 返回内存大小，单位为MB，值为负数时表示获取失败
     */
    public static long myMemoryInMB() {
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            // getPss reports kB, so division gives whole MB.
            return Debug.getPss() / 1024;
        } else {
            try {
                // The method is static, so invoke gets a null target; its boxed Long result is
                // unboxed before dividing, and any reflection failure gives -1.
                Method method = Process.class.getMethod(GET_PSS_METHOD_NAME, int.class);
                return (Long) method.invoke(null, Process.myPid()) / 1024;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /**
     * 获取myself的网络流量
     *
     * @return 返回网络流量
     */
    public static long myTrafficInB() {
        int uid = Process.myUid();
        // Each TrafficStats call returns UNSUPPORTED (-1) when the device does not track per-uid
        // traffic.
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        return rx + tx;
    }

    /**
     * 获取当前屏幕宽/高
     *
     * @return 屏幕宽/高
     */
    public static ScreenResolution screenResolution(Context context) {
        // A failed first lookup returns the non-null invalid marker, which is cached and never
        // retried.
        if (null == sScreenResolution) {
            sScreenResolution = getScreenResolution(context);
        }
        return sScreenResolution;
    }

    /**
     * 获取cpu的使用率
     *
     * @return 返回使用率，单位为百分比，值为负数时表示获取失败
     */
    public static float totalCpuUsageRate() {
        // Blocks the caller for the 300 ms default interval.
        return getTotalCpuUsageRate(USAGE_RATE_CAL_INTERVAL_MILLS_DEFAULT);
    }

    /**
     * 外部存储空间总大小，单位为MB
     */
    public static long totalExternalStorageInMB(Context context) {
        // Computed once from the first context passed; later context arguments are ignored.
        if (NUM_NOT_SET == sTotalExternalStorageInMB) {
            sTotalExternalStorageInMB = getTotalExternalStorageInMB(context);
        }
        return sTotalExternalStorageInMB;
    }

    /**
     * 获取内存，单位为MB
     */
    public static long totalMemoryInMB(Context context) {
        // Computed once; a null context on the first call caches -1 for the rest of the process.
        if (NUM_NOT_SET == sTotalMemoryInMB) {
            sTotalMemoryInMB = getTotalMemoryInMB(context);
        }
        return sTotalMemoryInMB;
    }

    private static class CpuFileFilter implements FileFilter {

        /**
         * Matches names like "cpu0" or "cpu12" but not siblings such as "cpufreq" or "cpuidle".
         */
        private Pattern mCpuFilePattern = Pattern.compile("cpu[0-9]+");

        @Override
        public boolean accept(File pathname) {
            return mCpuFilePattern.matcher(pathname.getName()).matches();
        }
    }
    //endregion

    //region 用于统计cpu的使用率等
    private static class CpuStatInfoHelper {
        /**
         * A single space, so runs of spaces produce empty items, which later parse to -1.
         */
        private static final String CPU_STAT_ITEM_SPLITTER = " ";

        /**
         * 处理非法的值
         *
         * @return 解析出的long值，失败时为-1
         */
        public static long buildCpuStatItem(String itemStr) {
            // Returns -1 for null, empty or non-numeric text instead of throwing.
            long result = -1;
            if (null == itemStr) {
                return result;
            }
            try {
                result = Long.parseLong(itemStr);
            } catch (Exception exp) {
                //ignored
            }
            return result;
        }

        /**
         * Splits a stat line on single spaces, returning defaultItems when the line is null or has
         * fewer than minItemNum parts, so callers can index up to minItemNum-1 without a bounds
         * check.
         */
        public static String[] buildRawCpuStatItems(String stat, int minItemNum, String[] defaultItems) {

            if (null == stat) {
                return defaultItems;
            }
            String[] splitStrs = stat.split(CPU_STAT_ITEM_SPLITTER);
            // The default array holds only nulls, so every field built from it becomes -1.
            if (minItemNum > splitStrs.length) {
                return defaultItems;
            }
            return splitStrs;
        }
    }

    /**
     * Parses the first, aggregate "cpu" line of /proc/stat into cumulative tick counters for all
     * cores; the getters combine them into busy and total time.
     */
    private static class TotalCpuStatInfo {
        private static final int MIN_CPU_STAT_ITEM_NUM = 9;
        /**
         * minItemNum nulls, used as the fallback so every field parses to -1.
         */
        private static final String[] INVALID_RAW_CPU_STAT_ITEMS = new String[MIN_CPU_STAT_ITEM_NUM];

        /**
         * 用户态运行时间
         */
        public final long user;
        /**
         * 低优先级(nice)用户态运行时间
         */
        public final long nice;
        /**
         * 内核态运行时间
         */
        public final long system;
        /**
         * 空闲时间
         */
        public final long idle;
        /**
         * io等待时间
         */
        public final long iowait;
        /**
         * 硬中断时间
         */
        public final long irq;
        /**
         * 软中断时间
         */
        public final long softirq;

        private TotalCpuStatInfo(String stat) {
            String[] rawItems = CpuStatInfoHelper.buildRawCpuStatItems(stat, MIN_CPU_STAT_ITEM_NUM, INVALID_RAW_CPU_STAT_ITEMS);

            // The aggregate line starts "cpu" followed by two spaces, so a single-space split
            // gives "cpu", "", then the counters; user therefore sits at index 2.
            user = CpuStatInfoHelper.buildCpuStatItem(rawItems[2]);
            nice = CpuStatInfoHelper.buildCpuStatItem(rawItems[3]);
            system = CpuStatInfoHelper.buildCpuStatItem(rawItems[4]);
            idle = CpuStatInfoHelper.buildCpuStatItem(rawItems[5]);
            iowait = CpuStatInfoHelper.buildCpuStatItem(rawItems[6]);
            irq = CpuStatInfoHelper.buildCpuStatItem(rawItems[7]);
            softirq = CpuStatInfoHelper.buildCpuStatItem(rawItems[8]);
        }

        /**
         * 读取总cpu运行统计信息
         */
        public static TotalCpuStatInfo get() {
            // Only the first line, the all-core total, is read.
            BufferedReader fin = null;
            TotalCpuStatInfo result;
            try {
                fin = new BufferedReader(new InputStreamReader(new FileInputStream(STAT_ABS_DIR), UTF8_CHARSET));
                String str = fin.readLine();
                result = new TotalCpuStatInfo(str);
            } catch (Exception e) {
                GPMLogger.d("get total cpu stat info failed");
                // A null line gives -1 in every field, so both getTotal and getCpuTotal come out
                // negative and callers treat it as failure.
                result = new TotalCpuStatInfo(null);
            } finally {
                if (null != fin) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        //ignored
                    }
                }
            }
            return result;
        }

        /**
         * 获取CPU非空闲时间
         */
        public long getCpuTotal() {
            // Everything except idle counts as busy.
            return user + nice + system + iowait + irq + softirq;
        }

        /**
         * 获取CPU总的时间
         */
        public long getTotal() {
            return user + nice + system + idle + iowait + irq + softirq;
        }
    }

    /**
     * Parses /proc/self/stat, where fields 14 to 17 (1-based) hold the process's and its
     * waited-for children's user and kernel ticks.
     */
    private static class MyCpuStatInfo {
        private static final int MIN_CPU_STAT_ITEM_NUM = 17;
        private static final String[] INVALID_RAW_CPU_STAT_ITEMS = new String[MIN_CPU_STAT_ITEM_NUM];

        /**
         * 进程在用户态运行的总时间
         */
        public final long utime;
        /**
         * 进程在核心态运行的总时间
         */
        public final long stime;
        /**
         * 进程所有的子进程在用户态运行的总时间
         */
        public final long cutime;
        /**
         * 进程所有的子进程在核心态运行的总时间
         */
        public final long cstime;

        private MyCpuStatInfo(String stat) {
            String[] rawItems = CpuStatInfoHelper.buildRawCpuStatItems(stat, MIN_CPU_STAT_ITEM_NUM, INVALID_RAW_CPU_STAT_ITEMS);

            // The 1-based fields 14 to 17 are indices 13 to 16 after splitting, which is why at
            // least 17 items are needed.
            utime = CpuStatInfoHelper.buildCpuStatItem(rawItems[13]);
            stime = CpuStatInfoHelper.buildCpuStatItem(rawItems[14]);
            cutime = CpuStatInfoHelper.buildCpuStatItem(rawItems[15]);
            cstime = CpuStatInfoHelper.buildCpuStatItem(rawItems[16]);
        }

        /**
         * 读取当前进程的cpu运行统计信息
         */
        public static MyCpuStatInfo get() {
            BufferedReader fin = null;
            MyCpuStatInfo result;
            try {
                fin = new BufferedReader(new InputStreamReader(new FileInputStream(MY_STAT_ABS_DIR), UTF8_CHARSET));
                String str = fin.readLine();
                result = new MyCpuStatInfo(str);
            } catch (Exception e) {
                result = new MyCpuStatInfo(null);
            } finally {
                if (null != fin) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        //ignored
                    }
                }
            }
            return result;
        }


        /**
         * 获取进程及其子进程的cpu总时间
         */
        public long getCpuTotal() {
            // Includes the children's time, which is what getMyCpuUsageRate compares against the
            // system total.
            return utime + stime + cutime + cstime;
        }

        /**
         * @return 当前进程(不含子进程)的cpu总时间
         */
        public long getCurrentThreadCpuTotal() {
            return utime + stime;
        }
    }


    /**
     * Picks the GPU usage source for this device once and keeps it in MY_PROCESSOR; the base class
     * returns -1, and the subclasses each read a vendor kernel file.
     */
    private static class Processor {
        public static final Processor MY_PROCESSOR;

        static {
            // Runs once, when Processor is first used, which is the first gpuUsageRate() call.
            MY_PROCESSOR = findMyProcessor();
        }

        private static Processor findMyProcessor() {
            // The gpubusy file is checked first; the utilization file is tried only when it is
            // absent, and the base class is the fallback.
            Processor processor = QualcommProcessor.buildIfSupported();
            if (null != processor) {
                return processor;
            }

            processor = MTKProcessor.buildIfSupported();
            if (null != processor) {
                return processor;
            }

            return new Processor();
        }

        /**
         * -1 means usage is unavailable; the subclasses also fall back to it when their read
         * fails.
         */
        public float getGpuUsageRate() {
            return -1;
        }

        /**
         * Reads the kgsl gpubusy counters and turns them into a busy percentage.
         */
        private static class QualcommProcessor extends Processor {
            private static final String GPU_BUSY_ABS_DIR = "/sys/class/kgsl/kgsl-3d0/gpubusy";
            private static final String GPU_BUSY_INFO_SPLITTER = "\\s+";

            static Processor buildIfSupported() {
                // Existence is checked only at selection time; a read that fails later falls back
                // to -1 rather than switching source.
                if (new File(GPU_BUSY_ABS_DIR).exists()) {
                    return new QualcommProcessor();
                } else {
                    return null;
                }
            }

            @Override
            public float getGpuUsageRate() {
                BufferedReader fin = null;
                try {
                    fin = new BufferedReader(new InputStreamReader(new FileInputStream(GPU_BUSY_ABS_DIR), UTF8_CHARSET));
                    String str = fin.readLine();
                    if (null != str) {
                        String[] rawItems = str.trim().split(GPU_BUSY_INFO_SPLITTER);
                        // The line holds busy and total counts separated by whitespace, maybe after
                        // leading spaces. A line of "1200 6000" gives 20.0. A zero total, or a line
                        // with fewer than two numbers, falls through to -1.
                        long gpuBusy = Long.parseLong(rawItems[0]);
                        long total = Long.parseLong(rawItems[1]);
                        if(0 != total) {
                            return gpuBusy * 100.0F / total;
                        }
                    }
                } catch (Exception e) {
                    //不打印
                } finally {
                    if (null != fin) {
                        try {
                            fin.close();
                        } catch (IOException e) {
                            //ignored
                        }
                    }
                }
                // Reached on a null line, a zero total or any parse or read error.
                return super.getGpuUsageRate();
            }
        }

        /**
         * Reads a percentage from the first line of /proc/mali/utilization.
         */
        private static class MTKProcessor extends Processor {
            private static final String UTILIZATION_ABS_DIR = "/proc/mali/utilization";

            /**
             * Returns null when the file is absent, so findMyProcessor falls back to the base
             * class.
             */
            static Processor buildIfSupported() {
                if (new File(UTILIZATION_ABS_DIR).exists()) {
                    return new MTKProcessor();
                } else {
                    return null;
                }
            }

            @Override
            public float getGpuUsageRate() {
                BufferedReader fin = null;
                try {
                    fin = new BufferedReader(new InputStreamReader(new FileInputStream(UTILIZATION_ABS_DIR), UTF8_CHARSET));
                    String str = fin.readLine();
                    if (null != str) {
                        // Takes the text between the first "=" and the next "/", e.g. "x=45/100"
                        // gives 45.0; without "=" it starts at 0, and without a later "/"
                        // substring throws, which gives -1.
                        int from = str.indexOf("=") + 1;
                        int to = str.indexOf("/", from);
                        return Float.parseFloat(str.substring(from, to));
                    }
                } catch (Exception e) {
                    //不打印
                } finally {
                    if (null != fin) {
                        try {
                            fin.close();
                        } catch (IOException e) {
                            //ignored
                        }
                    }
                }
                // Reached when the line is null or any read or parse step fails.
                return super.getGpuUsageRate();
            }
        }
    }
    //endregion

}
