/*
 * Stateless static helpers for timing, string formatting and reading the device log; none shares
 * state with another, and the logcat reader starts a child process whose streams it closes before
 * returning.
 */
package com.tencent.gcloud.gpm.utils;

import java.io.InputStreamReader;

public class Utils {
    /**
     * An interrupt is swallowed and the thread's interrupted flag stays cleared, so the method can
     * return early without the caller knowing.
     */
    public static void sleep(long millis){
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    public static String byte2Hex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
            // "ffffffff"; single digits are zero-padded, so {0x0A, -1} gives "0AFF".
            String s = Integer.toHexString(bytes[i] & 0xFF);
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
        }
        return sb.toString().toUpperCase();
    }
    public static boolean isEmpty(String str){
        // Whitespace-only strings count as empty, so "  " returns true.
        return str == null || str.trim().length() <= 0;
    }
    /**
     * Truncates to the first 32 chars or right-pads with '0', so "abc" becomes "abc" followed by
     * 29 zeros; a null argument throws NullPointerException.
     */
    public static String alignString2Len32(String str) {
        if (str.length() > 32) {
            return str.substring(0, 32);
        }
        if (str.length() < 32) {
            StringBuilder strBuilder = new StringBuilder(str);
            while (strBuilder.length() < 32) {
                strBuilder.append('0');
            }
            str = strBuilder.toString();
        }
        return str;
    }


    /**
     * Dumps the logcat buffer (-d exits after dumping) and returns at most the last bufferSize
     * chars. While reading, text is trimmed back once it passes ten times that size, e.g. at 40960
     * chars for 4096. On a failure the text read so far is returned with an "[error:...]" marker
     * appended. A bufferSize of 0 reads in 4096-char chunks and keeps all the text.
     */
    public static String readLogcatContent(int bufferSize){
        String[] commandLineType = (new String[]{"logcat", "-d", "-v", "threadtime"});
        StringBuilder logBuilder = new StringBuilder();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(commandLineType);
            InputStreamReader inputStream = new InputStreamReader(process.getInputStream());
            // The chunk size equals bufferSize, so each read adds at most that many chars.
            char[] buffer = new char[bufferSize > 0 ? bufferSize : 4096];
            int len = inputStream.read(buffer);
            while(len != -1){
                logBuilder.append(buffer, 0, len);
                // Cutting back to the last bufferSize chars keeps memory bounded while the whole
                // log streams through; the check after the loop makes the final cut.
                if(bufferSize > 0 && logBuilder.length() > bufferSize * 10){
                    logBuilder.delete(0, logBuilder.length() - bufferSize);
                }
                len = inputStream.read(buffer);
            }
            if(bufferSize > 0 && logBuilder.length() > bufferSize){
                logBuilder.delete(0, logBuilder.length() - bufferSize);
            }
        }catch (Throwable e){
            GPMLogger.e(e.getMessage());
            logBuilder.append("\n[error:").append(e.toString()).append("]");
        }finally {
            // The child's three streams are closed one at a time, so a failing close does not stop
            // the others.
            if(process != null){
                try {
                    process.getOutputStream().close();
                } catch (Throwable e) {
                    GPMLogger.e(e.getMessage());
                }
                try {
                    process.getInputStream().close();
                } catch (Throwable e) {
                    GPMLogger.e(e.getMessage());
                }
                try {
                    process.getErrorStream().close();
                } catch (Throwable e) {
                    GPMLogger.e(e.getMessage());
                }
            }
        }
        return logBuilder.toString();
    }
}
