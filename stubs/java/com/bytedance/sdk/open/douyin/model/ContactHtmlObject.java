/*
 * Stand-in for the Douyin open SDK (third party, not served by a registry): a link card sent to contacts.
 */
package com.bytedance.sdk.open.douyin.model;

import android.os.Bundle;

public class ContactHtmlObject {
    private String html;
    private String title;
    private String discription;
    private String thumbUrl;

    public void setHtml(String html) {
        this.html = html;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDiscription(String discription) {
        this.discription = discription;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void toBundle(Bundle bundle) {
        bundle.putStringArray("douyin.contact.html", new String[] {html, title, discription, thumbUrl});
    }
}
