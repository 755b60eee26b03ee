/*
 * Holds the addresses from a local lookup and works out, on first request, the first IPv4 and IPv6
 * address and a comma-joined list for each family. Each derived string is cached in its own field,
 * and "0" marks that no address of that family was found.
 */
package com.tencent.gcloud.httpdns;

import java.util.Arrays;

public final class LocalDnsResponse extends BaseDnsResponse {

    private String cachedIpv4 = null;

    private String cachedIpv6 = null;

    private String cachedIpv4List = null;

    private String cachedIpv6List = null;

    /**
     * Shared instance that empty() returns for failed lookups.
     */
    private final static LocalDnsResponse EMPTY = new LocalDnsResponse(null);

    public LocalDnsResponse(String[] ips) {
        super(ips);
    }

    public static LocalDnsResponse empty() {
        return EMPTY;
    }

    /**
     * 获取IPv4
     *
     * @return IPv4
     */
    public String getFirstIpv4() {
        if (null == cachedIpv4) {
            // "0" is stored before the scan, so an array with no IPv4 entry caches that marker and
            // later calls skip the loop.
            cachedIpv4 = "0";
            for (String ip : ipArr) {
                if (IpUtils.isIpv4(ip)) {
                    cachedIpv4 = ip;
                    break;
                }
            }
        }
        return cachedIpv4;
    }

    public String getIpv4List() {
        if (null == cachedIpv4List) {
            cachedIpv4List = "0";
            final StringBuilder sb = new StringBuilder();
            for (String ip : ipArr) {
                if (IpUtils.isIpv4(ip)) {
                    sb.append(ip).append(",");
                }
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
                cachedIpv4List = sb.toString();
            }
        }
        return cachedIpv4List;
    }

    /**
     * 获取IPv6
     *
     * @return IPv6
     */
    public String getFirstIpv6() {
        if (null == cachedIpv6) {
            cachedIpv6 = "0";
            for (String ip : ipArr) {
                if (IpUtils.isIpv6(ip)) {
                    cachedIpv6 = ip;
                    break;
                }
            }
        }
        return cachedIpv6;
    }

    public String getIpv6List() {
        if (null == cachedIpv6List) {
            // Same scheme as the IPv4 list, filtering with isIpv6 instead.
            cachedIpv6List = "0";
            final StringBuilder sb = new StringBuilder();
            for (String ip : ipArr) {
                if (IpUtils.isIpv6(ip)) {
                    sb.append(ip).append(",");
                }
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
                cachedIpv6List = sb.toString();
            }
        }
        return cachedIpv6List;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public String[] getIps() {
        return ipArr;
    }

    @Override
    public String toString() {
        return "LocalDnsResponse{" +
                "mIpArr='" + Arrays.toString(ipArr) + '\'' +
                '}';
    }
}
