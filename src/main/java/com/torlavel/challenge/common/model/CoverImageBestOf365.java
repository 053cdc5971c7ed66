/*
 * Holds the URLs of one cover image in several sizes, bound by Gson. Two fields use SerializedName
 * keys and the others bind by field name.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

public class CoverImageBestOf365 {

    /**
     * BestOf365Episode.getCoverImage reads only this field, and it accepts a site-relative path
     * here as well as a full URL.
     */
    String large;
    @SerializedName("roku_hd")
    String rokuHD;
    @SerializedName("roku_sd")
    String rokuSD;
    /**
     * Bound by the field name xLarge, so the JSON key must match that exact casing.
     */
    String xLarge;

    public String getxLarge() {
        return xLarge;
    }

    public void setxLarge(String xLarge) {
        this.xLarge = xLarge;
    }

    public String getRokuSD() {
        return rokuSD;
    }

    public void setRokuSD(String rokuSD) {
        this.rokuSD = rokuSD;
    }

    public String getRokuHD() {
        return rokuHD;
    }

    public void setRokuHD(String rokuHD) {
        this.rokuHD = rokuHD;
    }

    public String getLarge() {
        return large;
    }

    public void setLarge(String large) {
        this.large = large;
    }

}
