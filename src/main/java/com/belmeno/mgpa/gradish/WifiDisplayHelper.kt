/*
 * Tracks whether the device is casting to a wireless presentation display, how many Wi-Fi networks
 * are up, and whether Wi-Fi P2P is supported for a given device type. initialize() stores the
 * process uid, seeds the casting flag and the dual-Wi-Fi state, then registers a MediaRouter
 * live-video callback whose route-added and route-removed events flip the casting flag.
 * isWirelessDisplaying() returns a cached true at once but re-probes the routes whenever the flag
 * is false, so later changes are picked up on the next call. The dual-Wi-Fi state combines a
 * network count from countWifiNetworks with a vendor WifiManager method reached by reflection.
 */
package com.belmeno.mgpa.gradish

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaRouter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Process
import android.view.Display
import com.belmeno.mgpa.toolkit.util.AppUtil
import com.belmeno.mgpa.toolkit.util.DeviceUtil
import com.belmeno.mgpa.toolkit.util.ForegroundCallbacks
import com.belmeno.mgpa.toolkit.util.LogUtil
import com.belmeno.mgpa.toolkit.util.SysProperty

object WifiDisplayHelper {

    /**
     * Set only by initialize, so route scans find nothing before it runs.
     */
    private var mediaRouter: MediaRouter? = null
    /**
     * A true value sticks until route removal or setWirelessDisplaying(false), while a false value
     * is recomputed by isWirelessDisplaying.
     */
    private var wirelessDisplaying: Boolean = false
    private var timestamp: Long = 0L
    /**
     * -1 stands for a failed or unmatched computation; getDualWifiState also writes this field
     * directly in its first brand branch.
     */
    private var dualWifiState: Int = -1
    /**
     * Stays empty until initialize, which keeps isP2pUidChanged returning false.
     */
    private var processUid: String = ""

    private var enabled: Boolean = true

