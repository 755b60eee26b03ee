/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): the Douyin app's answer: error code 0 is success,
 * -2 is cancel.
 */
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseResp {
    public int errorCode;
    public String errorMsg;

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public boolean isCancel() {
        return errorCode == -2;
    }
}
