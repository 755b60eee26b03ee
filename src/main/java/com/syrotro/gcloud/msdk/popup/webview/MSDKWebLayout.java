/*
 * Builds the popup's content view: it inflates a layout, places a WebView in its container, and
 * wires three buttons that relay user actions to an IMSDKJSCall callback. Each load method stores
 * a page source, the callback and a LoadType, then calls load(); the refresh button later reuses
 * the stored source the same way. Pages reach the callback through three routes: the close and
 * back buttons (SKIP, CANCEL), JSON messages passed to prompt(), and methods exposed to JavaScript
 * that report COMMIT with a JSON payload. Main-frame load errors and SSL errors blank the page and
 * reveal the refresh button.
 */
package com.syrotro.gcloud.msdk.popup.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syrotro.gcloud.msdk.popup.IMSDKPopupWindowCallback.Action;
import com.syrotro.gcloud.msdk.popup.base.IMSDKDialogLayout;
import com.syrotro.gcloud.msdk.popup.config.MSDKPopupConfig;
import com.syrotro.gcloud.msdk.popup.utils.CommonUtils;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;
import com.syrotro.gcloud.msdk.popup.utils.ResUtils;

import java.io.File;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKWebLayout implements IMSDKDialogLayout {
    private static final     String    TAG = "MSDKWebDialog";

    private View contentView;
    private WebView webView;
    private ImageView closeButton;
    private ImageView backButton;
    private ImageView refreshButton;

    /**
     * Selects which of the four source fields load() reads; the other fields can keep values from
     * earlier loads without effect.
     */
    private LoadType        loadType;
    private String          htmlUrl;
    private String          htmlAsset;
    private File            htmlFile;
    private String          htmlContent;
    /**
     * Replaced on every load call; each use checks it for null first.
     */
    private IMSDKJSCall     msdkJsCall;

    private enum LoadType{
        HTML_FILE,
        HTML_CONTENT,
        HTML_ASSET,
        HTML_URL,
    }

    /**
     * The WebView is built with the application context and not the Activity, and the views are
     * looked up by resource name through ResUtils.
     */
    public MSDKWebLayout(Activity context){
        LayoutInflater inflater = context.getLayoutInflater();
        int layoutId = ResUtils.getLayoutId(context,"msdkpopup_dialog_webview_layout");
        contentView = inflater.inflate(layoutId, null);
        Context applicationContext = context.getApplicationContext();
        // initWebView creates webView, so it must run before the view is added to the container.
        initWebView(applicationContext);
        int containerId = ResUtils.getId(context, "msdkpopup_webview_dialog_container");
        RelativeLayout container = contentView.findViewById(containerId);
        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        container.addView(webView,containerLayoutParams);
        // 关闭按钮
        int closeId = ResUtils.getId(context, "msdkpopup_webview_dialog_close");
        closeButton = contentView.findViewById(closeId);
        // The close button reports SKIP with an empty message.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (msdkJsCall != null) {
                    msdkJsCall.onJSCall(Action.SKIP, "");
                }
            }
        });
        // 后退按钮
        int backId = ResUtils.getId(context, "msdkpopup_webview_dialog_back");
        backButton = contentView.findViewById(backId);
        // The back button reports CANCEL with an empty message.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (msdkJsCall != null) {
                    msdkJsCall.onJSCall(Action.CANCEL, "");
                }
            }
        });
        // 刷新按钮
        int refreshId = ResUtils.getId(context, "msdkpopup_webview_dialog_refresh");
        refreshButton = contentView.findViewById(refreshId);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The refresh button hides itself and repeats the last load; if the page fails
                // again, dealWithWebError shows it again.
                refreshButton.setVisibility(View.GONE);
                load();
            }
        });
        // All buttons start hidden; setWindowType then shows the one that fits the window.
        resetButtonsVisibility();
    }

    @Override
    public View getLayout() {
        return contentView;
    }

    /**
     * 处理网络错误，停止操作，然后设置 url 的 href 为空，加载reload按钮，用来做刷新按钮
     */
    private void dealWithWebError(WebView webView){
        try{
            webView.stopLoading();
        }catch (Exception e){
            MSDKPopupLog.e(TAG,e.toString());
        }
        try{
            webView.clearView();
        }catch (Exception e){
            MSDKPopupLog.e(TAG,e.toString());
        }
        webView.loadUrl("about:blank");
        refreshButton.setVisibility(View.VISIBLE);
    }

    /**
     * CAN_SKIP shows only close and NO_SKIP shows only back; any other type leaves all three
     * hidden.
     */
    public void setWindowType(MSDKPopupConfig.WindowType type){
        resetButtonsVisibility();
        switch (type){
            case CAN_SKIP:closeButton.setVisibility(View.VISIBLE);break;
            case NO_SKIP:backButton.setVisibility(View.VISIBLE);break;
        }
    }

    public void loadUrl(String url,IMSDKJSCall callback){
        msdkJsCall = callback;
        htmlUrl = url;
        loadType = LoadType.HTML_URL;
        load();
    }

    public void loadFromAssets(String path,IMSDKJSCall callback){
        msdkJsCall = callback;
        htmlAsset = path;
        loadType = LoadType.HTML_ASSET;
        load();
    }

    public void loadHtml(File file,IMSDKJSCall  callback){
        msdkJsCall = callback;
        htmlFile = file;
        loadType = LoadType.HTML_FILE;
        load();
    }

    public void loadHtml(String content,IMSDKJSCall callback){
        msdkJsCall = callback;
        htmlContent = content;
        loadType = LoadType.HTML_CONTENT;
        load();
    }

    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
            // 开启js
            webView.getSettings().setJavaScriptEnabled(true);
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            // Turning JavaScript off while paused stops page scripts from running in the
            // background.
            webView.onPause();
            // 关闭js
            webView.getSettings().setJavaScriptEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void removeFromParent() {
        if(contentView != null){
            ViewParent parent = contentView.getParent();
            if(parent != null && parent instanceof ViewGroup){
                ViewGroup parentContainer = (ViewGroup) parent;
                parentContainer.removeView(contentView);
            }
        }
    }

    private void load(){
        // The cache is cleared before every load; together with LOAD_NO_CACHE, this makes each
        // load fetch the page fresh.
        webView.clearCache(true);
        switch (loadType){
            case HTML_ASSET:if(!TextUtils.isEmpty(htmlAsset)){
                webView.loadUrl("file:///android_asset/" + htmlAsset);}break;
            case HTML_CONTENT:if(!TextUtils.isEmpty(htmlContent)){
                // A null base URL means relative links in the inline HTML have no origin to
                // resolve against.
                webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);}break;
            case HTML_FILE:if(htmlFile != null && htmlFile.exists()) {
                webView.loadUrl("file://" + htmlFile.getAbsolutePath());
            }break;
            case HTML_URL:if(!TextUtils.isEmpty(htmlUrl)){
                webView.loadUrl(htmlUrl);}
        }
    }

    private void destroyWebView() {
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }


    private void initViewSetting() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // 支持插件
        settings.setPluginState(WebSettings.PluginState.ON);
        // 设置适应屏幕
        settings.setUseWideViewPort(true);
        // 缩放适应屏幕显示
        settings.setLoadWithOverviewMode(true);
        // 不支持缩放
        settings.setSupportZoom(false);
        // 设置是否出现缩放工具
        settings.setBuiltInZoomControls(false);                 // 是否显示缩放按钮
        settings.setDisplayZoomControls(true);                // 显示缩放控件
        // 设置 cache 模式
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);  // 支持自动加载图片
        settings.setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);       // 允许混合模式
        }
        settings.setSavePassword(false);
        settings.setDefaultFontSize(25);
    }

    @SuppressLint("JavascriptInterface")
    private void initWebView(final Context context) {
        webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        initViewSetting();
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // These defaults stay in the log on older APIs: on API 21 and 22 only the URL is
                // filled in, and the code stays -1.
                String requestUrl = "";
                int errorCode = -1;
                String description = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    requestUrl = request.getUrl().toString();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        errorCode = error.getErrorCode();
                        description = error.getDescription().toString();
                    }
                }
                MSDKPopupLog.e(String.format("onReceivedError, requestUrl = %s, error = [code: %d, desc: %s]", requestUrl, errorCode, description));
                // On API 21+ only main-frame failures blank the page, while failed subresources
                // are only logged; below API 21 the request is not examined at all.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || request.isForMainFrame()) {
                    dealWithWebError(view);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // SSL errors take the same path as load errors: loading stops, the page is blanked
                // and refresh is offered.
                dealWithWebError(view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true below means the WebView never follows a clicked link itself. URLs
                // that CommonUtils.isSystemScheme accepts are opened with ACTION_VIEW, and all
                // others are parsed as intent URIs.
                if (CommonUtils.isSystemScheme(url)) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    webView.getContext().startActivity(intent);
                } else {
                    try {
                        final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // The component and selector are cleared so that the parsed intent is
                        // resolved only by its action, data and the BROWSABLE category.
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                        webView.getContext().startActivity(intent);
                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        // If parsing fails or no activity can handle the intent, the error is only
                        // logged and the current page stays.
                        MSDKPopupLog.e(TAG, "shouldOverrideUrlLoading, error: "+e.toString());
                    }
                }

                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {

            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // 处理 js 中的自定义JS消息
                if(!TextUtils.isEmpty(message)){
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        Object actionObj = jsonObject.opt("action");
                        if(actionObj != null && actionObj instanceof  String){
                            // optString returns an empty string when "msg" is absent.
                            String msg = jsonObject.optString("msg");
                            if(msdkJsCall != null){
                                msdkJsCall.onJSCall(Action.valueOfString((String) actionObj),msg);
                            }
                        }
                    } catch (JSONException e) {
                        MSDKPopupLog.e("onJsPrompt, e = "+e.toString());
                    }
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are passed to an external app with ACTION_VIEW; NEW_TASK is needed
                // because context is the application context.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        // Makes this object's @JavascriptInterface methods callable from page scripts under the
        // name given here.
        webView.addJavascriptInterface(this,"__wxOpenSdk");
    }

    /**
     * js 取消事件
     */
    @JavascriptInterface
    public void onCancel(String msg){
        if(msdkJsCall != null){
            try {
                JSONObject result = new JSONObject();
                result.put("action","cancel");
                result.put("msg",msg);
                msdkJsCall.onJSCall(Action.COMMIT,result.toString());
            } catch (JSONException e) {
                MSDKPopupLog.e(e.toString());
            }
        }
    }

    /**
     * js 确认事件
     */
    @JavascriptInterface
    public void onConfirm(String msg){
        if(msdkJsCall != null){
            try {
                JSONObject result = new JSONObject();
                result.put("action","confirm");
                result.put("msg",msg);
                msdkJsCall.onJSCall(Action.COMMIT,result.toString());
            } catch (JSONException e) {
                MSDKPopupLog.e(e.toString());
            }
        }
    }

    /**
     * js 拒绝事件
     */
    @JavascriptInterface
    public void onReject(String msg){
        if(msdkJsCall != null){
            try {
                JSONObject result = new JSONObject();
                result.put("action","reject");
                result.put("msg",msg);
                msdkJsCall.onJSCall(Action.COMMIT,result.toString());
            } catch (JSONException e) {
                MSDKPopupLog.e(e.toString());
            }
        }
    }

    /**
     * js 获取文案事件
     */
    @JavascriptInterface
    public String onGetWording(){
        // Pages that call this always receive an empty string.
        return "";
    }

    private void resetButtonsVisibility(){
        // All three buttons are hidden, so each caller starts from the same state.
        closeButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
    }
}
