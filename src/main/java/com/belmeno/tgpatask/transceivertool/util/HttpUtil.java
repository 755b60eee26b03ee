/*
 * A small HTTP client built on HttpURLConnection, with one connect timeout and one read timeout
 * per instance. Each request method opens a fresh connection and applies both timeout fields. It
 * then writes a request body if there is one and reads the reply through readStream into a single
 * string. Exceptions are caught inside each method and either logged or printed, so callers get
 * null, -1 or 0 instead of an exception. Any setter call before a request affects that request and
 * all later ones.
 */
package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpUtil {
    public HttpUtil() {
        // Both timeouts start at 3000 ms, which HttpURLConnection reads as milliseconds.
        mReadTimeout = mConnectTimeout = 3000; // 3s
    }

    /**
     * Reads line by line and appends without separators, so a body "a\nb" comes back as "ab".
     * InputStreamReader here uses the platform default charset. The stream is closed here, so the
     * caller's close in its finally block is a second close.
     */
    private String readStream(InputStream in) throws IOException {
        StringBuilder responseStrBuilder = new StringBuilder();

        BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
        String inputStr;
        while ((inputStr = streamReader.readLine()) != null)
            responseStrBuilder.append(inputStr);
        in.close();

        return responseStrBuilder.toString();
    }

    /**
     * Returns the reply body, or null if any step throws. For 4xx/5xx replies HttpURLConnection
     * throws from getInputStream, so those also yield null.
     */
    public String delete(String url) {
        URL requestUrl = null;
        HttpURLConnection conn = null;
        String response = null;
        BufferedInputStream in = null;

        try {
            requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            conn.setRequestMethod("DELETE");
            in = new BufferedInputStream(conn.getInputStream());
            response = readStream(in);
        } catch (Exception err) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[HttpUtil.delete]\n" + err.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception err) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "[HttpUtil.delete]\n" + err.toString());
                }
            }
        }

        return response;
    }

    /**
     * No method is set, so HttpURLConnection's default GET is used. Failures go to printStackTrace
     * rather than LogUtil, and the result is null.
     */
    public String get(String url) {
        URL requestUrl = null;
        HttpURLConnection conn = null;
        String response = null;
        BufferedInputStream in = null;

        try {
            requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            in = new BufferedInputStream(conn.getInputStream());
            response = readStream(in);
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }

        return response;
    }

    /**
     * Sends params as the raw request body under a JSON content type. A null params throws inside
     * the try, so the method returns null.
     */
    public String post(String url, String params) {
        URL requestUrl = null;
        HttpURLConnection conn = null;
        String response = null;
        BufferedInputStream in = null;
        OutputStream os = null;

        try {
            requestUrl = new URL(url);
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("url=%s", url));
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("accept", "application/json");
            // Output must be enabled before getOutputStream is called, or the connection rejects
            // the body write.
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // Writing the body before asking for the input stream is the required order; once the
            // response is read, no more output can be sent.
            os = conn.getOutputStream();
            os.write(params.getBytes());
            os.flush();

            in = new BufferedInputStream(conn.getInputStream());
            response = readStream(in);
        } catch (Exception err) {
            err.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, err.toString());
        } finally {
            try {
                if (in != null)
                    in.close();
                if (os != null)
                    os.close();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        return response;
    }

    /**
     * Same flow as post, but labelled as a form body. params is written as given, so it must
     * already be encoded, e.g. "a=1&b=2".
     */
    public String postForm(String url, String params) {
        URL requestUrl = null;
        HttpURLConnection conn = null;
        String response = null;
        BufferedInputStream in = null;
        OutputStream os = null;

        try {
            requestUrl = new URL(url);
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("url=%s", url));
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            os = conn.getOutputStream();
            os.write(params.getBytes());
            os.flush();

            in = new BufferedInputStream(conn.getInputStream());
            response = readStream(in);
        } catch (Exception err) {
            err.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, err.toString());
        } finally {
            try {
                if (in != null)
                    in.close();
                if (os != null)
                    os.close();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        return response;
    }

    /**
     * Returns a map with keys httpCode and respData. It starts as "-1" and "" and is updated only
     * as far as the request gets. A successful call gives e.g. {httpCode="200", respData=body}.
     */
    public HashMap<String, String> postWithCode(String url, String postData) {
        URL requestUrl = null;
        HttpURLConnection conn = null;
        HashMap<String, String> response = new HashMap<String, String>();

        response.put("httpCode", "-1");
        response.put("respData", "");

        String respData = null;
        BufferedInputStream in = null;
        OutputStream os = null;
        try {
            requestUrl = new URL(url);
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("url=%s", url));
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            os = conn.getOutputStream();
            os.write(postData.getBytes());
            os.flush();

            in = new BufferedInputStream(conn.getInputStream());
            // The status is read only after getInputStream succeeds. A reply such as 500 makes
            // getInputStream throw, so httpCode stays "-1".
            response.put("httpCode", String.valueOf(conn.getResponseCode()));
            respData = readStream(in);
        } catch (Exception err) {
            err.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, err.toString());
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception err) {
            }
            try {
                if (os != null)
                    os.close();
            } catch (Exception err) {
            }
        }

        // Runs even after an exception. respData is then still null, so the "" default set above
        // is replaced by null.
        response.put("respData", respData);
        return response;
    }

    /**
     * Streams the file at filePath as the raw PUT body, with sign passed unchanged as the
     * Authorization header. Returns the HTTP status, or 0 if anything throws before the status is
     * read, e.g. a missing file.
     */
    public int putFile(String url, String sign, String filePath) {
        URL requestUrl = null;
        HttpURLConnection conn = null;
        int res = 0;

        DataOutputStream out = null;
        DataInputStream in = null;
        int bytes = 0;
        byte[] buffer;

        try {
            requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Authorization", sign);

            out = new DataOutputStream(conn.getOutputStream());
            File file = new File(filePath);
            in = new DataInputStream(new FileInputStream(file));
            // Copies in 1024-byte chunks and writes only the count read each time, so the last
            // partial chunk adds no padding.
            buffer = new byte[1024];
            while ((bytes = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytes);
            }

            in.close();
            out.flush();

            // getResponseCode does not throw for error statuses, so a 403 reply is returned as 403
            // rather than 0.
            res = conn.getResponseCode();
            LogUtil.i(ConfigConsts.LOG_TAG, "cos code:" + res);
        } catch (Exception err) {
            LogUtil.e(ConfigConsts.LOG_TAG, "ERROR:" + err.toString());
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Unlike the other request methods, this one disconnects the connection once the
            // streams are closed.
            if (conn != null)
                conn.disconnect();
        }
        return res;
    }

    /**
     * Value in milliseconds; 0 means no timeout. A negative value makes setConnectTimeout throw in
     * the next request, which is caught, so that request returns its failure value.
     */
    public void setmConnectTimeout(int mConnectTimeout) {
        this.mConnectTimeout = mConnectTimeout;
    }

    /**
     * Same units and rules as the connect timeout, applied to each wait for reply data.
     */
    public void setmReadTimeout(int mReadTimeout) {
        this.mReadTimeout = mReadTimeout;
    }

    /**
     * Package-private and not final, so code in the same package can also change them between
     * requests.
     */
    int mConnectTimeout;
    int mReadTimeout;
}
