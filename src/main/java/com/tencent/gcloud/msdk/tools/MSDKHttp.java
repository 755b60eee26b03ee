/*
 * Performs blocking HTTP GET and POST requests through HttpURLConnection and packs each outcome
 * into a ResponseResult holding a library code, an HTTP status and body bytes. HttpGet and
 * HttpPost check the URL and get a connection from GetHttpUrlConnection, which configures it from
 * two JSON strings: one for connection options and one for headers. Both read the body only on
 * status 200 and return every result through MakeResponseResult. IpV6Connect works separately: it
 * probes a fixed path on an IPv6 literal address while sending the real domain as the Host header.
 */
package com.tencent.gcloud.msdk.tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class MSDKHttp {

    private static final String MSDK_HTTP_TIMEOUT_KEY = "left_timeout";
    private static final int HTTP_ERROR_CODE_EXCEPTION = -2;
    private static final int HTTP_ERROR_CODE_PARAMS = -1;
    /**
     * Size of each chunk read from the response stream; bodies of any length still accumulate
     * fully in the ByteArrayOutputStream.
     */
    private static final int HTTP_READ_BUFFER_DEFAULT = 3 * 1024; //3k

    private static final String HTTP_KEY_USE_CACHE = "useCache";
    /**
     * Same key string as MSDK_HTTP_TIMEOUT_KEY; its whole-second value sets both the connect and
     * the read timeout.
     */
    private static final String HTTP_KEY_READ_TIMEOUT = "left_timeout";
    private static final String HTTP_METHOD_GET = "GET";
    private static final String HTTP_METHOD_POST = "POST";

    /**
     * libCode is 0 when the exchange completed, -1 for an empty URL and -2 when an exception was
     * caught; in the two failure cases httpCode repeats the same negative code.
     */
    public static class ResponseResult
    {
        public int libCode;
        public int httpCode;
        public byte[] data;

        public ResponseResult(int libCode, int httpCode, byte[] data)
        {
            this.libCode = libCode;
            this.httpCode = httpCode;
            this.data = data;
        }
    }

    public static ResponseResult HttpGet(String szUrl, String szHeadInfo, String szConnectInfo)
    {
        InputStream inputStream = null;

        if (szUrl == null || szUrl.isEmpty())
        {
            MSDKLog.e("[MSDK HTTP] invalid parameter, url is empty");
            return MakeResponseResult(HTTP_ERROR_CODE_PARAMS, HTTP_ERROR_CODE_PARAMS, null);
        }

        try
        {
            HttpURLConnection urlConnection = GetHttpUrlConnection(szUrl, HTTP_METHOD_GET, szHeadInfo, szConnectInfo);

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            byte[] resutData = null;
            // Only a 200 body is read; any other status, say 404, gives libCode 0, httpCode 404
            // and data null.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[HTTP_READ_BUFFER_DEFAULT];

                int len = 0;
                while ((len = inputStream.read(buffer, 0, buffer.length)) != -1)
                {
                    outputStream.write(buffer, 0, len);
                }
                resutData = outputStream.toByteArray();
            }
            return MakeResponseResult(0, responseCode, resutData);

        } catch (Exception e) {
            MSDKLog.e(e.getMessage());
            // Both codes are -2 so callers can tell a failed exchange from a real HTTP status, and
            // data carries the exception message as bytes ("null" when it has none).
            return MakeResponseResult(HTTP_ERROR_CODE_EXCEPTION, HTTP_ERROR_CODE_EXCEPTION, String.valueOf(e.getMessage()).getBytes());
        }
        finally {
            // Closes the response stream, which is opened only on status 200, whether the method
            // left through the return or through the catch.
            try
            {
                if(inputStream != null)
                    inputStream.close();
            }
            catch (IOException e)
            {
                MSDKLog.e(e.getMessage());
            }
        }
    }

    /**
     * Follows the same flow as HttpGet, except that the body is written after connect() and before
     * the status is read.
     */
    public static ResponseResult HttpPost(String szUrl, byte[] vecPostBody, String szHeadInfo, String szConnectInfo)
    {
        // vecPostBody is dereferenced here before any check, so callers must pass a non-null
        // array.
        MSDKLog.d("HttpNetwork, http post with url:" + szUrl + ", post body length: "+vecPostBody.length);
        InputStream inputStream = null;

        if (szUrl == null || szUrl.isEmpty())
        {
            MSDKLog.e("[MSDK HTTP] invalid parameter, url is empty");
            return MakeResponseResult(HTTP_ERROR_CODE_PARAMS, HTTP_ERROR_CODE_PARAMS, null);
        }

        try
        {
            HttpURLConnection urlConnection = GetHttpUrlConnection(szUrl, HTTP_METHOD_POST, szHeadInfo, szConnectInfo);

            urlConnection.connect();
            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            out.write(vecPostBody);


            // Reading the response code is what sends the request and waits for the server's
            // status line.
            int responseCode = urlConnection.getResponseCode();
            byte[] resutData = null;
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[HTTP_READ_BUFFER_DEFAULT];

                int len = 0;
                while ((len = inputStream.read(buffer, 0, buffer.length)) != -1)
                {
                    outputStream.write(buffer, 0, len);
                }
                resutData = outputStream.toByteArray();
            }

            return MakeResponseResult(0, responseCode, resutData);

        } catch (Exception e)
        {
            MSDKLog.e(e.getMessage());
            return MakeResponseResult(HTTP_ERROR_CODE_EXCEPTION, HTTP_ERROR_CODE_EXCEPTION, String.valueOf(e.getMessage()).getBytes());
        }
        finally {
            try
            {
                if(inputStream != null)
                    inputStream.close();
            }
            catch (IOException e)
            {
                MSDKLog.e(e.getMessage());
            }
        }

    }

    /**
     * Returns true only for status 200; network or TLS failures propagate as exceptions instead of
     * returning false. Only a 2-second connect timeout is set.
     */
    public static boolean IpV6Connect(String domainName, String ipv6Value) throws Exception{
        MSDKLog.d("android http check ipv6 connection domain: "+ domainName +", ipv6: "+ipv6Value);
        String ipv6Route = "https://["+ipv6Value+"]/common/pingv6";
        URL url = new URL(ipv6Route);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestProperty("HOST", domainName);
        // The URL host is the bracketed IPv6 literal, so the certificate is checked against
        // domainName using the platform's default verifier.
        connection.setHostnameVerifier(new HostnameVerifier() { 
            public boolean verify(String hostname, SSLSession session) { 
                MSDKLog.d("HttpsURLConnection.getDefaultHostnameVerifier");
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier(); 
                return hv.verify(domainName, session); 
            } 
        }); 
        connection.setConnectTimeout(2 * 1000);
        connection.setRequestMethod("GET");
        connection.connect();
        int responseCode = connection.getResponseCode();
        return (responseCode == HttpURLConnection.HTTP_OK);
    }

    /**
     * Returns null only for an empty URL or method; both public callers have already rejected an
     * empty URL.
     */
    private static HttpURLConnection GetHttpUrlConnection(String szUrl, String szMethod, String szHeadInfo, String szConnectInfo) throws Exception
    {
        if (szUrl == null || szUrl.isEmpty() || szMethod == null || szMethod.isEmpty())
        {
            return null;
        }

        URL url = new URL(szUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        JSONObject js_cnInfo = new JSONObject();
        JSONObject js_headInfo =  new JSONObject();

        // Unparsable JSON is logged and leaves the empty object in place, so every option falls
        // back to its default.
        if (szConnectInfo != null && !szConnectInfo.isEmpty())
        {
            try
            {
                js_cnInfo = new JSONObject(szConnectInfo);
            }
            catch (Exception e)
            {
                MSDKLog.e("Http request connect info invalid:" + e.getMessage());
            }
        }

        if (szHeadInfo != null && !szHeadInfo.isEmpty())
        {
            try
            {
                js_headInfo = new JSONObject(szHeadInfo);
            }
            catch (Exception e)
            {
                MSDKLog.e("Http request header info invalid:" + e.getMessage());
            }
        }

        // For example, {"left_timeout":5} gives 5000 ms for both connect and read; a missing key
        // or unparsed JSON gives 15000 ms.
        urlConnection.setConnectTimeout(js_cnInfo.optInt(HTTP_KEY_READ_TIMEOUT, 15) * 1000);
        urlConnection.setReadTimeout(js_cnInfo.optInt(HTTP_KEY_READ_TIMEOUT, 15) * 1000);


        // Caching is off unless the connection JSON sets useCache to true.
        urlConnection.setDefaultUseCaches(js_cnInfo.optBoolean(HTTP_KEY_USE_CACHE, false));
        urlConnection.setUseCaches(js_cnInfo.optBoolean(HTTP_KEY_USE_CACHE, false));

        urlConnection.setRequestMethod(szMethod);
        // POST must enable output, or the later getOutputStream call in HttpPost would fail; both
        // branches set text/plain.
        switch (szMethod)
        {
            case HTTP_METHOD_POST:
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "text/plain");
                break;

            default:
                urlConnection.setRequestProperty("Content-Type", "text/plain");
        }

        // Headers are applied after Content-Type, so a "Content-Type" key in the header JSON
        // replaces text/plain; each value is taken with optString.
        Iterator keysIterator = js_headInfo.keys();

        while(keysIterator.hasNext())
        {
            String key = (String)keysIterator.next();
            urlConnection.setRequestProperty(key, js_headInfo.optString(key));
        }

        return urlConnection;
    }

    /**
     * Zero-length data is turned into null, so a 200 response with an empty body gives data null,
     * the same as a non-200 response.
     */
    public static ResponseResult MakeResponseResult(int libCode, int httpCode, byte[] data)
    {
        MSDKLog.d("[MSDK HTTP] android native response code: "+httpCode);
        if (data == null || data.length == 0)
        {
            MSDKLog.d("[MSDK HTTP] android native response data is null");
            return new ResponseResult(libCode, httpCode, null);
        }
        else
        {
            return new ResponseResult(libCode, httpCode, data);
        }
    }


}
