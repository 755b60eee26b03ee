/*
 * Static helpers that classify the device's current connection and read local addressing.
 * getNetworkState asks ConnectivityManager for the active network, reports whether a VPN is
 * connected or connecting, and hands mobile connections to getMobileStateImpl, which maps the
 * radio subtype onto the NETWORN_* codes. GetWifiStrength turns the current Wi-Fi RSSI into a
 * level. getIpAddr chains getIPAddress with hton to pack the first non-loopback IPv4 address into
 * a long. Most failures collapse to sentinel results such as NETWORN_NONE, 0, null or -1.
 */
package com.tencent.gcloud.gpm.apm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.Pair;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The NETWORN_* codes are not ordered by generation: 5G is 6, after the generic mobile code 5, so
 * callers should compare for equality rather than by magnitude.
 */
public class NetworkUtil {
    /**
     * 无网络
     */
    public static final int NETWORN_NONE = 0;
    /**
     * WIFI
     */
    public static final int NETWORN_WIFI = 1;
    /**
     * 2G
     */
    public static final int NETWORN_2G = 2;
    /**
     * 3G
     */
    public static final int NETWORN_3G = 3;
    /**
     * 4G
     */
    public static final int NETWORN_4G = 4;
    /**
     * 传统Mobile类型数据
     */
    public static final int NETWORN_MOBILE = 5;
    /**
     * 5G
     */
    public static final int NETWORN_5G = 6;

