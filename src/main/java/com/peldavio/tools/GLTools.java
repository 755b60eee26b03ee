/*
 * Static helpers shared across the SDK: returning to the game's main activity, checking a time
 * window, and reading JSON fields. The JSON readers fall back to defaults instead of throwing.
 * There are also string emptiness checks, native result callbacks and per-channel app id lookup.
 * Meta-data lookups go through MetaDataUtils, which Meta also exposes under GLTools.
 */
package com.peldavio.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GLTools {
    /**
     * Meta declares nothing of its own; the inherited static methods make
     * GLTools.Meta.readFromAppLN the same call as MetaDataUtils.readFromAppLN.
     */
    public static class Meta extends MetaDataUtils {}

    /**
     * The target activity is the class named in the GL_GAME_ACTIVITY_CLASS_NAME meta-data when
     * set, otherwise the package's launch intent. The extras from data are copied over, and the
     * current activity finishes after starting the target. If no launch intent exists, it returns
     * without starting or finishing anything.
     */
    public static void goBackToMainActivity(Activity activity, Intent data) {
        Intent intent = null;
        String strMainActiveClassName = MetaDataUtils.readFromAppLN(activity, "GL_GAME_ACTIVITY_CLASS_NAME", "");
        GLLog.d("custom main activity: " + strMainActiveClassName);
        if (isNonEmpty(strMainActiveClassName)) {
            intent = new Intent();
            intent.setClassName(activity, strMainActiveClassName);
        } else {
            intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            if (intent == null) {
                GLLog.e("getLaunchIntentForPackage return null, please check AndroidManifest.xml!");
                return;
            }
        }

        // setFlags replaces any flags the launch intent already had; RESET_TASK_IF_NEEDED is then
        // added on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (data != null) {
            intent.putExtras(data);
        }

        // 返回到前台
        activity.startActivity(intent);
        // 关闭平台退出
        activity.finish();
    }

    // 计算时间范围；解析失败时视为有效
    public static boolean checkTimeRange(String strStartTime, String strEndTime) {
        try {
            // The strings are parsed in the device's default time zone, and both ends of the range
            // are inclusive. A null argument also throws inside the try, so it counts as valid
            // too.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date startDate = format.parse(strStartTime);
            Date endDate = format.parse(strEndTime);
            Date currentDate = new Date();

            // 判断当前时间是否在起止时间之间
            if (currentDate.compareTo(startDate) >= 0 && currentDate.compareTo(endDate) <= 0) {
                GLLog.d("valid time range");
                return true;
            } else {
                GLLog.d("invalid time range");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Each array element must be an object. Its values are stored as org.json returns them, so
     * nested objects stay JSONObject or JSONArray. Maps are appended one by one, so an error
     * returns the maps parsed so far: "[{\"a\":1},5]" yields a list holding one map.
     */
    public static List<Map<String, Object>> parseJsonArray(String strJsons) {
        List<Map<String, Object>> dataList = new ArrayList<>();
        try {
            // 解析 JSON 数组
            JSONArray jData = new JSONArray(strJsons);
            for (int i = 0; i < jData.length(); i++) {
                JSONObject jObj = jData.getJSONObject(i);
                Map<String, Object> dataMap = new HashMap<>();
                Iterator<String> keys = jObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // 把所有成员变量都保存到字典里
                    dataMap.put(key, jObj.get(key));
                }
                // 保存到list
                dataList.add(dataMap);
            }
        } catch (Exception e) {
            GLLog.e("parse json error with: " + e.getMessage());
        }

        return dataList;
    }

    /**
     * Returns "" for empty input, a missing field or invalid JSON. getString coerces non-string
     * values, so a field holding 5 returns "5".
     */
    public static String getJsonString(String strJson, String strField) {
        if (isEmpty(strJson)) return "";

        try {
            JSONObject jObj = new JSONObject(strJson);
            if (jObj.has(strField)) {
                return jObj.getString(strField);
            }
        } catch (JSONException e) {
            GLLog.e(Objects.requireNonNull(e.getMessage()));
        }

        return "";
    }

    /**
     * A missing field, invalid JSON and a stored false all give false, so callers cannot tell them
     * apart.
     */
    public static boolean getJsonBoolean(String strJson, String strField) {
        if (isEmpty(strJson)) return false;

        try {
            JSONObject jObj = new JSONObject(strJson);
            if (jObj.has(strField)) {
                return jObj.getBoolean(strField);
            }
        } catch (JSONException e) {
            GLLog.e(Objects.requireNonNull(e.getMessage()));
        }

        return false;
    }

    /**
     * -1 is the fallback for empty input, a missing field and invalid JSON, so a stored -1 looks
     * the same. getInt coerces numbers and numeric strings, so 2.7 becomes 2.
     */
    public static int getJsonInt(String strJson, String strField) {
        if (isEmpty(strJson)) return -1;

        try {
            JSONObject jObj = new JSONObject(strJson);
            if (jObj.has(strField)) {
                return jObj.getInt(strField);
            }
        } catch (JSONException e) {
            GLLog.e(Objects.requireNonNull(e.getMessage()));
        }

        return -1;
    }

    /**
     * Unlike the other readers, there is no has() check. A missing field or a non-array value
     * throws JSONException here and ends as null.
     */
    public static JSONArray getArrayFromJson(String strJson, String strField) {
        if (isEmpty(strJson)) return null;

        try {
            JSONObject jObj = new JSONObject(strJson);

            return jObj.getJSONArray(strField);
        } catch (JSONException e) {
            GLLog.e(Objects.requireNonNull(e.getMessage()));
        }

        return null;
    }

    public static boolean isEmpty(String s) {
        return (s == null || s.length() == 0);
    }

    /**
     * Exact complement of isEmpty: true only for a string with at least one character.
     */
    public static boolean isNonEmpty(String strInput) {
        return (strInput != null && !strInput.isEmpty());
    }

    /**
     * Implemented in a native library; calling either method before that library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void OnSendPluginResult(int nCode, String strInfo);

    public static native void OnSharePluginResult(int nCode, String strInfo);

    /**
     * The key has no separator before "AppId", so channel "Foo" reads "PeldaVio.FooAppId".
     */
    public static String getAppIdForChannel(Context context, String strChannel) {
        // Returns "" when the key is not declared.
        return GLTools.Meta.readFromAppLN(context, "PeldaVio." + strChannel + "AppId", "");
    }
}
