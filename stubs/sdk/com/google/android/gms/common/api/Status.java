// Stand-in for Play services base's Status: the outcome of an API call.
package com.google.android.gms.common.api;

public class Status {

    public static final Status RESULT_SUCCESS = new Status(0);

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == 0;
    }
}
