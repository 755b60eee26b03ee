/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): the mini-app anchor of a share.
 */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

public class MicroAppInfo {
    private String appId;
    private String appTitle;
    private String description;
    private String appUrl;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void toBundle(Bundle bundle) {
        bundle.putStringArray("douyin.share.micro_app", new String[] {appId, appTitle, description, appUrl});
    }
}
