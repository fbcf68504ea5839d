/*
 * Holds the fields of a client-side ad request as public mutable state, with defaults a caller
 * overrides before passing it to AdsLoader.requestAd: VAST at protocol version "2.0", a 10000 ms
 * timeout, empty strings and an empty component list. The nested ProtocolVersion enum maps between
 * the version strings the field stores and enum constants.
 */
package com.obleno.sdk.csapi;

import java.util.ArrayList;
import java.util.List;

/**
 * What a client-side ad request asks the ad server for. Text fields are empty, not null, when
 * unused; the referrer and a zone (id, alias or query components) are required.
 */
public class AdRequestParameters {
    public enum OblenoProtocolType {
        VAST, DAAST
    }

    public enum ProtocolVersion {
        V20("2.0"), V20_COMPLIANT("2.0-compliant"), V40("4.0");

        private final String value;

        ProtocolVersion(String value) {
            this.value = value;
        }

        /**
         * Unknown strings fall back to V20, and so does null, since equals(null) is false; for
         * example "3.0" gives V20 and "4.0" gives V40.
         */
        public static ProtocolVersion fromString(String value) {
            for (ProtocolVersion version : values()) {
                if (version.value.equals(value)) {
                    return version;
                }
            }
            return V20;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public String referrer = "";
    public String zoneId = "";
    public String zone_alias = "";
    public List<AdQueryComponent> adQueryComponent = new ArrayList<>();
    public OblenoProtocolType oblenoProtocolType = OblenoProtocolType.VAST;
    /**
     * Stored in its string form, "2.0" by default; ProtocolVersion.fromString turns it back into a
     * constant.
     */
    public String protocolVersion = ProtocolVersion.V20.toString();
    public String protocolAnswer;
    public String tagsArray = "";
    public long durationInMilliseconds;
    public String companionZones = "";
    public String companionZonesAlias = "";
    public String additionalCustomParameters = "";
    public int maxAds;
    public String profileId = "";
    public int volume;
    public String companionType = "";
    public String cat_exclude = "";
    public String cat_include = "";
    public String userAgent = "";
    public String pageurl = "";
    public String ip = "";
    public String region = "";
    public String city = "";
    public String postalCode = "";
    public String dma = "";
    public String areaCode = "";
    public String continent = "";
    public String subRegion = "";
    public String country = "";
    public String age = "";
    public String gender = "";
    /**
     * Milliseconds.
     */
    public int timeout = 10000;
}
