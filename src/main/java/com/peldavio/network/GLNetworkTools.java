/*
 * Builds the switch-endpoint URL from application meta-data and sends GET requests on a background
 * thread. getSwitcherUrl reads the server base with MetaDataUtils, then appends the package name,
 * platform and query. request is independent of it and can be given that URL. It hands the
 * HttpUtils.Response to the callback on the worker thread, not on the caller's thread.
 */
package com.peldavio.network;

import android.content.Context;
import android.net.Uri;

import com.peldavio.tools.GLLog;
import com.peldavio.tools.GLTools;
import com.peldavio.tools.MetaDataUtils;

public class GLNetworkTools {
    /**
     * Builds "<server>/api/switch/<package>/android?id=<basePlatform>&ts=<millis>". It returns ""
     * when the context is null or the PeldaVio.Server meta-data is missing or empty.
     */
    public static String getSwitcherUrl(Context context, String basePlatform) {
        if (context == null) {
            GLLog.e("context is emtpy");
            return "";
        }

        String server = MetaDataUtils.readFromAppLN(context, "PeldaVio.Server", "");
        if (GLTools.isEmpty(server)) {
            GLLog.e("PeldaVio.Server is empty");
            return "";
        }

        String bundleId = context.getPackageName();
        String platform = "android";
        String deviceId = basePlatform;
        // The timestamp is taken in milliseconds at call time, so two calls give different URLs
        // even for the same id.
        String verifyTime = String.valueOf(System.currentTimeMillis());

        GLLog.d(
            "generate switcher url with bundleId: " +
            bundleId +
            " platform: " +
            platform +
            " id: " +
            deviceId +
            " timestamp: " +
            verifyTime
        );

        StringBuffer sErUrl = new StringBuffer(server);
        sErUrl.append("/api/switch/");
        sErUrl.append(bundleId);
        sErUrl.append("/");
        sErUrl.append(platform);
        sErUrl.append("?");
        if (GLTools.isNonEmpty(deviceId)) {
            sErUrl.append("id=");
            sErUrl.append(deviceId);
        }

        // verifyTime comes from a long and is never empty, so the branch depends only on whether
        // id was appended. With id "abc" the URL ends "?id=abc&ts=123"; with an empty id it still
        // ends in "?", so the else branch gives "?ts=123".
        if (GLTools.isNonEmpty(verifyTime) && !sErUrl.toString().endsWith("?")) {
            sErUrl.append("&ts=");
            sErUrl.append(verifyTime);
        } else {
            sErUrl.append("ts=");
            sErUrl.append(verifyTime);
        }

        return sErUrl.toString();
    }

    /**
     * Starts a new thread for each call, with no pool. timeout is passed to doGet, which uses it
     * for both connect and read in milliseconds. doGet turns IOExceptions into a Response with
     * status -1, so the callback also sees network failures. A null callback just drops the
     * result.
     */
    public static void request(final String url, final int timeout, final INetworkCallback callback) {
        new Thread(new Runnable() {
                @Override
                public void run() {
                    final HttpUtils.Response response = HttpUtils.doGet(Uri.parse(url), timeout);
                    GLLog.d(
                        "OnResponse with url: " + url + " status: " + response.status + " content: \n" + response.content
                    );

                    if (callback != null) callback.onResopnse(response);
                }
            })
            .start();
    }
}
