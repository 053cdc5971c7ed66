package com.torlavel.challenge.common.filter;

/**
 * One spinner entry of the filter screens: an icon (a drawable id, or an image URL), the name shown
 * and the value the filter uses.
 */
public class FilterTuple {

    /**
     * -1 when the entry has no drawable icon.
     */
    private int mIconRes = -1;
    private String mImageUrl;
    private String mName;
    private String mValue;

    public FilterTuple(int iconRes, String name, String value) {
        mIconRes = iconRes;
        mName = name;
        mValue = value;
    }

    public FilterTuple(String imageUrl, String name, String value) {
        mImageUrl = imageUrl;
        mName = name;
        mValue = value;
    }

    /**
     * The program's "best for" text is accepted for the program spinner but no view shows it.
     */
    public FilterTuple(String imageUrl, String name, String value, String bestFor) {
        this(imageUrl, name, value);
    }

    public int getIconRes() {
        return mIconRes;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
