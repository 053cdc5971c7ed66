/*
 * Billing name, postal code and country code for a payment. Gson's SerializedName maps the
 * m-prefixed private fields to snake_case JSON keys, so the JSON uses those keys and not the field
 * names.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

public class BillingAddress {

    @SerializedName("last_name")
    private String mLastName;
    @SerializedName("postal_code")
    private String mPostalCode;
    @SerializedName("first_name")
    private String mFirstName;
    /**
     * Serialized as country_iso; the class stores whatever string is set and does no format
     * checking.
     */
    @SerializedName("country_iso")
    private String mCountryISO;

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public void setPostalCode(String mPostalCode) {
        this.mPostalCode = mPostalCode;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public String getCountryISO() {
        return mCountryISO;
    }

    public void setCountryISO(String mCountryISO) {
        this.mCountryISO = mCountryISO;
    }

}
