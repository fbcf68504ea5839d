/*
 * Base for CAS session calls; it adds a sessions segment after api and v1.
 */
package com.miretix.jacarandafm.cas.request;

public class CasSessionRequest extends CasRequest {
    public static final String HTTP_SESSIONS_PATH_SEGMENT = "sessions";

    public CasSessionRequest() {
        super();
        this.addPathSegment(HTTP_SESSIONS_PATH_SEGMENT);
    }
}
