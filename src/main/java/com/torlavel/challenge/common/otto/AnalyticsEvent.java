/*
 * Mutable record pairing a Type with an optional string tag and an optional Bundle of attributes.
 * Each of the three constructors sets a different subset and leaves the rest null.
 */
package com.torlavel.challenge.common.otto;

import android.os.Bundle;

public class AnalyticsEvent {

    /**
     * Key constants for entries in the attributes Bundle; this class never reads or writes them
     * itself.
     */
    public static final String CURRENCY_KEY = "currency_key";
    public static final String SKU_KEY = "sku_key";


    public enum Type { EVENT, SCREEN, CUSTOMER_ID, PAYMENT, EVENT_V2}

    private String mTag;
    private Type mType;
    private Bundle attributes;

    public AnalyticsEvent(String tag, Type type) {
        mTag = tag;
        mType = type;
    }

    public AnalyticsEvent(String tag, Type type, Bundle attributes) {
        mTag = tag;
        mType = type;
        this.attributes = attributes;
    }

    /**
     * Leaves mTag null, so getTag returns null for events built this way.
     */
    public AnalyticsEvent(Type type, Bundle attributes) {
        mType = type;
        this.attributes = attributes;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public Bundle getAttributes() {
        return attributes;
    }

    public void setAttributes(Bundle attributes) {
        this.attributes = attributes;
    }
}
