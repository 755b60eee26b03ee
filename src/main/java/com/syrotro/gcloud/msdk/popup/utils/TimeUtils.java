/*
 * Keeps a clock estimate based on server time that local clock changes can't shift. One
 * initStart/initEnd pair measures the offset between server time and SystemClock.elapsedRealtime.
 * Until that pair has run, currentTime falls back to System.currentTimeMillis.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import android.os.SystemClock;

public class TimeUtils {
    private static long timeOffset = 0;
    private static          boolean isInitStarted = false;
    private static long    startTime;
    private static long    endTime;
    private static          boolean   enable = false;

    /**
     * 开始获取时间
     */
    public static void initStart(){
        startTime = SystemClock.elapsedRealtime();
        isInitStarted = true;
    }

    /**
     * 结束开始时间的获取
     */
    public static void initEnd(long serverTimeMillis){
        if(isInitStarted){
            endTime = SystemClock.elapsedRealtime();
            // The server time is matched to the midpoint of the round trip: start 1000 and end
            // 1400 give midpoint 1200, and server 50000 gives offset 48800, so a later elapsed
            // time of 2000 reads as 50800.
            timeOffset = serverTimeMillis - ((startTime+endTime)/2);
            enable = true;
        }
        // The start flag is cleared in every case, so each initEnd needs a new initStart; a call
        // without one leaves any earlier offset in use.
        isInitStarted = false;
    }

    /**
     * 获取当前时间
     * 有两种获取选择，一种是根据本地和后台时间偏差+本地系统启动的时间计算(使用时间偏差在时间不对的情况下仍会有问题,如果手机本身的时间是正确的，建议次选择)
     * 另外一种是直接返回本地时间(次选择)
     */
    public static long currentTime(){
        if(enable){
            return timeOffset+SystemClock.elapsedRealtime();
        }else{
            return System.currentTimeMillis();
        }
    }
}
