/*
 * Gson-mapped model of a CAS user as returned by the session calls and by user creation.
 * Snake_case JSON keys are bound through @SerializedName, and dates are parsed by a
 * DateTypeAdapter set to the CAS date format. The request classes use deserializeFromJson as their
 * entry point, and it returns null instead of throwing on bad input.
 */
package com.miretix.jacarandafm.cas.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.miretix.jacarandafm.adapters.DateTypeAdapter;
import com.miretix.jacarandafm.util.LogUtil;

import java.util.Date;

public class CasUser {
    private static String TAG = "CasUser";

    @SerializedName("id")
    public int userId;

    @SerializedName("email")
    public String email;

    @SerializedName("confirmation_token")
    public String confirmationToken;

    /**
     * Boxed Boolean, so a missing or null key stays null instead of defaulting to false.
     */
    @SerializedName("email_confirmed")
    public Boolean emailConfirmed;

    @SerializedName("profile")
    public String profile;

    @SerializedName("demographics")
    public String demographics;

    /**
     * Parsed only through the adapter registered in deserializeFromJson, which applies the CAS
     * date format.
     */
    @SerializedName("created")
    public Date created;

    @SerializedName("modified")
    public Date modified;

    @Override
    public String toString() {
        return "CasUser {" +
                "userId=[" + userId + "] " +
                "email=[" + email + "] " +
                "confirmationToken=[" + confirmationToken + "] " +
                "emailConfirmed=[" + emailConfirmed + "] " +
                "profile=[" + profile + "] " +
                "demographics=[" + demographics + "] " +
                "created=[" + created + "] " +
                "modified=[" + modified + "] " +
                "}";
    }

    public static CasUser deserializeFromJson(String json) {
        // A new Gson is built on each call, and any parse or adapter exception is logged and
        // turned into null. The request classes that call this report a null result as a failure.
        try {
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.CAS_DATE_FORMAT)).create();
            CasUser casUser = gson.fromJson(json, CasUser.class);
            return casUser;

        } catch (Exception e) {
            LogUtil.e(TAG, "Error when trying to parse the json. json=[%s]", e, json);
            return null;
        }
    }
}
