/*
 * Blocking HTTP helpers built on URLConnection. doGet and doPost return the response code and body
 * as a Response. downloadFile streams a URL into a temporary file in the target directory, then
 * renames it into place. An IOException in doGet or doPost becomes a Response with status
 * HTTP_STATE_CODE_IO_ERROR and the exception text as content, so callers check status instead of
 * catching. Every method blocks the calling thread; GLNetworkTools.request is what moves doGet off
 * it.
 */
package com.peldavio.network;

import android.net.Uri;
import android.text.TextUtils;

import com.peldavio.tools.GLLog;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtils {
    public static final int HTTP_STATE_CODE_SUCC = 0;
    /**
     * This status is used when an IOException is caught; it is negative so it cannot clash with a
     * real HTTP code.
     */
    public static final int HTTP_STATE_CODE_IO_ERROR = -1;

    /**
     * status holds either the code from getResponseCode or HTTP_STATE_CODE_IO_ERROR. content holds
     * either the body or the exception text.
     */
    public static class Response {
        public static final int HTTP_OK = 200;
        public int status = 0;
        public String content = "";

        public Response(int nStatus, String strContent) {
            this.status = nStatus;
            this.content = strContent;
        }
    }

    /**
     * Closes the arguments in order and skips nulls. If one close throws, the exception propagates
     * and the remaining arguments are left open.
     */
    public static void closeIO(Closeable... obs) throws IOException {
        if (obs != null) {
            for (Closeable ob : obs) {
                if (ob != null) {
                    ob.close();
                }
            }
        }
    }

    public static Response doGet(Uri sUrl, int nTimeout) {
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        // HttpURLConnection.getInputStream throws IOException for status 400 and above, so those
        // replies come back as status -1 with the exception text, not the server's code or body.
        try {
            URL url = new URL(sUrl.toString());
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setConnectTimeout(nTimeout);
            httpURLConnection.setReadTimeout(nTimeout);

            // 接收数据
            inputStream = httpURLConnection.getInputStream();

            byte[] buffer = new byte[4096];
            byteArrayOutputStream = new ByteArrayOutputStream();
            int n = 0;
            // Reads in 4096-byte chunks until read returns -1 at end of stream.
            while ((n = inputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, n);
            }
            byteArrayOutputStream.flush();

            // ByteArrayOutputStream.toString decodes with the platform default charset.
            return new Response(httpURLConnection.getResponseCode(), byteArrayOutputStream.toString());
        } catch (IOException ex) {
            GLLog.e("doGet failed: " + ex.toString());

            return new Response(HTTP_STATE_CODE_IO_ERROR, ex.toString());
        } finally {
            try {
                closeIO(inputStream, byteArrayOutputStream);
            } catch (IOException ex) {
                GLLog.e("doGet, closeIO failed: " + ex.toString());
            }
        }
    }

    public static Response doPost(Uri sUrl, String sRequestData, int nTimeout) {
        HttpURLConnection httpURLConnection = null;
        BufferedWriter bw = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            URL url = new URL(sUrl.toString());
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(nTimeout);
            httpURLConnection.setReadTimeout(nTimeout);

            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            // The method, timeouts and headers are all set before connect, since they cannot be
            // changed once the connection is open.
            httpURLConnection.connect();

            // 写数据
            bw = new BufferedWriter(new OutputStreamWriter(httpURLConnection.getOutputStream(), "UTF-8"));
            bw.write(sRequestData);
            try {
                // Closing the writer flushes the body and closes the output stream before the
                // response is read. bw is closed again in finally, which has no effect on an
                // already closed BufferedWriter.
                closeIO(bw);
            } catch (IOException ex) {
                GLLog.e("doPost, close writer failed: " + ex.toString());
            }

            // 接收数据
            inputStream = httpURLConnection.getInputStream();
            byte[] buffer = new byte[4096];
            byteArrayOutputStream = new ByteArrayOutputStream();
            int n = 0;
            while ((n = inputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, n);
            }
            byteArrayOutputStream.flush();

            return new Response(httpURLConnection.getResponseCode(), byteArrayOutputStream.toString());
        } catch (IOException ex) {
            GLLog.e("doPost failed: " + ex.toString());

            return new Response(HTTP_STATE_CODE_IO_ERROR, ex.toString());
        } finally {
            try {
                closeIO(inputStream, byteArrayOutputStream, bw);
            } catch (IOException ex) {
                GLLog.e("doPost, closeIO failed: " + ex.toString());
            }
        }
    }

    /**
     * strOutDir is used as a full file path here: "/data/x/app.apk" becomes directory "/data/x"
     * and name "app.apk".
     */
    public static boolean downloadFile(Uri sUrl, String strOutDir) {
        return downloadFile(sUrl, new File(strOutDir));
    }

    public static boolean downloadFile(Uri sUrl, File file) {
        // A bare name with no parent gives a null directory, which the empty check below rejects
        // with false.
        return downloadFile(sUrl, file.getParent(), file.getName());
    }

    public static boolean downloadFile(Uri sUrl, String strOutDir, String strOutFileName) {
        if (sUrl == null) {
            GLLog.e("downloadFile failed: uri is null!");
            return false;
        }

        if (TextUtils.isEmpty(strOutDir)) {
            GLLog.e("downloadFile failed: outDir is empty!");
            return false;
        }

        if (TextUtils.isEmpty(strOutFileName)) {
            GLLog.e("downloadFile failed: fileName is empty!");
            return false;
        }

        File outDir = new File(strOutDir);
        // An existing directory is accepted as is; otherwise mkdirs also creates any missing
        // parents.
        if (!outDir.exists() && !outDir.mkdirs()) {
            GLLog.e("downloadFile failed: can not mkdirs dir");
            return false;
        }

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        File fTmp = null;

        try {
            URL url = new URL(sUrl.toString());
            URLConnection urlConnection = url.openConnection();
            // The download uses fixed 10-second timeouts rather than a caller-supplied value.
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setReadTimeout(10 * 1000);
            inputStream = urlConnection.getInputStream();

            // 临时文件
            fTmp = new File(strOutDir, System.currentTimeMillis() + strOutFileName);
            // The temporary name prefixes the current millis to the final name, for example
            // "123app.apk". It sits in the same directory, so the later renameTo stays inside one
            // directory.
            if (fTmp.exists()) {
                fTmp.delete();
            }

            // 先写入临时文件下载
            if (fTmp.createNewFile()) {
                fileOutputStream = new FileOutputStream(fTmp);
                byte[] buffer = new byte[4096];
                int n = 0;
                while ((n = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, n);
                }

                fileOutputStream.flush();
            } else {
                GLLog.e("downloadFile failed: can not create tmpFile");
                return false;
            }
        } catch (IOException ex) {
            GLLog.e("downloadFile failed: " + ex.toString());
            // Removes a partly written temporary file so a failed download leaves nothing behind.
            if (fTmp != null && fTmp.exists()) {
                fTmp.delete();
            }
            return false;
        } finally {
            try {
                closeIO(inputStream, fileOutputStream);
            } catch (IOException ex) {
                GLLog.e("closeIO failed: " + ex.toString());
            }
        }

        // 移动到目标目录
        if (fTmp.exists()) {
            // The final file appears only after a complete download. If the rename fails, the
            // temporary copy is deleted and the call reports false.
            if (!fTmp.renameTo(new File(strOutDir, strOutFileName))) {
                GLLog.e("downloadFile failed: can not move tmpFile");
                fTmp.delete();
                return false;
            }
        } else {
            return false;
        }

        return true;
    }
}
