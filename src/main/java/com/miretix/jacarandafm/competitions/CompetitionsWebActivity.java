package com.miretix.jacarandafm.competitions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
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

public class CompetitionsWebActivity extends AppCompatActivity {

    private static final String TAG = "CompetitionsWebActivity";

    // Header value will contain this key-value pair.
    private static final String HTTP_HEADER_NATIVE_KEY = "NATIVE";
    private static final String HTTP_HEADER_NATIVE_VALUE = "ANDROID";

    // QueryString will contain this key-value pair.
    private static final String HTTP_QUERY_STRING_SIZE_KEY = "size";
    private static final String HTTP_QUERY_STRING_SIZE_VALUE = "minimal";

    private String competitionUrl;
    private String competitionTitle;

    private ProgressBar pgbCompetitionsWebView;

    /**
     * Keys that CompetitionsFragment uses to write these extras and that onCreate uses to read
     * them back.
     */
    public static final String COMPETITION_WEB_INTENT_EXTRA_KEY_COMPETITION_URL =
            "com.renravio.competitions.COMPETITION_WEB_INTENT_KEY_COMPETITION_URL";
    public static final String COMPETITION_INTENT_EXTRA_KEY_COMPETITION_TITLE =
            "com.renravio.competitions.COMPETITION_INTENT_KEY_COMPETITION_TITLE";

    private RelativeLayout webViewContainer = null;
    private WebView webView = null;

    /**
     * Set in onServiceConnected and cleared on disconnect or in doUnbind. It decides whether
     * doUnbind removes the listener and unbinds.
     */
    private boolean serviceBound = false;
    private StreamPlayerServiceMonitor serviceMonitor = null;
    /**
     * Every callback is empty except onServiceTermination, which closes this activity when the
     * player service ends.
     */
    private StreamPlayerServiceListener streamPlayerServiceListener = new StreamPlayerServiceListener() {
        @Override
        public void onStreamPlayerServiceAnomaly(final Throwable throwable) {

        }

        @Override
        public void onStreamPlayerStateChanged(StreamState streamState) {

        }

        @Override
        public void onServiceTermination() {
            finish();
        }

        @Override
        public void onSongChanged(Song song, boolean successForegroundStart) {
        }

        @Override
        public void onPlayerException(Throwable throwable) {
        }

        @Override
        public void onVolumeChanged(int newVolume) {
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

            // The service must return a binder that implements StreamPlayerServiceMonitor, or this
            // cast throws a ClassCastException.
            serviceMonitor = ((StreamPlayerServiceMonitor) binder);
            serviceBound = true;

            // Any logic that needs to occur after this service has been bound.
            LogUtil.v(TAG, "Binding CompetitionsWebActivity to StreamPlayerService");
            serviceMonitor.registerListener(streamPlayerServiceListener);
            LogUtil.v(TAG, "CompetitionsWebActivity's StreamPlayerServiceListener has been added");
        }

        @Override
        // Called only if/when the connection to the remote service has been lost or abnormally
        // terminated.
        public void onServiceDisconnected(ComponentName component) {
            // After an unexpected disconnect, serviceBound is false, so doUnbind later skips both
            // removeListener and unbindService.
            serviceBound = false;
            serviceMonitor = null;

            LogUtil.v(TAG, "CompetitionsWebActivity Unbound from StreamPlayerService");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_web);

        webViewContainer = findViewById(R.id.rlCompetitionWeb);

        // Add Toolbar
        Toolbar toolbar = findViewById(R.id.tlbCompetitionPage);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Bind this activity to the service.
        LogUtil.d(TAG, "About to bind to the service.");
        Intent intent = new Intent(this, CustomStreamPlayerService.class);
        // Binding starts before the extras are checked, so the early finish() calls below still
        // lead to onDestroy and doUnbind.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        Intent competitionIntent = getIntent();
        if (competitionIntent != null) {
            if (competitionIntent.hasExtra(CompetitionsWebActivity.COMPETITION_WEB_INTENT_EXTRA_KEY_COMPETITION_URL)){
                competitionUrl = competitionIntent.getStringExtra(CompetitionsWebActivity.COMPETITION_WEB_INTENT_EXTRA_KEY_COMPETITION_URL);
            }
            if (competitionIntent.hasExtra(CompetitionsWebActivity.COMPETITION_INTENT_EXTRA_KEY_COMPETITION_TITLE)) {
                competitionTitle = competitionIntent.getStringExtra(CompetitionsWebActivity.COMPETITION_INTENT_EXTRA_KEY_COMPETITION_TITLE);
            }
        }

        // A missing or empty url closes the activity before any WebView setup or loading.
        if (TextUtils.isEmpty(competitionUrl)) {
            LogUtil.w(TAG, "No competition found. Exiting activity.");
            finish();
            return;
        }

        pgbCompetitionsWebView = findViewById(R.id.pgbCompetitionWebPage);
        webView = findViewById(R.id.wvCompetition);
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
                // Progress runs from 0 to 100. At 100 the bar is reset to 0 and hidden.
                pgbCompetitionsWebView.setProgress(progress);
                if (progress >= 100) {
                    pgbCompetitionsWebView.setProgress(0);
                    pgbCompetitionsWebView.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                if (url != null && url.startsWith("market://")) {
                    if (view != null) {
                        Context ctx = view.getContext();
                        if (ctx != null) {
                            try {
                                ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url)));
                            } catch (Exception e) {
                                // React to exception if required.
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
        Uri webUrl = Uri.parse(competitionUrl);
        // Appends size=minimal and keeps any query the url already has. For example, a url ending
        // in ?a=1 becomes ?a=1&size=minimal.
        String nativeCompetitionUrl = webUrl.buildUpon().appendQueryParameter(HTTP_QUERY_STRING_SIZE_KEY , HTTP_QUERY_STRING_SIZE_VALUE).build().toString();
        LogUtil.d(TAG, "NativeCompetitionUrl=[%s]", nativeCompetitionUrl);

        webView.loadUrl(nativeCompetitionUrl, additionalHttpHeaders);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's own history first and leaves the activity only when there is no
        // earlier page.
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The WebView is detached from its container before destroy() is called. The service is
        // then unbound.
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
        AnalyticsUtil.gaScreenEvent((StreamApplication) getApplication(), this, "CompetitionWebView");
    }

    /**
     * Handles the un-binding from the remote service.
     */
    protected synchronized void doUnbind() {

        // The flag is cleared before unbinding, and the method is synchronized, so a second call
        // does nothing.
        if(serviceBound) {
            serviceBound = false;
            serviceMonitor.removeListener(streamPlayerServiceListener);
            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu resource file into the menu. Adds
        // action bar items (if available.)
        getMenuInflater().inflate(R.menu.competition_page_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home button leaves at once and skips the WebView history that the
                // back button walks through.
                super.onBackPressed();
                return true;
            case R.id.competitionShare:
                shareCompetition();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void shareCompetition() {
        // Sharing needs both the url and the title. It shares competitionUrl as received, without
        // the size=minimal parameter added for loading.
        if (TextUtils.isEmpty(competitionUrl) || TextUtils.isEmpty(competitionTitle)) return;

        HashMap<String, String> params = new HashMap<>();
        params.put("title", competitionTitle);
        AnalyticsUtil.localyticsEvent("Shared Competition", params);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The shared text is built from a string resource filled with the title and the url, and
        // the user then picks an app from a chooser.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareStringNoMeta, competitionTitle, competitionUrl));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.shareUsing)));
    }
}
