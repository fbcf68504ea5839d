/*
 * Gson-mapped model of a CAS user record as returned by the lookup by email and in the body of a
 * 409 conflict when creating a user. It holds the CasUser fields plus the names and the staff and
 * superuser flags. deserializeFromJson binds snake_case keys through @SerializedName, parses dates
 * with the CAS date format adapter, and returns null on any parse error.
 */
package com.miretix.jacarandafm.cas.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.miretix.jacarandafm.adapters.DateTypeAdapter;
import com.miretix.jacarandafm.util.LogUtil;

import java.util.Date;

public class GetCasUserResponse {
    private static String TAG = "GetCasUserResponse";

    @SerializedName("id")
    public int userId;

    @SerializedName("email")
    public String email;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    /**
     * Primitive booleans default to false when the key is absent, whereas the boxed emailConfirmed
     * stays null.
     */
    @SerializedName("is_staff")
    public boolean isStaff;

    @SerializedName("is_superuser")
    public boolean isSuperUser;

    @SerializedName("confirmation_token")
    public String confirmationToken;

    @SerializedName("email_confirmed")
    public Boolean emailConfirmed;

    @SerializedName("profile")
    public String profile;

    @SerializedName("demographics")
    public String demographics;

    @SerializedName("created")
    public Date created;

    @SerializedName("modified")
    public Date modified;

    @Override
    public String toString() {
        return "GetCasUserResponse {" +
                "userId=[" + userId + "] " +
                "email=[" + email + "] " +
                "firstName=[" + firstName + "] " +
                "lastName=[" + lastName + "] " +
                "isStaff=[" + isStaff + "] " +
                "isSuperUser=[" + isSuperUser + "] " +
                "confirmationToken=[" + confirmationToken + "] " +
                "emailConfirmed=[" + emailConfirmed + "] " +
                "profile=[" + profile + "] " +
                "demographics=[" + demographics + "] " +
                "created=[" + created + "] " +
                "modified=[" + modified + "] " +
                "}";
    }

    public static GetCasUserResponse deserializeFromJson(String json) {
        // Parses the same way as CasUser.deserializeFromJson. A null result becomes onFailed in
        // GetCasUserByEmailRequest, but CreateCasUserRequest passes it unchanged to
        // onAlreadyExists.
        try
        {
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.CAS_DATE_FORMAT)).create();
            GetCasUserResponse casUser = gson.fromJson(json, GetCasUserResponse.class);
            return casUser;

        } catch (Exception e) {
            LogUtil.e(TAG, "Error when trying to parse the json. json=[%s]", e, json);
            return null;
        }
    }
}
