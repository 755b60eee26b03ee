/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): a common-ability request.
 */
package com.bytedance.sdk.open.aweme.commonability;

import com.bytedance.sdk.open.aweme.common.model.BaseReq;

public class CommonAbility {
    public static class Request extends BaseReq {
    }
}