    /**
     * Only the added and removed events change state; the rest just log. Any added live-video
     * route sets the flag true without checking that route for a presentation display.
     */
    private val routeCallback: MediaRouter.Callback = object : MediaRouter.Callback() {
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteAdded: $route")
            setWirelessDisplaying(true)
        }

        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteChanged: $route")
        }

        override fun onRouteGrouped(router: MediaRouter, info: MediaRouter.RouteInfo, group: MediaRouter.RouteGroup, index: Int) {
            LogUtil.debug("[MediaRouter] onRouteGrouped: $info")
        }

        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteRemoved: $route")
            setWirelessDisplaying(false)
        }

        override fun onRouteSelected(router: MediaRouter, type: Int, route: MediaRouter.RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteSelected: $type")
        }

        override fun onRouteUngrouped(router: MediaRouter, info: MediaRouter.RouteInfo, group: MediaRouter.RouteGroup) {
            LogUtil.debug("[MediaRouter] onRouteUngrouped: $info")
        }

        override fun onRouteUnselected(router: MediaRouter, type: Int, route: MediaRouter.RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteUnselected: $type")
        }

        override fun onRouteVolumeChanged(router: MediaRouter, info: MediaRouter.RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteVolumeChanged: $info")
        }
    }

    // compares the vivo P2P uid property with this process's uid
    private fun isP2pUidChanged(): Boolean {
        var changed: Boolean = false
        var newUid: String = SysProperty.getProp("net.wifi.vivop2p.uid", "")
        // Both values must be non-empty to count as a change. For example, processUid "10123" with
        // property "1000" gives true, while an empty property gives false.
        if (processUid.isNotEmpty() && newUid.isNotEmpty() && processUid != newUid) {
            changed = true
        }
        return changed
    }

    /**
     * Recomputes the state, caches it in the field and returns the same value.
     */
    fun updateDualWifiState(): Int {
        dualWifiState = getDualWifiState()
        return dualWifiState
    }


    fun initialize() {
        val context = AppUtil.getAppContext()
        // Stored before checkWirelessDisplay runs, because that check may compare this uid with
        // the system property.
        processUid = Process.myUid().toString()
        wirelessDisplaying = checkWirelessDisplay()
        dualWifiState = getDualWifiState()
        // The callback is added only when the service is available; otherwise mediaRouter stays
        // null.
        mediaRouter = context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter?
        mediaRouter?.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback)
        registerForegroundListener(context)
        // The log arguments call isWirelessDisplaying and updateDualWifiState, so the dual-Wi-Fi
        // state is computed a second time here.
        LogUtil.warn( "[MediaRouter] init: count: ${mediaRouter?.routeCount} , isWirelessDisplaying: ${isWirelessDisplaying()}" +
            ", isWirelessDisplaying2: ${hasPresentationDisplay()}")
        LogUtil.warn("[MediaRouter] init: getDualWifiState: ${updateDualWifiState()} , getDualWifiEnabledStateNormal: ${getStaConcurrency()}")
    }

    fun isWirelessDisplaying(): Boolean {
        if (wirelessDisplaying) {
            return true
        } else {
            // Caches a fresh probe, so a casting session that started after the last check is
            // reported now.
            wirelessDisplaying = checkWirelessDisplay()
            return wirelessDisplaying
        }
    }

    fun getMediaRouter(): MediaRouter? {
        return mediaRouter
    }

    fun setWirelessDisplaying(value: Boolean) {
        this.wirelessDisplaying = value
    }

    /**
     * Walks every route and returns true at the first one whose presentation display carries
     * FLAG_PRESENTATION; a null router or no match gives false.
     */
    private fun hasRoutePresentation(): Boolean {
        var ret = false
        mediaRouter?.let {
            val count = it.routeCount
            for (i in 0 until count) {
                val routeInfo = it.getRouteAt(i)
                if (routeInfo.presentationDisplay != null) {
                    // A null display or null flags becomes 0, which fails the test.
                    if ((routeInfo.presentationDisplay?.flags?.and(Display.FLAG_PRESENTATION) ?: 0) != 0) {
                        LogUtil.debug("[MediaRouter] displayInfo: ${routeInfo.presentationDisplay}")
                        return true
                    }
                }
            }
        }
        return ret
    }

    /**
     * Queries DisplayManager directly instead of MediaRouter, skipping the built-in default
     * display; it is used only for the initialize log.
     */
    private fun hasPresentationDisplay(): Boolean {
        val context: Context = AppUtil.getAppContext() ?: return false
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager? ?: return false

        val displays = displayManager.displays
        for (display in displays) {
            if (display.displayId != Display.DEFAULT_DISPLAY &&
                display.flags and Display.FLAG_PRESENTATION != 0) {
                LogUtil.debug("[MediaRouter] displayInfo: ${display}")
                return true
            }
        }
        return false
    }

    private fun checkWirelessDisplay(): Boolean {
        return try {
            // Any exception thrown by the manufacturer lookup or the probes is caught and reported
            // as not casting.
            val brand = DeviceUtil.getProductManufacture().lowercase()
            if ("vivo" == brand) {
                // For this brand, either a presentation route or a differing P2P uid property
                // counts as casting.
                hasRoutePresentation() || isP2pUidChanged()
            } else {
                hasRoutePresentation()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * On API 33 and above this reads WifiManager's STA concurrency mode; lower versions return 0.
     */
    private fun getStaConcurrency(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val wifiManager: WifiManager = AppUtil.getAppContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.staConcurrencyForMultiInternetMode
        } else {
            0
        }
    }

    fun setTimestamp(value: Long) {
        timestamp = value
    }

    fun registerForegroundListener(context: Context) {
        // Every call adds a new listener instance, so calling this twice registers two listeners.
        ForegroundCallbacks.get(context).addListener(ForegroundListener())
    }

    fun setEnabled(value: Boolean) {
        this.enabled = value
    }

    /**
     * One brand counts networks including the extended Wi-Fi transport and maps that count through
     * the vendor state. Other brands return the plain Wi-Fi network count. Any exception gives -1.
     */
    private fun getDualWifiState(): Int {
        try {
            val brand: String = DeviceUtil.getProductManufacture().lowercase()

            val context = AppUtil.getAppContext()
            if ("vivo" == brand) {
                val wifiNumber = countWifiNetworks(1)
                LogUtil.debug("[MediaRouter] vivo wifiNumber: $wifiNumber")
                if (wifiNumber == 0) {
                    return 0
                }
                // vivo mapping: state 0 with one network gives 1; state 1 with two networks gives
                // 2, with one gives 3; states 2 and 3 give 4; anything else gives -1.
                dualWifiState = -1
                // Combinations outside the mapping stay -1. For example, vendor state 0 with two
                // networks, or state 1 with three networks, both give -1.
                when (getDualWifiEnabledState(context)) {
                    0 -> {
                        if (wifiNumber == 1) {
                            dualWifiState = 1
                        }
                    }
                    1 -> {
                        if (wifiNumber == 2) {
                            dualWifiState = 2
                        }
                        if (wifiNumber == 1) {
                            dualWifiState = 3
                        }
                    }
                    2, 3 -> {
                        dualWifiState = 4
                    }
                    else -> {
                        dualWifiState = -1
                    }
                }
                return dualWifiState
            } else {
                val wifiNumber = countWifiNetworks(0)
                LogUtil.debug("[MediaRouter] normal wifiNumber: $wifiNumber")
                return wifiNumber
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return -1
        }
    }

    fun setDualWifiState(value: Int) {
        dualWifiState = value
    }

    /**
     * Calls a non-SDK WifiManager method by reflection. Any failure, such as a missing method or a
     * failed cast, yields 0, which the caller then maps like vendor state 0.
     */
    private fun getDualWifiEnabledState(context: Context): Int {
        var ret = 0
        try {
            context.applicationContext?.let {
                val wifiManager = it.getSystemService(Context.WIFI_SERVICE) as WifiManager
                if (wifiManager != null) {
                    ret = wifiManager.javaClass.getMethod("getDualWifiEnabledState").invoke(wifiManager) as Int
                }
            }
        } catch (e: Exception) {
            ret = 0
        }
        return ret
    }

    /**
     * deviceType matters only for the second brand group; brands not listed are always reported as
     * supported.
     */
    fun isSupportWifiP2p(deviceType: Int): Boolean {

        val brand: String = DeviceUtil.getProductManufacture().lowercase()
        LogUtil.i("[MediaRouter]", "isSupportWifiP2p brand: $brand")

        return when (brand) {
            "xiaomi" -> { // xiaomi support p2p with some MIUI version
                // The thresholds come from remote config, with these defaults used when a key is
                // absent.
                val miuiVersionList = RemoteConfig.getConfig().optInt("bilink_wifip2p_xiaomi_mimui_version", 12)
                val miuiOsVersionList = RemoteConfig.getConfig().optInt("bilink_wifip2p_xiaomi_os_version", 2)
                val securityAppVersion = RemoteConfig.getConfig().optLong("bilink_xiaomi_securityApp_version", 40001046)
                var securityAppPackageInfoVersionCode: Long = 0
                try {
                    val packageManager = AppUtil.getAppContext().packageManager
                    val info = packageManager.getPackageInfo("com.miui.securitycenter",  0)
                    // If the package is missing, the exception is logged and the version code
                    // stays 0, below any positive threshold.
                    securityAppPackageInfoVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
                } catch (e: Exception) {
                    LogUtil.e("[MediaRouter]", "get securityAppPackageInfo error: ${e.message}")
                }

                // Kotlin's toInt throws NumberFormatException on a non-numeric property value, and
                // that exception is not caught in this method.
                val osVersionCode = SysProperty.getProp("ro.mi.os.version.code", "0").toInt()
                // The older version code is read only when the newer OS code is 0; otherwise it is
                // treated as 0.
                val miuiVersionCode = if (osVersionCode == 0) {
                    SysProperty.getProp("ro.miui.ui.version.code", "0").toInt()
                } else { 0 }
                LogUtil.i("[MediaRouter]", "xiaomi osVersion $osVersionCode, miuiVersion: $miuiVersionCode, " +
                    "securityVersion: $securityAppPackageInfoVersionCode")

                // P2P is refused only when all three versions fall below their thresholds. With
                // the defaults, OS code 0, older code 11 and security version 0 give false, while
                // an older code of 13 gives true.
                !((osVersionCode < miuiOsVersionList && miuiVersionCode < miuiVersionList) &&
                    securityAppPackageInfoVersionCode < securityAppVersion)
            }
            "oppo", "oneplus" -> {
                when (deviceType) {
                    // A device type of 1 compares the API property with the configured threshold;
                    // for example, 34 against the default 35 gives false. Any other type gives
                    // true.
                    1 -> { // oppo receive device supports wifip2p depending on remoteconfig api version.
                        val oppoReceiverApiVersionCode = RemoteConfig.getConfig().optInt("bilink_wifip2p_oppo_recv_api_code", 35)
                        val apiVer = SysProperty.getProp("ro.build.version.oplus.api", "0").toInt()
                        LogUtil.i("[MediaRouter]", "oppo receive device apiCode: $apiVer")
                        apiVer >= oppoReceiverApiVersionCode
                    }
                    else -> { true }
                }
            }
            else -> true
        }
    }

    /**
     * With st == 1, networks on the extended Wi-Fi transport are counted too. Before Lollipop,
     * only the current connection is checked, so the count is 0 or 1.
     */
    fun countWifiNetworks(st: Int): Int {
        var count: Int = 0
        val appContext = AppUtil.getAppContext()
        appContext?.let {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val wifiService = it.applicationContext.getSystemService(Context.WIFI_SERVICE)
                val wifiManager = wifiService as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                count = if (wifiInfo != null && wifiInfo.networkId != -1) 1 else 0
            } else {
                val connectivityManager = it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                for (network in connectivityManager.allNetworks) {
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                    if (st==1) {
                        if (networkCapabilities != null) {
                            // The reflection runs only when the plain Wi-Fi test fails, because ||
                            // short-circuits. If the TRANSPORT_EXTWIFI field is absent, the
                            // exception propagates to the caller, and getDualWifiState turns it
                            // into -1.
                            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                networkCapabilities.javaClass.getMethod("hasTransport", Int::class.javaPrimitiveType).invoke(networkCapabilities,
                                    networkCapabilities.javaClass.getDeclaredField("TRANSPORT_EXTWIFI").getInt(null)) as Boolean) {
                                count++
                            }
                        }
                    } else {
                        // Networks whose capabilities are null are skipped rather than counted.
                        if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                            count++
                        }
                    }
                }
            }
        }
        return count
    }


}
