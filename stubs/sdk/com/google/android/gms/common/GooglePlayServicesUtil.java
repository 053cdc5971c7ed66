// Stand-in for Play services base's GooglePlayServicesUtil: the error dialog is an empty Dialog
// (nothing is rendered). No stand-in connection fails, so nothing asks for it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new Dialog(activity);
    }
}
