/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): the answer to a send-to-contacts request
 * (shrunk name c_2).
 */
package com.bytedance.sdk.open.douyin;

import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class c_2 extends BaseResp {
}
