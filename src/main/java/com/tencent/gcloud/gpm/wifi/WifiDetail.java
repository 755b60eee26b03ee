/*
 * Describes one Wi-Fi connection. The constructor reads the BSSID, the link speed and a guessed
 * gateway address from a WifiInfo, and SetScanInfo later adds frequency, band, signal level and
 * channel width from a ScanResult. The channel width gives the occupied frequency ranges as (low,
 * high) MHz pairs, and GetWifiRangeListByScanResult computes the same ranges straight from a
 * ScanResult without an instance. Width and ranges are filled only on API 23 (M) and above, so
 * older devices get MHZ_UNKNOWN and an empty list.
 */
package com.tencent.gcloud.gpm.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Pair;

import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class WifiDetail {
    /**
     * Each width stores its half for range math; MHZ_80_PLUS reports 80 because its two 80 MHz
     * segments are handled separately, and MHZ_UNKNOWN's half is -1/2 = 0 by integer division.
     */
    public enum WiFiWidth {
        MHZ_20(20),
        MHZ_40(40),
        MHZ_80(80),
        MHZ_160(160),
        MHZ_80_PLUS(80),
        MHZ_320(320),
        MHZ_UNKNOWN(-1);

        private final int frequencyWidth;
        private final int frequencyWidthHalf;

        WiFiWidth(int width) {
            this.frequencyWidth = width;
            frequencyWidthHalf = width / 2;
        }

        public int getFrequencyWidth() {
            return this.frequencyWidth;
        }

        public int getFrequencyWidthHalf() {
            return this.frequencyWidthHalf;
        }
    }

    public enum WiFiBand {
        GHZ_UNKNOWN,
        GHZ2_4,
        GHZ5,
    }
    private String mBssid;
    private int mPrimaryFrequency = 0;
    private int mCenterFreq0 = 0;
    private int mCenterFreq1 = 0;
    private int mLevel = 0;
    private WiFiBand mWiFiBand = WiFiBand.GHZ_UNKNOWN;
    private WiFiWidth mWiFiWidth = WiFiWidth.MHZ_UNKNOWN;
    private int mSpeed;
    private String mGateIpAddress;
    /**
     * Frequency ranges in MHz as (min, max) pairs, filled by SetScanInfo.
     */
    private List<Pair<Integer, Integer>> mRangList;

    /**
     * getBSSIDByJar is looked up by class name and invoked statically; any reflection failure
     * leaves the BSSID as "NA".
     */
    WifiDetail(WifiInfo info) {
        String bssid = "NA";
        try {
            Class<?> cls = Class.forName("com.tencent.gcloud.gpm.apm.WifiHelper");
            Method m = cls.getMethod("getBSSIDByJar", new Class[]{WifiInfo.class });
            bssid = (String) m.invoke(null, info);
        } catch (Exception e) {
            GPMLogger.w(e.getMessage());
        }
        mBssid = bssid;
        this.mSpeed = info.getLinkSpeed();  //Mbps
        final int ipAddress = info.getIpAddress();
        final String ipString = convertIpAddress(ipAddress);
        final String gateway = "ERROR".equals(ipString) ? ipString : ipString.substring(0, ipString.lastIndexOf(".") + 1) + "1";
        this.mGateIpAddress = gateway;
        mRangList = new ArrayList<Pair<Integer, Integer>>();
    }

    public static List<Pair<Integer, Integer>> GetWifiRangeListByScanResult(ScanResult result){
        List<Pair<Integer, Integer>> rangList = new ArrayList<Pair<Integer, Integer>>();
        // channelWidth and centerFreq0/1 are API 23 fields; below that level an empty list is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //获取频谱宽度
            WiFiWidth Width = calcWiFiWidth(result.channelWidth);
            switch (Width) {
                // A 20 MHz channel is centred on the primary frequency, so 2437 gives (2427,
                // 2447); wider channels use centerFreq0.
                case MHZ_20:
                    rangList.add(getRange(result.frequency, Width));
                    break;
                case MHZ_40:
                case MHZ_80:
                case MHZ_160:
                case MHZ_320:
                    rangList.add(getRange(result.centerFreq0, Width));
                    break;
                // 80+80 MHz spans two separate segments, so two pairs are added, one around each
                // centre frequency.
                case MHZ_80_PLUS:
                    rangList.add(getRange(result.centerFreq0, WiFiWidth.MHZ_80));
                    rangList.add(getRange(result.centerFreq1, WiFiWidth.MHZ_80));
                    break;
                // Unknown widths add no range.
                case MHZ_UNKNOWN:
                default:
            }
        }
        return rangList;
    }

    /**
     * 计算wifi频率宽度
     */
    private static WiFiWidth calcWiFiWidth(int channelWidth) {
        switch (channelWidth) {
            case ScanResult.CHANNEL_WIDTH_20MHZ: {
                return WiFiWidth.MHZ_20;
            }
            case ScanResult.CHANNEL_WIDTH_40MHZ: {
                return WiFiWidth.MHZ_40;
            }
            case ScanResult.CHANNEL_WIDTH_80MHZ: {
                return WiFiWidth.MHZ_80;
            }
            case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ:
                return WiFiWidth.MHZ_80_PLUS;
            case ScanResult.CHANNEL_WIDTH_160MHZ: {
                return WiFiWidth.MHZ_160;
            }
            case ScanResult.CHANNEL_WIDTH_320MHZ: {
                return WiFiWidth.MHZ_320;
            }
            default: {
                return WiFiWidth.MHZ_UNKNOWN;
            }
        }
    }

    private static String convertIpAddress(int ip) {
        try {
            // WifiInfo holds the first octet in the low byte, so on little-endian devices the
            // bytes are reversed into network order: 0x1701A8C0 becomes 0xC0A80117, which is
            // 192.168.1.23.
            ip = ByteOrder.LITTLE_ENDIAN.equals(ByteOrder.nativeOrder()) ? Integer.reverseBytes(ip) : ip;
            // toByteArray gives the minimal two's-complement form, so a value that needs fewer
            // than four bytes, such as 0, is rejected by getByAddress and "ERROR" is returned.
            InetAddress address = InetAddress.getByAddress(BigInteger.valueOf(ip).toByteArray());
            return address.getHostAddress();
        } catch (Exception e) {
            return "ERROR";
        }
    }

    private static Pair<Integer,Integer> getRange(int centerFrequency, WiFiWidth Width) {
        // Centre plus or minus half the width: centre 5210 at 80 MHz yields (5170, 5250).
        Integer minRange = centerFrequency - Width.getFrequencyWidthHalf();
        Integer maxRange = centerFrequency + Width.getFrequencyWidthHalf();
        return new Pair<Integer, Integer>(minRange, maxRange);
    }

    /**
     * Instance version of the range logic; it reads the fields set by SetScanInfo and appends to
     * mRangList.
     */
    private void getWiFiRangeList() {
        switch (this.mWiFiWidth) {
            case MHZ_20:
                this.mRangList.add(WifiDetail.this.getRange(this.mPrimaryFrequency, this.mWiFiWidth));
                break;
            case MHZ_40:
            case MHZ_80:
            case MHZ_160:
            case MHZ_320:
                this.mRangList.add(WifiDetail.this.getRange(this.mCenterFreq0, this.mWiFiWidth));
                break;
            case MHZ_80_PLUS:
                this.mRangList.add(WifiDetail.this.getRange(this.mCenterFreq0, WiFiWidth.MHZ_80));
                this.mRangList.add(WifiDetail.this.getRange(this.mCenterFreq1, WiFiWidth.MHZ_80));
                break;
            case MHZ_UNKNOWN:
            default:
        }
    }

    /**
     * Each call appends to mRangList without clearing it, so repeated calls pile up ranges;
     * anything above 5000 MHz counts as 5 GHz and everything else as 2.4 GHz.
     */
    public void SetScanInfo(ScanResult result) {
        mPrimaryFrequency = result.frequency;
        this.mWiFiBand = (this.mPrimaryFrequency > 5000) ? WiFiBand.GHZ5 : WiFiBand.GHZ2_4;
        mLevel = result.level;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mCenterFreq0 = result.centerFreq0;
            mCenterFreq1 = result.centerFreq1;
            //获取频谱宽度
            mWiFiWidth = calcWiFiWidth(result.channelWidth);
            getWiFiRangeList();
        }
        GPMLogger.d(String.format("wifi ino %d %d %d %d MHZ %d dBm %d Mbps  %s %s", mPrimaryFrequency, mCenterFreq0, mCenterFreq1, mWiFiWidth.getFrequencyWidth(), mLevel, mSpeed, mBssid, mGateIpAddress));
    }

    public String getBssid() {
        return mBssid;
    }

    public String getGateIp() {
        return mGateIpAddress;
    }

    public int getLevel() {
        return mLevel;
    }

    /**
     * Returns the internal list itself, so later SetScanInfo calls show up in it.
     */
    public List<Pair<Integer, Integer>> getRangeList() {
        return mRangList;
    }

    public int getSpeed() {
        return mSpeed;
    }

    public WiFiBand getWiFiBand() {return mWiFiBand;}

    public WiFiWidth getWiFiWidth() {return mWiFiWidth;}

}
