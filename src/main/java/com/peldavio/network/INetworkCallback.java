/*
 * Receives the HttpUtils.Response of a network request through onResopnse.
 */
package com.peldavio.network;

public interface INetworkCallback {
    void onResopnse(HttpUtils.Response response);
}
