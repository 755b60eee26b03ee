/*
 * Turns local file paths into strings the Douyin open SDK can read. It prefers FileProvider
 * content URIs, granting read access to both Douyin packages, and otherwise falls back to the
 * plain path. getContentUris applies getFileUri to each path and drops files that do not exist.
 */
package com.peldavio.douyin.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.bytedance.sdk.open.douyin.api.a_2;
import com.peldavio.core.GLPlatform;
import com.peldavio.tools.GLLog;

import java.io.File;
import java.util.ArrayList;

public class DouyinFileProvider extends FileProvider {

    private static final String DOUYIN_PACKAGE_NAME = "com.ss.android.ugc.aweme";
    private static final String DOUYIN_LITE_PACKAGE_NAME = "com.ss.android.ugc.aweme.lite";

    public static ArrayList<String> getContentUris(a_2 api,
            String[] paths) {
        // Gives one entry per existing file, in the same order. A missing file is left out.
        ArrayList<String> urilist = new ArrayList<String>();
        String uri;
        for (String filePath : paths) {
            uri = getFileUri(api, filePath);
            // getFileUri returns "" only for a missing file, so this test is what filters missing
            // files out.
            if (!uri.isEmpty()) {
                urilist.add(uri);
            }
        }

        return urilist;
    }

    // get content URI for the file
    public static String getFileUri(a_2 api, String localPath) {
        File tmpFile = new File(localPath);
        // A missing file yields "", which callers must treat as "no file" rather than as a path.
        if (tmpFile.exists() == false) {
            GLLog.e("file is null or not exist: " + localPath);
            return "";
        }

        // A content URI is built only when api.a() is true and the device runs Android 7.0 (API
        // 24) or later; otherwise the given path is returned unchanged.
        if (api.a() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // For package "com.example.game" the authority is
                // "com.example.game.douyin.fileprovider". It must match a provider declared for
                // the app, or getUriForFile throws and the code falls back to the path.
                String authority = GLPlatform.getActivity().getPackageName() + ".douyin.fileprovider";

                Uri uri = FileProvider.getUriForFile(GLPlatform.getActivity(), authority, tmpFile);
                // 授权给开放SDK上所有提供FileProvider的包名
                GLPlatform.getActivity().grantUriPermission(DOUYIN_PACKAGE_NAME, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                GLPlatform.getActivity().grantUriPermission(DOUYIN_LITE_PACKAGE_NAME, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                GLLog.d("using content uri: " + uri.toString());
                return uri.toString();
            } catch (Exception e) {
                // Any failure in this block, including a null activity from GLPlatform, is logged
                // and falls through to returning the path.
                GLLog.e(e.getMessage());
            }
        }

        GLLog.d("convert content uri failed, using file path: " + localPath);
        return localPath;
    }
}
