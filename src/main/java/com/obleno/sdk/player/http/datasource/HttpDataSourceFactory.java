/*
 * Builds ExoPlayer HTTP data sources that share one user agent, transfer listener and timeout,
 * follow redirects between http and https, and send a fixed player header. The base factory calls
 * createDataSourceInternal with its default request properties whenever a new source is needed.
 */
package com.obleno.sdk.player.http.datasource;

import com.obleno.sdk.player.playback.MediaPlayerImpl;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public final class HttpDataSourceFactory extends HttpDataSource.BaseFactory {

    /**
     * Holds only the most recently created source, because each create call overwrites it.
     */
    private DefaultHttpDataSource dataSource;
    private final String userAgent;
    private final TransferListener listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    public HttpDataSourceFactory(String userAgent, TransferListener listener) {
        // Connect and read timeouts both take MediaPlayerImpl.timeoutMs as read at construction.
        this(userAgent, listener, MediaPlayerImpl.timeoutMs, MediaPlayerImpl.timeoutMs);
    }
    
    private HttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = true;
    }

    @Override
    protected final HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        dataSource = new DefaultHttpDataSource(this.userAgent, this.connectTimeoutMillis, this.readTimeoutMillis, this.allowCrossProtocolRedirects, defaultRequestProperties);
        // The listener is attached before the source is returned, so transfers from its first open
        // are reported.
        dataSource.addTransferListener(this.listener);
        // Identifies the player version to the ad server
        dataSource.setRequestProperty("X-ObleNo-Player", "6.11.7");
        return dataSource;
    }
}
