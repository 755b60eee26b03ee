/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): the open-platform config (shrunk name
 * a_2) with the app's client key.
 */
package com.bytedance.sdk.open.douyin;

public class a_2 {
    public final String clientKey;

    public a_2(String clientKey) {
        this.clientKey = clientKey;
    }
}
