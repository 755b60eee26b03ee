package com.tencent.gcloud.httpdns;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * Holds an HTTP DNS answer whose addresses all belong to one family, decided by the first address.
 */
public final class HttpDnsResponse extends BaseDnsResponse {

    private long ttl = 0L;

    private String clientIp = "0";

    // joined IP string
    private String joinedIps = null;

    private boolean ipv4 = false;

    private boolean ipv6 = false;

    private final static HttpDnsResponse EMPTY = new HttpDnsResponse(null, 0L, null);

    /**
     * constructor
     *
     * @param ips      IP数组
     * @param ttl      DNS记录存活时间
     * @param clientIp 客户端IP，字符串格式
     */
    public HttpDnsResponse(String[] ips, long ttl, String clientIp) {
        // filterIps() runs right after super(ips) so the ipv4/ipv6 flags describe the stored
        // array.
        super(ips);
        filterIps();

        // deal with TTL
        if (0L < ttl) {
            this.ttl = ttl;
        }

        // deal with client ip
        if (!TextUtils.isEmpty(clientIp)) {
            this.clientIp = clientIp;
        }
    }

    /**
     * True only when the first address was IPv4 or IPv6; null gives false.
     */
    public static boolean hasValidIp(final HttpDnsResponse response) {
        return (response != null) && (response.ipv4 || response.ipv6);
    }

    /**
     * return the shared empty instance
     *
     * @return empty HttpDnsResponse
     */
    public static HttpDnsResponse empty() {
        return EMPTY;
    }

    /**
     * get client IP
     *
     * @return client IP
     */
    public String getClientIp() {
        return clientIp;
    }

    /**
     * get first resolved IP
     *
     * @return IP
     */
    public String getFirstIp() {
        // "0" stands for no usable address.
        return hasValidIp(this) ? ipArr[0] : "0";
    }

    /**
     * get resolved IPs and joined using ','
     *
     * @return join result
     */
    public String getJoinedIps() {
        if (joinedIps == null) {
            final StringBuilder sb = new StringBuilder();
            for (String ip : ipArr) {
                // One invalid entry makes the whole result empty rather than a partial list.
                if (!IpUtils.isValidIp(ip)) {
                    sb.setLength(0);
                    break;
                }
                sb.append(ip).append(",");
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }

            joinedIps = sb.toString();
            if (TextUtils.isEmpty(joinedIps)) {
                joinedIps = "";
            }
        }
        return joinedIps;
    }

    /**
     * get DNS TTL
     *
     * @return TTL
     */
    public long getTtl() {
        return ttl;
    }

    public boolean isIpv6() {
        return ipv6;
    }

    public boolean isIpv4() {
        return ipv4;
    }

    @Override
    public String toString() {
        return "HttpDnsResponse{" +
                "mTtl=" + ttl +
                ", mClientIp='" + clientIp + '\'' +
                ", mIpArr='" + Arrays.toString(ipArr) + '\'' +
                '}';
    }

    /**
     * filter IP list
     */
    private void filterIps() {
        final int inputIpCount = ipArr.length;
        if (inputIpCount == 0) {
            return;
        }

        // analyze type of IP in list
        ipv4 = IpUtils.isIpv4(ipArr[0]);
        if (!ipv4) {
            ipv6 = IpUtils.isIpv6(ipArr[0]);
        }

        // not IPv4 or IPv6, skip then
        if (!ipv4 && !ipv6) {
            // A first entry of neither family replaces the whole list with the defaults and leaves
            // both flags false.
            ipArr = DnsConstants.DEFAULT_IPS;
            return;
        }

        // does IP type matched ?
        // and get real count of matched IP
        int matchedIpCount = inputIpCount;
        for (int i = 1; i < inputIpCount; ++i) {
            if (ipv4) {
                if (!IpUtils.isIpv4(ipArr[i])) {
                    // not matched, replace with "0"
                    ipArr[i] = "0";
                    --matchedIpCount;
                }
            } else if (ipv6) {
                if (!IpUtils.isIpv6(ipArr[i])) {
                    // not matched, replace with "0"
                    ipArr[i] = "0";
                    --matchedIpCount;
                }
            }
        }

        if (matchedIpCount != inputIpCount) {
            // keep matched IP list only
            String[] temp = ipArr;
            ipArr = new String[matchedIpCount];
            final int inputIpNoZeroOffset = inputIpCount - 1;
            // Fills from the end backwards so the kept addresses stay in their original order.
            for (int index = matchedIpCount - 1, i = inputIpNoZeroOffset; i >= 0 && index >= 0; --i) {
                String ipItem = temp[i];
                if (!"0".equals(ipItem)) {
                    ipArr[index] = ipItem;
                    --index;
                }
            }
        }
    }
}
