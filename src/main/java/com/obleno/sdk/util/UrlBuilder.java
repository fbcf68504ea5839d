/*
 * Splits a URL at its first '?' and appends name=value pairs to any existing query, putting the
 * '?' back only when a query exists.
 */
package com.obleno.sdk.util;

/**
 * Appends query parameters to a URL. Values are taken as given: callers encode them.
 */
public final class UrlBuilder {
    private final String base;
    private final StringBuilder query = new StringBuilder();

    private UrlBuilder(String url) {
        int mark = url.indexOf('?');
        base = mark < 0 ? url : url.substring(0, mark);
        if (mark >= 0) {
            query.append(url.substring(mark + 1));
        }
    }

    public static UrlBuilder from(String url) {
        return new UrlBuilder(url);
    }

    public UrlBuilder addParameter(String name, String value) {
        // Adds '&' unless the query is empty or already ends in one: a?x=1 plus y and 2 gives
        // a?x=1&y=2.
        if (query.length() > 0 && query.charAt(query.length() - 1) != '&') {
            query.append('&');
        }
        query.append(name).append('=').append(value);
        return this;
    }

    @Override
    public String toString() {
        return query.length() == 0 ? base : base + "?" + query;
    }
}
