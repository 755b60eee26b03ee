/*
 * Connects the app to an outside download channel's content provider, which it uses to ask whether
 * pre-download is supported, to find an already downloaded file by MD5, and to ask for files to be
 * deleted. Each provider-facing method first checks that its URI is set and that the device runs
 * Android N or later. It then gets a new unstable client from createClient, runs one query or
 * delete, and closes the cursor and client in finally. Instances hold only final URIs, usually
 * built by create from a DownloaderProvider config, and the download, foreground and network
 * callbacks do nothing.
 */
package com.belmeno.mgpa.gradish;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.util.List;

public class CommonFileMover implements FileMover {
    public static final String TAG = GradishConstant.TAG_PREFIX + "-CommonFileMover";

    public final String channel;
    public final String providerUri;
    public final String queryUri;
    public final String preDownloadUri;
    public final String deleteUri;

    public CommonFileMover(
            String channel,
            String providerUri,
            String queryUri,
            String preDownloadUri,
            String deleteUri) {
        this.channel = channel;
        this.providerUri = providerUri;
        this.queryUri = queryUri;
        this.preDownloadUri = preDownloadUri;
        this.deleteUri = deleteUri;
    }

    @Override
    public String getChannel() {
        return channel;
    }

    @Override
    public boolean isSupportPreDownload() {
        // Stays false when queryUri is empty, when the API level is below N, when no client or row
        // comes back, or when the query throws.
        boolean res = false;
        if (StringUtil.isEmpty(queryUri)) {
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Cursor cursor = null;
            ContentProviderClient unstableClient = null;
            try {
                unstableClient = createClient();
                if (unstableClient == null) {
                    LogUtil.d(TAG, "[isSupportPreDownload]: unstableClient get null. in channel: " + channel);
                } else {
                    // Only the first column of the first row counts, and only the value 1 means
                    // supported, so a row holding 0 or 2 gives false.
                    cursor = unstableClient.query(Uri.parse(queryUri), null, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int supported = cursor.getInt(0);
                        res = supported == 1;
                        LogUtil.d(TAG, "[isSupportPreDownload]: in channel: " + channel + " res: " + res);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloserUtil.close(cursor);
                CloserUtil.close(unstableClient);
            }
        }

        return res;
    }

    @Override
    public String getPreDownloadFilePath(final String md5, String fileName) {
        // Every failure or no-match path returns this "none" sentinel rather than null, so callers
        // must compare against it.
        final String defaultReturnPath = "none";
        LogUtil.d(TAG, "[getPreDownloadFilePath]: fileName: " + fileName + " channel: " + channel);
        if (StringUtil.isEmpty(preDownloadUri)) {
            return defaultReturnPath;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return defaultReturnPath;
        }
        Cursor cursor = null;
        ContentProviderClient unstableClient = null;
        try {
            unstableClient = createClient();
            if (unstableClient == null) {
                return defaultReturnPath;
            }

            Uri uri = Uri.parse(preDownloadUri).buildUpon()
                    .appendQueryParameter("md5", md5)
                    .build();
            cursor = unstableClient.query(uri, null, null, null, null);
            if (cursor != null) {

                int md5Index = cursor.getColumnIndex("md5");
                int filePathIndex = cursor.getColumnIndex("fileUri");
                int stateIndex = cursor.getColumnIndex("state");
                // If the provider leaves out any of the three expected columns, the lookup gives
                // up rather than reading wrong indexes.
                if (md5Index < 0 || filePathIndex < 0 || stateIndex < 0) {
                    return defaultReturnPath;
                }

                // A new cursor sits before the first row, so moveToNext visits every row,
                // including the first.
                while (cursor.moveToNext()) {
                    String readMd5 = cursor.getString(md5Index);
                    String retFilePath = cursor.getString(filePathIndex);
                    int state = cursor.getInt(stateIndex);
                    LogUtil.d(TAG, "[getPreDownloadFilePath]: " +
                            " in channel: " + channel +
                            " fileName: " + fileName +
                            " fileUri: " + retFilePath +
                            " state: " + state);

                    // Matching ignores case, and the first matching row with state 2 and a
                    // non-empty fileUri wins. Rows in any other state are logged and skipped, so
                    // the loop goes on to later rows.
                    if (md5.equalsIgnoreCase(readMd5)) {
                        if (state == 2 && !TextUtils.isEmpty(retFilePath)) return retFilePath;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloserUtil.close(cursor);
            CloserUtil.close(unstableClient);
        }

        return defaultReturnPath;
    }

    @Override
    public void onDownloadStatus(String md5, boolean success, String filePath) {

    }

    @Override
    public void onForegroundChanged(boolean foreground) {

    }

    @Override
    public void onNetworkChanged(boolean network) {

    }

    @Override
    public boolean deleteFiles(List fileNames) {
        if (StringUtil.isEmpty(deleteUri)) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        ContentProviderClient unstableClient = null;

        try {
            unstableClient = createClient();
            if (null == unstableClient) {
                return false;
            }

            Uri.Builder uriBuilder = Uri.parse(deleteUri).buildUpon();
            // The raw list is cast unchecked, so a non-String element throws ClassCastException,
            // which is caught and gives false. Each name becomes a repeated "file" parameter, for
            // example ?file=a&file=b.
            for (String fileName : (List<String>) fileNames) {
                uriBuilder.appendQueryParameter("file", fileName);
            }
            unstableClient.delete(uriBuilder.build(), null, null);
            // True only means the delete call returned without throwing; the row count it returns
            // is ignored.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloserUtil.close(unstableClient);
        }

        return false;
    }

    /**
     * Returns null when providerUri is empty or the API level is below N, and every caller treats
     * null as failure. A non-null client belongs to the caller, which must close it.
     */
    private ContentProviderClient createClient() {
        ContentProviderClient unstableClient = null;
        if (!StringUtil.isEmpty(providerUri)) {
            Uri uri = Uri.parse(providerUri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                unstableClient = AppUtil.getAppContext().getContentResolver()
                        .acquireUnstableContentProviderClient(uri);
            }
        }
        return unstableClient;
    }

    /**
     * Copies the five config fields into a new mover, in the constructor's parameter order.
     */
    public static CommonFileMover create(PreDownloadConfig.DownloaderProvider downloaderProvider) {
        return new CommonFileMover(downloaderProvider.channel,
                downloaderProvider.providerUri,
                downloaderProvider.queryUri,
                downloaderProvider.preDownloadUri,
                downloaderProvider.deleteUri);
    }
}
