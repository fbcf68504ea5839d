/*
 * Base for CAS user calls; it adds a users segment after api and v1.
 */
package com.miretix.jacarandafm.cas.request;

public class CasUserRequest extends CasRequest {
    public static final String HTTP_USERS_PATH_SEGMENT = "users";

    public CasUserRequest() {
        super();
        this.addPathSegment(HTTP_USERS_PATH_SEGMENT);
    }
}
