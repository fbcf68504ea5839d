/*
 * Attaching registers the view with CompanionAdManager and detaching unregisters it, so the
 * manager's display, fail and hide calls reach only views in a window. display creates one WebView
 * on first use and reuses it across banners. It loads an iframe URL directly, or wraps HTML or a
 * static image in a page, linked to the click-through when there is one. hide destroys the
 * WebView, so the next display builds a new one; the listener is told around each step.
 */
package com.obleno.sdk.companionView;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obleno.sdk.ads.managers.CompanionAdManager;
import com.obleno.sdk.csapi.adinfo.vast.inline.companion.CompanionAd;

/**
 * A slot in the host's layout where companion banners show. While it is attached to a window it
 * is the SDK's companion container; a tap on a banner opens its click-through in the browser.
 */
public class OblenoCompanionView extends FrameLayout {
    private OblenoCompanionListener listener;
    private WebView webView;

    public OblenoCompanionView(Context context) {
        super(context);
    }

    public OblenoCompanionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OblenoCompanionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCompanionListener(OblenoCompanionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CompanionAdManager.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        CompanionAdManager.unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Shows the banner; call on the main thread.
     */
    public void display(final CompanionAd companion) {
        if (listener != null) {
            listener.onCompanionViewWillLoadAd(this);
        }
        if (webView == null) {
            webView = new WebView(getContext());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation the page tries goes to an outside app, and the WebView
                    // never loads it itself. NEW_TASK is needed because the context may not be an
                    // activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    return true;
                }
            });
            addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // An iframe resource takes precedence over HTML, and HTML over a static image.
        if (companion.iFrameResource != null) {
            webView.loadUrl(companion.iFrameResource);
        } else {
            String html = companion.htmlResource != null ? companion.htmlResource : "<img src=\"" + companion.staticResource + "\" style=\"width:100%\"/>";
            if (companion.getClickThrough() != null) {
                // Wrapping the banner in a link sends a tap through shouldOverrideUrlLoading.
                html = "<a href=\"" + companion.getClickThrough() + "\">" + html + "</a>";
            }
            // A zero body margin lets the banner fill the view.
            webView.loadDataWithBaseURL(null, "<html><body style=\"margin:0\">" + html + "</body></html>", "text/html", "UTF-8", null);
        }
        // hide does not change visibility. A view hidden by the host shows again here.
        setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onCompanionViewDidDisplayAd(this);
        }
    }

    public void fail(String errorDescription, String errorDetail) {
        if (listener != null) {
            listener.onCompanionViewDidFailToDisplay(this, errorDescription, errorDetail);
        }
    }

    /**
     * Takes the banner down once it no longer belongs to what plays.
     */
    public void hide() {
        // Without a banner nothing is removed and the listener is not called, so it hears
        // out-of-context once per banner shown.
        if (webView == null) {
            return;
        }
        removeView(webView);
        // Destroyed after removal. The null lets display build a fresh WebView.
        webView.destroy();
        webView = null;
        if (listener != null) {
            listener.onCompanionViewOutOfContext(this);
        }
    }
}
