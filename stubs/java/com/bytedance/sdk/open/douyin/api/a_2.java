/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): the open API (shrunk name api.a_2), the
 * same interface as the SDK's douyin.e.a_2.
 */
package com.bytedance.sdk.open.douyin.api;

public interface a_2 extends com.bytedance.sdk.open.douyin.e.a_2 {
}
