package com.torvito;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/*
 * A simple class inherit WebView to handle the Html here.
 */

class AdWebView extends WebView {
    private static final String TAG = "[TorviTo]AdWebView";
    private AdsHandleInterface mAdsHandle;
    /**
     * Makes onLoad fire once per setHtml, which resets it.
     */
    private boolean mOnload = false;

    public AdWebView(Context context) {
        this(context, null);
    }

    public AdWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //set call back function here
    public void setListener(AdsHandleInterface adHandle) {
        mAdsHandle = adHandle;
    }

    /*
     * remove any touch listener and enable JavaScript,
     * so the html code can handle the touch event.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public void enableTouch() {
        // With no touch listener and JavaScript on, taps reach the ad's own HTML.
        setOnTouchListener(null);
        getSettings().setJavaScriptEnabled(true);
    }

    @SuppressLint("InlinedApi")
    public void init() {
        //setup WebView and stopped Hardware acceleration here.
        this.setDrawingCacheEnabled(true);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        setWebViewClient(new WebViewClient() {
            /*
             * event trigger by clicked ad or link from html
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("close://now")) {
                    return mAdsHandle.onClose();
                } else if (url.contains("http")) {
                    return mAdsHandle.onClick();
                }
                // Other schemes get the default WebView handling.
                return super.shouldOverrideUrlLoading(view, url);
            }

            /*
             * event trigger when page finish load
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mOnload) {
                    mOnload = true;
                    mAdsHandle.onLoad();
                }
            }
        });
    }

    /*
     * show a webview
     */
    public void show() {
        this.setVisibility(View.VISIBLE);
    }

    /*
     * hide a webview
     */
    public void hide() {
        this.setVisibility(View.INVISIBLE);
    }

    /*
     * assign a content to webview according to a ad position
     */
    public void setHtml(String html) {
        mOnload = false;
        // Clears the previous ad before the new HTML is loaded.
        this.loadUrl("about:blank");
        this.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        // A transparent background lets the parent view show around the ad.
        this.setBackgroundColor(Color.TRANSPARENT);
    }
}
