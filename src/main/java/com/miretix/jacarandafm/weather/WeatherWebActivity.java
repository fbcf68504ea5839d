package com.miretix.jacarandafm.weather;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MenuItem;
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
 * This class is responsible for displaying the weather page in a web view.
 */
public class WeatherWebActivity extends AppCompatActivity {

    /*
     * Extra header and query string sent along with the weather page request
     */
    private static final String HTTP_HEADER_NATIVE_KEY = "NATIVE";
    private static final String HTTP_HEADER_NATIVE_VALUE = "ANDROID";
    private static final String HTTP_QUERY_STRING_SIZE_KEY = "size";
    private static final String HTTP_QUERY_STRING_SIZE_VALUE = "minimal";

    /*
     * Convenience log tag to identify the logs
     */
    private static final String TAG = "WeatherWebActivity";

    /*
     * The relative layout in which the web view resides.
     */
    private RelativeLayout webViewContainer = null;

    /*
     * The progress bar which will indicate that the web page is loading
     */
    private ProgressBar pgbWeatherWebView;

    /*
     * The web view object which is needed to show the weather page to the user
     */
    private WebView webView = null;

    /*
     * This field indicates if the activity is bound to the StreamPlayerServiceListener
     */
    private boolean serviceBound = false;

    /*
     * A reference to the StreamPlayerServiceMonitor object provided by the service to which we have bound ourselves
     */
    private StreamPlayerServiceMonitor serviceMonitor = null;

    /*
     * Called when the activity gets created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_web);

        //retrieve the weather url from the resources
        String weatherUrl = getString(R.string.weatherUrl);

        //set the reference to the RelativeLayout object which houses the web view
        this.webViewContainer = findViewById(R.id.rlWeatherWeb);

        //set up the toolbar and show the home button
        Toolbar toolbar = findViewById(R.id.tlbWeatherPage);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //bind ourselves to the service
        LogUtil.d(TAG,"About to bind to the service.");
        Intent intent = new Intent(this, CustomStreamPlayerService.class);
        // The service is bound before the URL and WebView checks, so even when the activity
        // finishes early the binding exists and onDestroy's doUnbind releases it.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        //if the weather page is empty or null then it doesn't make sense to carry on because the web view won't show
        //anything in that case
        if (TextUtils.isEmpty(weatherUrl)) {
            LogUtil.w(TAG,"No weather page found. Exiting activity.");
            finish();
            return;
        }

        this.pgbWeatherWebView = findViewById(R.id.pgbWeatherWebPage);
        this.webView = findViewById(R.id.wvWeather);
        // Every early finish leaves webView null, which is why onBackPressed and onDestroy
        // null-check it before use.
        if (this.webView == null) {
            LogUtil.w(TAG,"WebView was not found. Exiting the activity.");
            finish();
            return;
        }
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);

        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A progress of 100 or more means the page has finished; the bar is reset to 0 and
                // hidden, and it is never made visible again for later navigations inside the
                // page.
                pgbWeatherWebView.setProgress(newProgress);
                if (newProgress >= 100) {
                    pgbWeatherWebView.setProgress(0);
                    pgbWeatherWebView.setVisibility(ProgressBar.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        //market links are opened outside of the web view
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                //open the google play store if it's a market url
                if (view != null && url != null && url.startsWith("market://")) {
                    Context context = view.getContext();
                    try
                    {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        // getMessage may be null here, so the log line can be empty.
                        LogUtil.e(TAG, e.getMessage());
                    }
                    return true;
                }

                // otherwise let the web view load it
                return false;
            }
        });

        //mark the request as coming from the native app and ask for the minimal page
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put(HTTP_HEADER_NATIVE_KEY, HTTP_HEADER_NATIVE_VALUE);
        // Uri.Builder appends rather than replaces, so a weather URL that already has a size
        // parameter ends up with two; for example a page URL with no query becomes the same URL
        // followed by ?size=minimal.
        String nativeWeatherUrl = Uri.parse(weatherUrl).buildUpon()
                .appendQueryParameter(HTTP_QUERY_STRING_SIZE_KEY, HTTP_QUERY_STRING_SIZE_VALUE).build().toString();
        LogUtil.d(TAG, "NativeWeatherUrl=[%s]", nativeWeatherUrl);

        // The NATIVE header goes only with this first request; pages reached by following links
        // are loaded by the WebView without it.
        this.webView.loadUrl(nativeWeatherUrl, extraHeaders);
    }

    /*
     * Navigates back within the WebView when possible, otherwise performs the default back behaviour
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * Called when the activity is being destroyed (normally this would happen after the user presses the backbutton
     * etc). This is a good place to remove listeners etc.
     */
    @Override
    protected void onDestroy() {
        // The WebView is detached from its container before destroy so the view hierarchy no
        // longer holds a destroyed view.
        super.onDestroy();

        //only clear the web view when it is not null
        if (webView != null) {

            //remove the web view from the container
            if (this.webViewContainer != null) {
                webViewContainer.removeView(webView);
            }

            //remove all views from the web view and destroy it
            webView.removeAllViews();
            webView.destroy();
        }

        //unbind from the service listeners
        doUnbind();
    }

    /*
     * Called when the activity is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        //notify the analytics monitors that we have viewed this screen
        AnalyticsUtil.gaScreenEvent((StreamApplication) getApplication(), this, "WeatherWebView");
    }

    /*
     * Listener for the stream player service events; the activity closes when the service terminates.
     */
    private StreamPlayerServiceListener streamPlayerServiceListener = new StreamPlayerServiceListener() {
        @Override
        public void onSongChanged(Song newSong, boolean successForegroundStart) {
            //ignored
        }

        @Override
        public void onStreamPlayerStateChanged(StreamState streamState) {
            //ignored
        }

        @Override
        public void onServiceTermination() {

            //since we have no stream to play or interact with then we will close the activity
            finish();
        }

        @Override
        public void onPlayerException(Throwable t) {
            //ignored
        }

        @Override
        public void onStreamPlayerServiceAnomaly(Throwable t) {
            //ignored
        }

        @Override
        public void onMute() {
            //ignored
        }

        @Override
        public void onUnMute() {
            //ignored
        }

        @Override
        public void onVolumeChanged(int volume) {
            //ignored
        }
    };

    /*
     * Custom connection to the service
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast directly, so this only works while the service runs in the same
            // process and returns a StreamPlayerServiceMonitor.
            serviceMonitor = (StreamPlayerServiceMonitor) service;
            serviceBound = true;
            LogUtil.v(TAG,"Binding WeatherWebActivity to StreamPlayerService");
            serviceMonitor.registerListener(streamPlayerServiceListener);
            LogUtil.v(TAG,"WeatherWebActivity's StreamPlayerServiceListener has been added");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // serviceBound is cleared here, so doUnbind after an unexpected disconnect skips both
            // removeListener and unbindService.
            serviceBound = false;
            serviceMonitor = null;
            LogUtil.v(TAG,"WeatherWebActivity Unbound from StreamPlayerService");
        }


    };

    /*
     * This method will detach our listener from the service and unbind from it
     */
    protected synchronized void doUnbind() {
        // The flag is cleared before calling out, so a second call, such as onDestroy after an
        // explicit unbind, does nothing.
        if (this.serviceBound) {
            this.serviceBound = false;
            this.serviceMonitor.removeListener(this.streamPlayerServiceListener);
            unbindService(serviceConnection);
        }
    }

    /*
     * Handle the selected menu item and navigate the UI to the correct place.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button calls super.onBackPressed, which skips the WebView history walk
                // in onBackPressed and closes the page directly.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