    /**
     * Returns 0 on any exception or when there is no connection info, which cannot be told apart
     * from the weakest level.
     */
    public static int GetWifiStrength(Context context) {
        int wifiLevel = 0;
        try {
            int maxWifiLevel = 5;
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null != wifiInfo){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From API 30, the instance method scales to the platform's own level count.
                    // Earlier releases use a fixed 5 levels (0..4), so the range can differ
                    // between OS versions.
                    wifiLevel = wifiManager.calculateSignalLevel(wifiInfo.getRssi());
                } else {
                    wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), maxWifiLevel);
                }
                GPMLogger.d("PostWifiStrength " + wifiLevel);
            }
        } catch (Exception ex) {
            GPMLogger.w("PostWifiStrength: " + ex.getMessage());
        }
        return wifiLevel;
    }

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
     * address of the requested family. Only loopback is skipped, so a link-local address can be
     * returned. A text form without ':' counts as IPv4.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            Enumeration<NetworkInterface> interfaceEnum = NetworkInterface.getNetworkInterfaces();
            if (interfaceEnum == null) {
                return null;
            }
            List<NetworkInterface> networkInterfaces = Collections.list(interfaceEnum);
            List<InetAddress> inetAddresses;
            if (networkInterfaces == null) {
                return null;
            }

            for (NetworkInterface networkInterface : networkInterfaces) {
                inetAddresses = Collections.list(networkInterface.getInetAddresses());
                if (inetAddresses == null) {
                    return null;
                }
                for (InetAddress inetAddress : inetAddresses) {
                    if (!inetAddress.isLoopbackAddress()) {
                        String sAddress = inetAddress.getHostAddress();
                        if (sAddress == null) {
                            // A null host address ends the whole search with null rather than
                            // moving on to the next address.
                            return null;
                        }
                        boolean isIPv4 = sAddress.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddress;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddress.indexOf('%'); // drop IPv6 scope id suffix
                                // For example, "fe80::1%wlan0" becomes "FE80::1".
                                return delim < 0 ? sAddress.toUpperCase() : sAddress.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is printed and the method falls through to return null.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns -1 when no IPv4 address is found. Otherwise the dotted address is packed by hton,
     * and parse errors from hton reach the caller.
     */
    public static long getIpAddr() {
        String ipStr = getIPAddress(true);
        if (null == ipStr) {
            return -1L;
        }
        return hton(ipStr);
    }

    /**
     * A null subtype name yields NETWORN_NONE even on a live mobile connection. Unmatched subtypes
     * fall back to a name check and otherwise to NETWORN_MOBILE.
     */
    private static int getMobileStateImpl(NetworkInfo activeNetInfo) {
        String strSubTypeName = activeNetInfo.getSubtypeName();
        if (strSubTypeName == null) {
            GPMLogger.d("NTT strSubTypeName is null");
            return NetworkUtil.NETWORN_NONE;
        }
        GPMLogger.d("NTT NetworkType: " + activeNetInfo.getSubtype() + "   " + strSubTypeName);
        switch (activeNetInfo.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:                //1
            case TelephonyManager.NETWORK_TYPE_EDGE:                //2
            case TelephonyManager.NETWORK_TYPE_CDMA:                //4
            case TelephonyManager.NETWORK_TYPE_1xRTT:               //7
            case TelephonyManager.NETWORK_TYPE_IDEN:                //11
            case TelephonyManager.NETWORK_TYPE_GSM:                 //16
                return NetworkUtil.NETWORN_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:                //3
            case TelephonyManager.NETWORK_TYPE_HSDPA:               //8
            case TelephonyManager.NETWORK_TYPE_HSUPA:               //9
            case TelephonyManager.NETWORK_TYPE_EVDO_0:              //5
            case TelephonyManager.NETWORK_TYPE_EVDO_A:              //6
            case TelephonyManager.NETWORK_TYPE_HSPA:                //10
            case TelephonyManager.NETWORK_TYPE_EHRPD:               //14
            case TelephonyManager.NETWORK_TYPE_HSPAP:               //15
            case TelephonyManager.NETWORK_TYPE_EVDO_B:              //12
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:            //17
                return NetworkUtil.NETWORN_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:                 //13
            case TelephonyManager.NETWORK_TYPE_IWLAN:               //18
            // The raw code 19 is grouped with the 4G subtypes.
            case 19:
                return NetworkUtil.NETWORN_4G;
            case TelephonyManager.NETWORK_TYPE_NR:                 //20
                return NetworkUtil.NETWORN_5G;
            default:
                //中国移动 联通 电信 三种3G制式
                if ("TD-SCDMA".equalsIgnoreCase(strSubTypeName) || "WCDMA".equalsIgnoreCase(strSubTypeName) || "CDMA2000".equalsIgnoreCase(strSubTypeName)) {
                    return NetworkUtil.NETWORN_3G;
                } else {
                    GPMLogger.d("NTT Mobile");
                    return NetworkUtil.NETWORN_MOBILE;
                }
        }
    }

    /**
     * Returns a pair of the network code and whether a VPN is connected or connecting. Without a
     * ConnectivityManager, or with no usable active network, the result is NETWORN_NONE with no
     * VPN.
     */
    @SuppressLint({"NewApi", "MissingPermission", "HardwareIds"})
    public static Pair<Integer, Boolean>
    getNetworkState(Context context) {
        int netWorkState = NetworkUtil.NETWORN_NONE;
        Boolean bUseVpn = false;

        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            GPMLogger.e("NTT conn is null");
            return new Pair(netWorkState, bUseVpn);
        }

        NetworkInfo activeNetInfo = conn.getActiveNetworkInfo();
        if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
            GPMLogger.e("NTT activeNetInfo is null");
            return new Pair(netWorkState, bUseVpn);
        }

        // The VPN check runs before classification, so the flag is reported alongside whichever
        // network type is chosen.
        NetworkInfo vpnNetIfo = conn.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        if (vpnNetIfo != null) {
            State vpnNtState = vpnNetIfo.getState();
            if (vpnNtState != null && (vpnNtState == State.CONNECTED || vpnNtState == State.CONNECTING)) {
                bUseVpn = true;
                GPMLogger.d("NTT Using Vpn");
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23, Wi-Fi is checked first regardless of which network is active, so a
            // connected Wi-Fi wins over mobile.
            NetworkInfo wifiNetIfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetIfo != null) {
                State netState = wifiNetIfo.getState();
                if (netState != null && (netState == State.CONNECTED || netState == State.CONNECTING)) {
                    return new Pair(NETWORN_WIFI, bUseVpn);
                }
            }

            NetworkInfo mobileNetInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetInfo != null) {
                State gprsState = mobileNetInfo.getState();
                String strSubTypeName = mobileNetInfo.getSubtypeName();
                if (strSubTypeName == null) {
                    return new Pair(netWorkState, bUseVpn);
                }
                if (gprsState != null && (gprsState == State.CONNECTED || gprsState == State.CONNECTING)) {
                    // Classification uses the active network's subtype, not that of mobileNetInfo,
                    // which only supplies the state and name checks.
                    return new Pair(getMobileStateImpl(activeNetInfo), bUseVpn);
                }
            }
        } else { // androidM
            // From API 23 only the active network's type is used. Types other than Wi-Fi and
            // mobile fall through to NETWORN_NONE.
            if (activeNetInfo.isConnectedOrConnecting()) {
                int networkType = activeNetInfo.getType();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    GPMLogger.d("NTT network type is wifi");
                    return new Pair(NETWORN_WIFI, bUseVpn);
                } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    return new Pair(getMobileStateImpl(activeNetInfo), bUseVpn);
                }
            }
        }

        return new Pair(netWorkState, bUseVpn);
    }

    public static long hton(String ip) {
        String a[] = ip.split("\\.");
        if (null == a || a.length != 4) {
            return -1L;
        }

        // Each part is masked to its low 8 bits, so "256" contributes 0. A non-numeric part throws
        // NumberFormatException, which is not caught here.
        return (Integer.parseInt(a[0].trim()) & 0xffL) << 8 * 3 |
                (Integer.parseInt(a[1].trim()) & 0xffL) << 8 * 2 |
                (Integer.parseInt(a[2].trim()) & 0xffL) << 8 * 1 |
                (Integer.parseInt(a[3].trim()) & 0xffL);
    }
}
