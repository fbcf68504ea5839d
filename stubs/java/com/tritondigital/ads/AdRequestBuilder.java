// Stand-in for Triton Digital's ad request builder (not served): builds the ad request URL from the host and
// the query parameters.
package com.tritondigital.ads;

import android.content.Context;
import android.net.Uri;

public class AdRequestBuilder {

    private final Uri.Builder query = new Uri.Builder();
    private String host;

    public AdRequestBuilder(Context context) {
    }

    public AdRequestBuilder resetQueryParameters() {
        query.clearQuery();
        return this;
    }

    public AdRequestBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    public AdRequestBuilder addQueryParameter(String name, String value) {
        query.appendQueryParameter(name, value);
        return this;
    }

    public String build() {
        return host + query.build();
    }
}
