/*
 * Empty marker interface; MMCodecSdk.SetCallback takes an instance together with a class.
 */
package com.rallaria.pandora.srp.sdk;

public interface RecordCallback {
}
