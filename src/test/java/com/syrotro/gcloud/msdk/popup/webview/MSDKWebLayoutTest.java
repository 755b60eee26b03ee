/*
 * Drives MSDKWebLayout inside a Robolectric GameActivity and inspects the WebView it creates
 * through Robolectric's shadow. Each test loads content first, because close, refresh and page
 * messages report to the IMSDKJSCall passed with that load. The callback records each report as
 * "ACTION msg" in calls, so assertions compare plain strings. Buttons are found by resource name,
 * and the WebView is taken as the first child of the dialog container.
 */
package com.syrotro.gcloud.msdk.popup.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.epicgames.ue4.GameActivity;
import com.syrotro.gcloud.msdk.popup.IMSDKPopupWindowCallback.Action;
import com.syrotro.gcloud.msdk.popup.config.MSDKPopupConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MSDKWebLayoutTest {
    /**
     * Collects callback reports in arrival order; JUnit builds a new test instance per test, so
     * each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private final IMSDKJSCall call = (action, msg) -> calls.add(action + " " + msg);
    private Activity activity;
    private MSDKWebLayout layout;
    private WebView web;

    @Before
    public void show() {
        // setup() takes the activity through create, start and resume, so the layout gets a live
        // context and resources.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        layout = new MSDKWebLayout(activity);
        activity.setContentView(layout.getLayout());
        // The layout puts its WebView at child index 0 of this container; the cast throws
        // ClassCastException if another view is placed there.
        web = (WebView) ((ViewGroup) find("msdkpopup_webview_dialog_container")).getChildAt(0);
    }

    /**
     * Looks up the view id by name at run time through getIdentifier, so the test needs no
     * generated R class for these ids.
     */
    private View find(String name) {
        return layout.getLayout().findViewById(
                activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void loadsUrlAssetAndHtml() {
        layout.loadUrl("https://popup.example/notice", call);
        assertEquals("https://popup.example/notice", shadowOf(web).getLastLoadedUrl());
        layout.loadFromAssets("popup/notice.html", call);
        assertEquals("file:///android_asset/popup/notice.html", shadowOf(web).getLastLoadedUrl());
        // HTML goes through loadDataWithBaseURL, so it is checked through the shadow's record of
        // that call rather than the last loaded URL.
        layout.loadHtml("<p>hello</p>", call);
        assertEquals("<p>hello</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void closeBackAndRefreshWork() {
        layout.loadUrl("https://popup.example/notice", call);
        // With CAN_SKIP only the close button shows; NO_SKIP brings the back button. The clicks
        // report SKIP and CANCEL with empty messages, which gives the string "[SKIP , CANCEL ]".
        layout.setWindowType(MSDKPopupConfig.WindowType.CAN_SKIP);
        assertEquals(View.VISIBLE, find("msdkpopup_webview_dialog_close").getVisibility());
        assertEquals(View.GONE, find("msdkpopup_webview_dialog_back").getVisibility());
        find("msdkpopup_webview_dialog_close").performClick();
        layout.setWindowType(MSDKPopupConfig.WindowType.NO_SKIP);
        find("msdkpopup_webview_dialog_back").performClick();
        assertEquals("[SKIP , CANCEL ]", calls.toString());

        // An SSL error, passed here with a null handler and a null error, makes the client load
        // about:blank and show the refresh button. Clicking refresh hides it and reloads the URL
        // kept from the earlier loadUrl.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, null, null);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        View refresh = find("msdkpopup_webview_dialog_refresh");
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        assertEquals(View.GONE, refresh.getVisibility());
        assertEquals("https://popup.example/notice", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageMessagesReachTheCallerWithTheirAction() {
        layout.loadHtml("<p>policy</p>", call);
        // onConfirm, onCancel and onReject each wrap their text as a JSON object with the matching
        // action and report it as COMMIT, in call order.
        layout.onConfirm("yes");
        layout.onCancel("no");
        layout.onReject("never");
        assertEquals("", layout.onGetWording());
        // A prompt whose text is JSON reports its action as SKIP with its msg. The second prompt
        // is not JSON and adds no report, so four reports remain.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, "", "{\"action\":\"skip\",\"msg\":\"later\"}", "", null);
        shadowOf(web).getWebChromeClient().onJsPrompt(web, "", "not json", "", null);
        assertEquals(4, calls.size());
        assertEquals("COMMIT {\"action\":\"confirm\",\"msg\":\"yes\"}", calls.get(0));
        assertEquals("COMMIT {\"action\":\"cancel\",\"msg\":\"no\"}", calls.get(1));
        assertEquals("COMMIT {\"action\":\"reject\",\"msg\":\"never\"}", calls.get(2));
        assertEquals("SKIP later", calls.get(3));
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void phoneLinkOpensTheDialer() {
        layout.loadUrl("https://popup.example/notice", call);
        // A tel: link is taken over (true) and opened as an ACTION_VIEW intent instead of being
        // loaded in the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        Intent dial = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // A download start opens an activity for the download URL.
        shadowOf(web).getDownloadListener().onDownloadStart("https://popup.example/app.apk", "", "", "application/octet-stream", 10);
        assertEquals("https://popup.example/app.apk", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void linkNoAppHandlesAndFailedImageKeepThePage() {
        layout.loadUrl("https://popup.example/notice", call);
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // The link still counts as handled, so that failure is caught inside the client.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/business"));

        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://popup.example/banner.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceError notFound = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        };
        // A failed sub-resource (isForMainFrame false) must leave the page loaded and the refresh
        // button hidden, unlike the SSL error in the previous test.
        shadowOf(web).getWebViewClient().onReceivedError(web, image, notFound);
        assertEquals("https://popup.example/notice", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, find("msdkpopup_webview_dialog_refresh").getVisibility());
    }
}
