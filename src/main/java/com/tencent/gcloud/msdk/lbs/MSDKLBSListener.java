/*
 * Turns the outcome of one location request into at most one plugin callback. Whichever handler,
 * error or success, runs first clears a shared flag under the instance lock, and any later call on
 * the same instance only logs and returns. The error path picks a result type by the request's
 * method ID and reports a mapped return code with zeroed coordinates. The success path serialises
 * the cell and Wi-Fi entries cached by MSDKLocationService into JSON strings, adds the fix's
 * coordinates and reports them under a separate callback ID.
 */
package com.tencent.gcloud.msdk.lbs;

import android.location.Location;

import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.lbs.MSDKLBSLocationPluginInfo;
import com.tencent.gcloud.msdk.api.lbs.MSDKLBSLocationRet;
import com.tencent.gcloud.msdk.api.lbs.MSDKLBSRelationRet;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LBS位置获取回调
 */
class MSDKLBSListener {
    /**
     * Starts true and is cleared by the first handler to run. Nothing here sets it back, so each
     * instance reports at most once.
     */
    private boolean canCallbackFlag = true;

    /**
     * The parameters are not kept, because each handler receives them again as an argument.
     */
    public MSDKLBSListener(MSDKBaseParams baseParams) {
    }

    public boolean canCallback() {
        return canCallbackFlag;
    }

    public void onError(int errorCode, MSDKBaseParams baseParams) {
        MSDKLog.d("[ " + baseParams.seqID + " ] Get phone location failed, errorCode : " + errorCode);
        // The test and the clear happen under one lock, so if both handlers race, only the first
        // goes on to send a callback.
        synchronized (this) {
            if (!canCallbackFlag) {
                MSDKLog.d("[ " + baseParams.seqID + " ] callback already !");
                return;
            }
            canCallbackFlag = false;
        }

        // Error codes 0, 1 and 2 map to 12, 6 and 19. Any other code keeps -1; for example,
        // errorCode 5 reports retCode -1.
        int retCode = -1;
        if (errorCode == 0) {
            retCode = 12;
        } else if (errorCode == 1) {
            retCode = 6;
        } else if (errorCode == 2) {
            retCode = 19;
        }
        //当前是获取经纬度接口
        if (baseParams.methodID == 1211) {
            // Method ID 1211 gets a location result with zeroed coordinates on callback 1201.
            // Every other method ID gets a relation result on 1202.
            MSDKLBSLocationRet ret = new MSDKLBSLocationRet(retCode);
            ret.methodNameID = baseParams.methodID;
            ret.latitude = 0;
            ret.longitude = 0;
            IT.onPluginRetCallback(1201, ret, baseParams.seqID);
        } else {
            MSDKRet ret = new MSDKLBSRelationRet(retCode);
            ret.methodNameID = baseParams.methodID;
            IT.onPluginRetCallback(1202, ret, baseParams.seqID);
        }
    }

    public void onSuccess(int requestCode, Location location, final MSDKBaseParams baseParams) {
        MSDKLog.d("[ " + baseParams.seqID + " ] get location success, resultCode : " + requestCode);
        synchronized (this) {
            if (!canCallbackFlag) {
                MSDKLog.d("[ " + baseParams.seqID + " ] callback already !");
                return;
            }
            canCallbackFlag = false;
        }

        //Get basic attribute <imei、imsi>
        JSONObject endAttr = new JSONObject();
        try {
            endAttr.put("imei", "");
            endAttr.put("imsi", "");
        } catch (Exception e) {
            MSDKLog.e("[ " + baseParams.seqID + " ] basic attribute failed : " + e.getMessage());
        }

        //Get cellInfo in cache
        JSONArray cellJsonArray = new JSONArray();
        // The service's cached vectors are shared. Looping while holding the vector's own lock,
        // the same lock its methods use, keeps other writers from changing it mid-iteration. Null
        // entries are skipped.
        Vector<MSDKCellInfo> mCellInfoList = MSDKLocationService.getInstance().getCellInfoList();
        synchronized (mCellInfoList) {
            for (MSDKCellInfo cellInfo : mCellInfoList) {
                if (cellInfo != null) {
                    cellJsonArray.put(cellInfo.toJSONObject());
                }
            }
        }

        //Get wifiInfo in cache
        JSONArray wifiJsonArray = new JSONArray();
        Vector<MSDKWiFiInfo> mWifiInfoList = MSDKLocationService.getInstance().getWifiInfoList();
        synchronized (mWifiInfoList) {
            for (MSDKWiFiInfo wifiInfo : mWifiInfoList) {
                if (wifiInfo != null) {
                    wifiJsonArray.put(wifiInfo.toJSONObject());
                }
            }
        }

        //Return location request valid data <gps, cell, wifi>
        MSDKLBSLocationPluginInfo locationInfo = new MSDKLBSLocationPluginInfo(0);
        // A null fix still reports success: the coordinates keep the values the constructor gave
        // them, and only the attribute, cell and Wi-Fi strings are filled.
        if (location != null) {
            locationInfo.longitude = location.getLongitude();
            locationInfo.latitude = location.getLatitude();
        }
        locationInfo.attribute = endAttr.toString();
        locationInfo.cells = cellJsonArray.toString();
        locationInfo.wifis = wifiJsonArray.toString();

        // The seqID is stored in the result and also passed as the callback's sequence argument.
        locationInfo.seqID = baseParams.seqID;
        locationInfo.methodNameID = baseParams.methodID;
        IT.onPluginRetCallback(1205, locationInfo, locationInfo.seqID);
    }
}
