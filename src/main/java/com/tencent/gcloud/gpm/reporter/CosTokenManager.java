/*
 * Holds one set of upload credentials for an object store and builds a per-upload target from
 * them. updateCosToken replaces the stored bean only when all six required fields are present.
 * updatePayloadFileName then uses that bean to derive a unique object path, the HTTPS upload URL
 * and a customer key with its MD5, and passes the URL to native code. The singleton and its bean
 * are shared, and the two token accessors are synchronized on the instance.
 */
package com.tencent.gcloud.gpm.reporter;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.AttachmentUtil;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.Utils;

import java.util.Map;
import java.util.UUID;

public class CosTokenManager
{
    public static final int COS_SIGNATURE_EXPIRES = 15 * 60;
    public static final String HTTP = "https";
    public static final String CUSTOMER_ALGORITHM = "AES256";
    public static final String UPLOAD_METHOD = "PUT";
    public static final String X_COS_STORAGE_CLASS = "STANDARD_IA";

    private static CosTokenManager sInstance = null;
    public synchronized static CosTokenManager getInstance()
    {
        if (sInstance == null)
            sInstance = new CosTokenManager();
        return sInstance;
    }

    private CosTokenBean tokenBean = null;

    public synchronized CosTokenBean getTokenBean() {
        return this.tokenBean;
    }

    public synchronized void updateCosToken(Map<String, String> map)
    {
        try
        {
            if(map == null || map.isEmpty()) {
                GPMLogger.d("[OPE_BIN] update token failed: map is empty");
                return;
            }

            // If any required field is empty, the previous bean is kept unchanged.
            if(Utils.isEmpty(map.get("bucket")) || Utils.isEmpty(map.get("region")) || Utils.isEmpty(map.get("domain")) || Utils.isEmpty(map.get("tmpSecretId")) || Utils.isEmpty(map.get("tmpSecretKey")) || Utils.isEmpty(map.get("sessionToken"))) {
                GPMLogger.d("[OPE_BIN]token field is empty");
                return;
            }

            // A fresh bean drops the path, URL and keys set by an earlier updatePayloadFileName
            // until that method is called again.
            tokenBean = new CosTokenBean();

            tokenBean.bucket = map.get("bucket");
            tokenBean.region = map.get("region");
            tokenBean.domain = map.get("domain");
            tokenBean.tmpSecretId = map.get("tmpSecretId");
            tokenBean.tmpSecretKey = map.get("tmpSecretKey");
            tokenBean.sessionToken = map.get("sessionToken");
            // Optional field; it may be null.
            tokenBean.storage = map.get("xcosStorageClass");

            tokenBean.print();

        }
        catch (Throwable throwable)
        {
            GPMLogger.e("[OPE_BIN]update token failed");
            GPMLogger.e(throwable.getMessage());
        }
    }

    void updatePayloadFileName(String fileName) {

        try {

            if(tokenBean == null) return;

            fileName += UUID.randomUUID().toString();
            fileName += ".zip";

            tokenBean.uriPath = "/" + fileName;
            tokenBean.uploadUrl = HTTP + "://" + tokenBean.domain + tokenBean.uriPath;

            // 把上传文件地址交给native层，便于上报关联该文件
            GPMNativeHelper.setCosFilePath(tokenBean.uploadUrl);

            // The key and its MD5 both come from the same suffixed name, so they stay paired with
            // the object path just set.
            String alignedString = Utils.alignString2Len32(fileName);
            tokenBean.customerKey = AttachmentUtil.toBase64String(alignedString);
            tokenBean.customerKeyMd5 = AttachmentUtil.toMd5ByteToBase64String(alignedString);

            GPMLogger.d("OPE_BIN upload url: " + tokenBean.uploadUrl);

        } catch (Exception e) {

        }
    }
}
