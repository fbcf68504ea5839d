/*
 * Base for REST calls that assemble a URL step by step. A subclass sets the scheme and host
 * through a constructor, adds path segments and query parameters with the protected helpers, and
 * then calls buildUrl. Segments and parameters live in collections that are created on first use
 * and kept across buildUrl calls, so anything added appears in every later URL built from the same
 * object.
 */
package com.miretix.jacarandafm.http;

import android.text.TextUtils;

import com.squareup.okhttp.HttpUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HttpRestApiCall {
    public static final String TAG = "HttpRestApiCall";

    private List<String> pathSegments;
    private HttpScheme httpScheme;
    private String httpHost;
    private Map<String, String> queryParameters;

    public HttpRestApiCall() {
    }

    public HttpRestApiCall(HttpScheme httpScheme) {
        this.httpScheme = httpScheme;
    }

    public HttpRestApiCall(String httpHost) {
        this.httpHost = httpHost;
    }

    public HttpRestApiCall(HttpScheme httpScheme, String httpHost) {
        this.httpScheme = httpScheme;
        this.httpHost = httpHost;
    }

    /**
     * Scheme and host are both required; if either is missing this throws before any URL is
     * assembled.
     */
    protected HttpUrl buildUrl() throws IllegalArgumentException {
        if (httpScheme == null) {
            throw new IllegalArgumentException("HttpScheme must be set.");
        }
        if (TextUtils.isEmpty(httpHost)) {
            throw new IllegalArgumentException("HttpHost must be set.");
        }

        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(getStringHttpScheme(httpScheme))
                .host(httpHost);

        if (pathSegments != null) {
            for (String part : pathSegments) {
                // Segments are added as already encoded, so callers must percent-encode any
                // reserved characters themselves.
                builder.addEncodedPathSegment(part);
            }
            // The empty final segment adds a trailing slash: scheme https, host h and segments api
            // and v1 give the path /api/v1/.
            builder.addEncodedPathSegment("");
        }

        if (queryParameters != null) {
            // HashMap iteration order means the order of query parameters in the URL is not fixed.
            for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        return builder.build();
    }

    protected void addPathSegment(String segment) {
        if (pathSegments == null) {
            pathSegments = new ArrayList<>();
        }
        pathSegments.add(segment);
    }

    protected void addPathSegment(int segment) {
        if (pathSegments == null) {
            pathSegments = new ArrayList<>();
        }
        pathSegments.add(Integer.toString(segment));
    }

    protected void addQueryParameter(String key, String value) {
        if (queryParameters == null) {
            queryParameters = new HashMap<>();
        }
        // A repeated key overwrites the earlier value, so each key appears once in the URL.
        queryParameters.put(key, value);
    }

    /**
     * Splits on & and then on =, keeping only pairs with exactly two tokens. For example,
     * "a=1&b&c=2=3&d=" adds only a=1: b has one token, c=2=3 has three, and split drops the
     * trailing empty token of d=.
     */
    protected void addQueryParametersFromString(String query) {
        if (TextUtils.isEmpty(query)){
            return;
        }

        String[] queries = query.split("&");
        for (String q : queries) {
            String[] tokens = q.split("=");
            if (tokens.length == 2) {
                addQueryParameter(tokens[0], tokens[1]);
            }
        }
    }

    /**
     * Any value other than Http maps to https; null never reaches this method because buildUrl
     * rejects it first.
     */
    private static String getStringHttpScheme(HttpScheme scheme) {
        if (scheme == HttpScheme.Http) {
            return "http";
        } else {
            return "https";
        }
    }

    public enum HttpScheme {
        Http, Https
    }
}
