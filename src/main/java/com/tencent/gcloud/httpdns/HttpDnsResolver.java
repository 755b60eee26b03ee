/*
 * Resolves a domain over HTTP against the first entry of the URL configs, making up to
 * maxRetryCount requests within one shared time budget of timeoutMillis. Each attempt opens a
 * connection, through a network picked by NetworkSelector when a network type is given, then reads
 * one response line, decodes it with the config's key and converts it through AddressConverter.
 * The loop stops once a decoded string is non-empty, the attempt limit is reached or the budget
 * runs out. Any exception yields the shared empty response, and the attempt counter stays on the
 * instance, where getRetryCount reads it.
 */
package com.tencent.gcloud.httpdns;

import android.content.Context;
import android.net.Network;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.gcloud.httpdns.base.log.DnsLog;
import com.tencent.gcloud.httpdns.core.config.ConfigDefaults;
import com.tencent.gcloud.httpdns.core.config.ConfigManager;
import com.tencent.gcloud.httpdns.core.config.HttpUrlConfigs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class HttpDnsResolver implements DnsResolver<HttpDnsResponse> {

    private final Context context;

    // 网络类型
    private final int networkType;

    private final boolean resolveIpv6;

    private final int maxRetryCount;

    // 当前探测次数
    private int currentRetry = 0;

    // 超时时间, unit: 毫秒
    private int timeoutMillis = 2000;

    // 配置
    private HttpUrlConfigs urlConfigs;

    /**
     * A null or empty config list is replaced by the defaults from ConfigDefaults before resolve
     * reads its first entry.
     */
    public HttpDnsResolver(Context context, int networkType, int maxRetryCount, int timeoutMillis, boolean resolveIpv6,
                           HttpUrlConfigs configs) {
        this.context = context;
        this.networkType = networkType;
        this.maxRetryCount = maxRetryCount;
        this.timeoutMillis = timeoutMillis;
        this.resolveIpv6 = resolveIpv6;
        urlConfigs = configs;
        if (urlConfigs == null || urlConfigs.mConfigs.isEmpty()) {
            urlConfigs = ConfigDefaults.getDefaultConfigs();
        }
    }

    public String getIpVersion() {
        return this.resolveIpv6 ? "v6" : "v4";
    }

    @Override
    public String toString() {
        return "HttpDnsImpl{" +
                "mResolve4Inet6=" + resolveIpv6 +
                ", mRetryCountMax=" + maxRetryCount +
                '}';
    }

    /**
     * Returns the attempts made so far; resolve never resets the counter, so it adds up across
     * calls on the same instance.
     */
    @Override
    public int getRetryCount() {
        return currentRetry;
    }

    @Override
    public HttpDnsResponse resolve(String domain) {
        HttpDnsResponse response = HttpDnsResponse.empty();

        if (TextUtils.isEmpty(domain)) {
            return response;
        }

        // A retry limit of zero or below turns HTTP resolution off and returns the empty response
        // without touching the network.
        if (maxRetryCount <= 0) {
            DnsLog.d("HttpDns[%s](domain:%s) skip then return, for retryCount:%d, timeout:%d",
                    getIpVersion(), domain, maxRetryCount, timeoutMillis);
            return response;
        }

        DnsLog.d("HttpDns[%s](domain:%s) start, retryCount:%d, timeout:%d",
                getIpVersion(), domain, maxRetryCount, timeoutMillis);

        String temp = "";
        BufferedReader reader = null;
        try {
            int configIndex = 0;
            final DnsServerConfig config = urlConfigs.mConfigs.get(configIndex);
            String secretKey = config.secretKey;
            String urlStr = resolveIpv6 ? ConfigManager.getHttpDnsInet6Url(config, domain) :
                    ConfigManager.getHttpDnsUrl(config, domain);
            DnsLog.d("HttpDns[%s](domain:%s), config:%s, url:%s", getIpVersion(), domain, config.toLogString(false),
                    urlStr);

            long startTime = System.currentTimeMillis();
            // The remaining budget is recomputed after each attempt; for example, a 2000 ms
            // timeout with 1300 ms spent leaves 700 ms as the next connect and read timeout.
            int leftTime = timeoutMillis - (int) (System.currentTimeMillis() - startTime);
            while (true) {
                // A non-empty decoded string ends the loop even if AddressConverter found no
                // usable IP in it.
                if (!TextUtils.isEmpty(temp) || currentRetry >= maxRetryCount || leftTime <= 0) {
                    break;
                }
                URLConnection conn = null;
                ++currentRetry;
                // Types 0 to 4 go through a bound network; if none is selected, or the API level
                // is below Lollipop, conn stays null and the attempt is still counted without any
                // request.
                if (networkType > -1 && networkType < 5) {
                    BoundNetwork boundNetwork = NetworkSelector.select(context, networkType);
                    if (boundNetwork != null) {
                        Network network = boundNetwork.getNetwork();
                        if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            conn = network.openConnection(new URL(urlStr));
                        }
                    }

                } else {
                    conn = new URL(urlStr).openConnection();
                }
                if (conn != null) {
                    conn.setRequestProperty("Cache-Control", "no-store");
                    // Connect and read both get the whole leftover budget, so one slow attempt can
                    // use up all the time that is left.
                    conn.setConnectTimeout(leftTime);
                    conn.setReadTimeout(leftTime);
                    // The previous attempt's reader is closed before it is replaced.
                    if (null != reader) {
                        reader.close();
                    }
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    if (currentRetry > 0) {
                        Thread.sleep(50);
                    }

                    // Only the first line of the body is read; a missing line becomes an empty
                    // string, so the decoder always receives a non-null value.
                    String t = reader.readLine();
                    if (t == null) {
                        t = "";
                    }

                    temp = ResponseDecoder.decode(t, secretKey);
                    // The converter also receives whether the config's id is flagged as a
                    // cooperator in ConfigManager.
                    response = AddressConverter.toHttpDnsResponse(temp, ConfigManager.isIsCooperator(config.id));

                    DnsLog.i("HttpDns[%s](domain:%s), retry:%d/%d, leftTime:%d, rawLen:%d, raw:%s, decContent:%s",
                            getIpVersion(), domain,
                            currentRetry, maxRetryCount, leftTime, t.length(), t, temp);
                }

                leftTime = timeoutMillis - (int) (System.currentTimeMillis() - startTime);
            }
        } catch (Exception e) {
            DnsLog.e(e, "HttpDns[%s](domain:%s) exception", getIpVersion(), domain);
            // Any failure, including a malformed URL or a decoding error, drops partial results
            // and returns the shared empty instance.
            response = HttpDnsResponse.empty();
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                //IGNORE
            }
        }

        return response;
    }
}
