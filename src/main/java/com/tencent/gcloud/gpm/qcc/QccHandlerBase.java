/*
 * Builds and caches one QccJudgerMultiVersion.QCCParam describing the device for subclasses, using
 * brand, model, memory and CPU figures from the DeviceInfoHelper passed at construction, GPU
 * strings from the caller or EngineMetaInfoHandler, and SoC strings from native and system
 * helpers. Text fields are trimmed and lower-cased with the English locale so later comparisons do
 * not depend on case or the device locale.
 */
package com.tencent.gcloud.gpm.qcc;

import android.content.Context;

import com.tencent.gcloud.gpm.apm.EngineMetaInfoHandler;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.Locale;

public class QccHandlerBase
{
    protected DeviceInfoHelper                  mDeviceInfoHelper;

    protected Context                           mContext        = null;
    /**
     * Stays null until initQccParam runs, then holds the normalized device description.
     */
    protected QccJudgerMultiVersion.QCCParam    mDeviceParam    = null;
    
    protected QccHandlerBase(Context context, DeviceInfoHelper deviceInfoHelper)
    {
        mContext    = context;
        mDeviceInfoHelper   = deviceInfoHelper;
    }
    
    protected void initQccParam(String glVendor, String glRenderer)
    {
        // Only the first call builds the parameters; later calls return at once and ignore their
        // vendor and renderer arguments.
        if(mDeviceParam != null) return;

        mDeviceParam = new QccJudgerMultiVersion.QCCParam();

        mDeviceParam.manu         = mDeviceInfoHelper.mQccBrand.trim().toLowerCase(Locale.ENGLISH);
        if(mDeviceParam.manu == null)
        {
            mDeviceParam.manu     = "na";
        }
        mDeviceParam.model        = mDeviceInfoHelper.mModel.trim().toLowerCase(Locale.ENGLISH);
        if(mDeviceParam.model == null)
            mDeviceParam.model    = "na";

        if(glVendor != null)
        {
            mDeviceParam.gpuVendor    = glVendor.trim().toLowerCase(Locale.ENGLISH);
        }
        if(glRenderer != null)
        {
            mDeviceParam.gpuRenderer  = glRenderer.trim().toLowerCase(Locale.ENGLISH);
        }

        EngineMetaInfoHandler.GpuInfo   gpuInfo = EngineMetaInfoHandler.getGpuInfo(mContext, false);
        // Always taken from the SDK's own GPU query, even when the caller supplies GL strings.
        mDeviceParam.sdkGpuRenderer  = gpuInfo.getRender().trim().toLowerCase(Locale.ENGLISH);
        // If either GL string is missing, both are replaced from the same query so vendor and
        // renderer stay a matching pair.
        if(mDeviceParam.gpuVendor == null || mDeviceParam.gpuRenderer == null)
        {
            mDeviceParam.gpuVendor    = gpuInfo.getVendor().trim().toLowerCase(Locale.ENGLISH);
            mDeviceParam.gpuRenderer  = gpuInfo.getRender().trim().toLowerCase(Locale.ENGLISH);
        }
        if(mDeviceParam.gpuVendor == null)
            mDeviceParam.gpuVendor    = "na";
        if(mDeviceParam.gpuRenderer == null)
            mDeviceParam.gpuRenderer  = "na";
        
        if(mDeviceParam.sdkGpuRenderer == null)
        	mDeviceParam.sdkGpuRenderer = "na";
        
        GPMLogger.w(String.format("Vendor: %s, Render: %s", mDeviceParam.gpuVendor, mDeviceParam.gpuRenderer));

        //cpu相关
        mDeviceParam.socPlat      = GPMNativeHelper.getPlatformInfo();
        if(mDeviceParam.socPlat == null)
            mDeviceParam.socPlat  = "na";
        mDeviceParam.socPlat      = mDeviceParam.socPlat.trim().toLowerCase(Locale.ENGLISH);

        mDeviceParam.socHardware  = DeviceInfoHelper.getHardwareInfo();
        mDeviceParam.socHardware  = mDeviceParam.socHardware.trim().toLowerCase(Locale.ENGLISH);
        if(mDeviceParam.socHardware == null)
            mDeviceParam.socHardware  = "na";

        // Rounds total memory up to a multiple of 1024, e.g. 3900 gives (3900 + 1023) / 1024 = 4,
        // then 4 * 1024 = 4096.
        mDeviceParam.ram          = ((int)mDeviceInfoHelper.mTotalMem + 1023)/1024 * 1024;
        mDeviceParam.cpuCore      = (int)mDeviceInfoHelper.mCpuCore;
        mDeviceParam.cpuFreq      = (int)mDeviceInfoHelper.mMaxCpuFreq;
        // Any frequency under 100, including zero, is replaced by the fixed value.
        if(mDeviceParam.cpuFreq < 100)  // 取不到频率,补在这里
        {
            mDeviceParam.cpuFreq = 3000;
        }

        // resolution 固定为1024
        mDeviceParam.resolution   = 1024;

        GPMLogger.d(mDeviceParam.toString());
    }

}
