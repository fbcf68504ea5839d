/*
 * Base for CAS REST calls. The constructor fixes an HTTPS host, appends the api and v1 path
 * segments, and builds the Authorization and Source-Id headers once from the application config.
 * Subclasses then append their own segments or query parameters and send getHeaders() with each
 * call.
 */
package com.miretix.jacarandafm.cas.request;

import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.config.model.Config;
import com.miretix.jacarandafm.http.HttpRestApiCall;
import com.squareup.okhttp.Headers;

public abstract class CasRequest extends HttpRestApiCall {
    public static final String HTTP_HOST = "auth.broadcaster.example";
    private static final String HTTP_API_PATH_SEGMENT = "api";
    private static final String HTTP_VERSION_PATH_SEGMENT = "v1";

    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String HEADER_SOURCE_ID = "Source-Id";

    private Headers headers;

    public CasRequest() {
        super(HttpRestApiCall.HttpScheme.Https, HTTP_HOST);
        // Segments are appended in call order, and subclass constructors run after this one, so
        // the base segments always come first.
        this.addBasePathSegments();
        this.buildHeaders();
    }

    private void buildHeaders() {
        // Config is read once at construction, so a token changed later is not seen by this
        // instance.
        Config config = StreamApplication.getConfig();

        Headers.Builder headersBuilder = new Headers.Builder();
        // The header value is the word Token, a space, then the configured auth token.
        headersBuilder.add(HEADER_AUTHORIZATION, "Token " + config.getAuthToken());
        headersBuilder.add(HEADER_SOURCE_ID, config.getCasSourceId());
        this.headers = headersBuilder.build();
    }

    protected final Headers getHeaders() {
        return headers;
    }

    private void addBasePathSegments() {
        this.addPathSegment(HTTP_API_PATH_SEGMENT);
        this.addPathSegment(HTTP_VERSION_PATH_SEGMENT);
    }
}
