/*
 * Keeps the AdSource passed to its constructor in a private field.
 */
package com.obleno.sdk.csapi.adinfo.wrapper;

import com.obleno.sdk.csapi.adinfo.wrapper.source.AdSource;

public final class AdWrapper {
    private AdSource adSource;

    public AdWrapper(AdSource adSource) { this.adSource = adSource; }
}
