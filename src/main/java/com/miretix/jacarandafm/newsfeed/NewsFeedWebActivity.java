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

    // Header value will contain this key-value pair.
    private static final String HTTP_HEADER_NATIVE_KEY = "NATIVE";
    private static final String HTTP_HEADER_NATIVE_VALUE = "ANDROID";

    // QueryString will contain this key-value pair.
    private static final String HTTP_QUERY_STRING_SIZE_KEY = "size";
    private static final String HTTP_QUERY_STRING_SIZE_VALUE = "minimal";

    private String newsUrl;
    private String newsTitle;

    private ProgressBar pgbNewsFeedWebView;

    public static final String NEWS_FEED_INTENT_EXTRA_KEY_NEWS_URL =
            "com.renravio.newsfeed.NEWS_FEED_INTENT_KEY_NEWS_URL";
    public static final String NEWS_FEED_INTENT_EXTRA_KEY_NEWS_TITLE =
            "com.renravio.newsfeed.NEWS_FEED_INTENT_KEY_NEWS_TITLE";

    private RelativeLayout webViewContainer = null;
    private WebView webView = null;

    private boolean serviceBound = false;
    private StreamPlayerServiceMonitor serviceMonitor = null;
    private StreamPlayerServiceListener streamPlayerServiceListener = new StreamPlayerServiceListener() {
        @Override
        public void onStreamPlayerServiceAnomaly(Throwable throwable) {
        }

        @Override
        public void onStreamPlayerStateChanged(StreamState streamState) {
        }

        @Override
        public void onServiceTermination() {
            // Nothing is left to play, so the article closes too.
            finish();
        }

        @Override
        public void onSongChanged(Song song, boolean successForegroundStart) {
        }

        @Override
        public void onPlayerException(Throwable throwable) {
        }

        @Override
        public void onVolumeChanged(int volume) {
        }

        @Override
        public void onMute() {
        }

        @Override
        public void onUnMute() {
        }
    };

    final private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName component, IBinder binder) {

            serviceMonitor = ((StreamPlayerServiceMonitor) binder);
            serviceBound = true;

            LogUtil.v(TAG, "Binding NewsFeedWebActivity to StreamPlayerService");
            serviceMonitor.registerListener(streamPlayerServiceListener);
            LogUtil.v(TAG, "NewsFeedWebActivity's StreamPlayerServiceListener has been added");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
            serviceMonitor = null;

            LogUtil.v(TAG, "NewsFeedWebActivity Unbound from StreamPlayerService");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_feed_web);

        webViewContainer = findViewById(R.id.rlNewsFeedWeb);

        Intent newsIntent = getIntent();
        if (newsIntent != null) {
            if (newsIntent.hasExtra(NewsFeedWebActivity.NEWS_FEED_INTENT_EXTRA_KEY_NEWS_URL)) {
                newsUrl = newsIntent.getStringExtra(NewsFeedWebActivity.NEWS_FEED_INTENT_EXTRA_KEY_NEWS_URL);
            }
            if (newsIntent.hasExtra(NewsFeedWebActivity.NEWS_FEED_INTENT_EXTRA_KEY_NEWS_TITLE)) {
                newsTitle = newsIntent.getStringExtra(NewsFeedWebActivity.NEWS_FEED_INTENT_EXTRA_KEY_NEWS_TITLE);
            }
        }

        // Add Toolbar, titled with the article's title
        Toolbar toolbar = findViewById(R.id.tlbNewsFeedPage);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(newsTitle);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Bind this activity to the service.
        LogUtil.d(TAG, "About to bind to the service.");
        Intent intent = new Intent(this, CustomStreamPlayerService.class);
        // Bound before the URL check, so an early finish still unbinds in onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (TextUtils.isEmpty(newsUrl)) {
            LogUtil.w(TAG, "No news article found. Exiting activity.");
            finish();
            return;
        }

        pgbNewsFeedWebView = findViewById(R.id.pgbNewsFeedWebPage);
        webView = findViewById(R.id.wvNewsFeed);
        if (webView == null) {
            LogUtil.w(TAG, "WebView was not found. Exiting the activity.");
            finish();
            return;
        }

        // The setDomStorageEnabled method is necessary to enable support for local storage (DOM Storage).
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                pgbNewsFeedWebView.setProgress(progress);
                if (progress >= 100) {
                    pgbNewsFeedWebView.setProgress(0);
                    pgbNewsFeedWebView.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                // Market links open the store app instead of the web view.
                if (url != null && url.startsWith("market://")) {
                    if (view != null) {
                        Context ctx = view.getContext();
                        if (ctx != null) {
                            try {
                                ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url)));
                            } catch (Exception e) {
                                LogUtil.e(TAG, "Could not open the market link. url=[%s]", e, url);
                            }
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        // Must override the HttpRequest, with the NATIVE-ANDROID key-value pair.
        Map<String, String> additionalHttpHeaders = new HashMap<>();
        additionalHttpHeaders.put(HTTP_HEADER_NATIVE_KEY, HTTP_HEADER_NATIVE_VALUE);

        // Modify the querystring of the url to contain size=minimal
        Uri webUrl = Uri.parse(newsUrl);
        String nativeNewsUrl = webUrl.buildUpon().appendQueryParameter(HTTP_QUERY_STRING_SIZE_KEY , HTTP_QUERY_STRING_SIZE_VALUE).build().toString();
        LogUtil.d(TAG, "NativeNewsUrl=[%s]", nativeNewsUrl);

        webView.loadUrl(nativeNewsUrl, additionalHttpHeaders);
    }

    @Override
    public void onBackPressed() {
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(webView != null) {

            if (webViewContainer != null) {
                webViewContainer.removeView(webView);
            }

            webView.removeAllViews();
            webView.destroy();
        }

        doUnbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Record a GA screen event.
        AnalyticsUtil.gaScreenEvent((StreamApplication) getApplication(), this, "NewsFeedWebView");
    }

    /**
     * Handles the un-binding from the remote service.
     */
    protected synchronized void doUnbind() {

        if(serviceBound) {
            serviceBound = false;
            serviceMonitor.removeListener(streamPlayerServiceListener);
            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaves the screen instead of stepping back through the WebView history.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
