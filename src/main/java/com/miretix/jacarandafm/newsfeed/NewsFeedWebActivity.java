package com.miretix.jacarandafm.newsfeed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.miretix.jacarandafm.CustomStreamPlayerService;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.LogUtil;
import com.renravio.stream.Song;
import com.renravio.stream.StreamPlayerServiceListener;
import com.renravio.stream.StreamPlayerServiceMonitor;
import com.renravio.stream.StreamState;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a news article in a web view, titled with the article's title. It stays bound to the stream player
 * service so it closes when that service terminates.
 */
public class NewsFeedWebActivity extends AppCompatActivity {
    private static final String TAG = "NewsFeedWebActivity";

    public static final String NEWS_FEED_INTENT_EXTRA_KEY_NEWS_URL = "com.renravio.newsfeed.NEWS_FEED_INTENT_KEY_NEWS_URL";
    public static final String NEWS_FEED_INTENT_EXTRA_KEY_NEWS_TITLE = "com.renravio.newsfeed.NEWS_FEED_INTENT_KEY_NEWS_TITLE";

    private static final String HTTP_HEADER_NATIVE_KEY = "NATIVE";
    private static final String HTTP_HEADER_NATIVE_VALUE = "ANDROID";
    private static final String HTTP_QUERY_STRING_SIZE_KEY = "size";
    private static final String HTTP_QUERY_STRING_SIZE_VALUE = "minimal";

    private RelativeLayout webViewContainer;
    private ProgressBar pgbNewsFeedWebView;
    private WebView webView;

    private boolean serviceBound = false;
    private StreamPlayerServiceMonitor serviceMonitor = null;

    private final StreamPlayerServiceListener streamPlayerServiceListener = new StreamPlayerServiceListener() {
        @Override
        public void onServiceTermination() {
            // Nothing is left to play, so the article closes too.
            finish();
        }

        @Override
        public void onSongChanged(Song song, boolean isFirstSongOnFirstLoad) {
        }

        @Override
        public void onStreamPlayerStateChanged(StreamState streamState) {
        }

        @Override
        public void onPlayerException(Throwable throwable) {
        }

        @Override
        public void onStreamPlayerServiceAnomaly(Throwable throwable) {
        }

        @Override
        public void onMute() {
        }

        @Override
        public void onUnMute() {
        }

        @Override
        public void onVolumeChanged(int volume) {
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMonitor = (StreamPlayerServiceMonitor) service;
            serviceBound = true;
            serviceMonitor.registerListener(streamPlayerServiceListener);
            LogUtil.v(TAG, "NewsFeedWebActivity's StreamPlayerServiceListener has been added");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            serviceMonitor = null;
            LogUtil.v(TAG, "NewsFeedWebActivity Unbound from StreamPlayerService");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_feed_web);

        String newsUrl = getIntent().getStringExtra(NEWS_FEED_INTENT_EXTRA_KEY_NEWS_URL);
        String newsTitle = getIntent().getStringExtra(NEWS_FEED_INTENT_EXTRA_KEY_NEWS_TITLE);

        webViewContainer = (RelativeLayout) findViewById(R.id.rlNewsFeedWeb);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tlbNewsFeedPage);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(newsTitle);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Bound before the URL check, so an early finish still unbinds in onDestroy.
        bindService(new Intent(this, CustomStreamPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        if (TextUtils.isEmpty(newsUrl)) {
            LogUtil.w(TAG, "No news article found. Exiting activity.");
            finish();
            return;
        }

        pgbNewsFeedWebView = (ProgressBar) findViewById(R.id.pgbNewsFeedWebPage);
        webView = (WebView) findViewById(R.id.wvNewsFeed);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pgbNewsFeedWebView.setProgress(newProgress);
                if (newProgress >= 100) {
                    pgbNewsFeedWebView.setProgress(0);
                    pgbNewsFeedWebView.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Market links open the store app instead of the web view.
                if (url != null && url.startsWith("market://")) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Could not open the market link. url=[%s]", e, url);
                    }
                    return true;
                }
                return false;
            }
        });

        // The page is asked for in its native, minimal form.
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put(HTTP_HEADER_NATIVE_KEY, HTTP_HEADER_NATIVE_VALUE);
        String nativeNewsUrl = Uri.parse(newsUrl).buildUpon()
                .appendQueryParameter(HTTP_QUERY_STRING_SIZE_KEY, HTTP_QUERY_STRING_SIZE_VALUE).build().toString();
        LogUtil.d(TAG, "NativeNewsUrl=[%s]", nativeNewsUrl);
        webView.loadUrl(nativeNewsUrl, extraHeaders);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            webViewContainer.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }

        doUnbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtil.gaScreenEvent((StreamApplication) getApplication(), this, "NewsFeedWebView");
    }

    protected synchronized void doUnbind() {
        if (serviceBound) {
            serviceBound = false;
            serviceMonitor.removeListener(streamPlayerServiceListener);
            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
