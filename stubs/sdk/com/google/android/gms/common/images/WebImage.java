// Stand-in for Play services base's WebImage: an image's URL.
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {

    private final Uri mUrl;

    public WebImage(Uri url) {
        mUrl = url;
    }

    public Uri getUrl() {
        return mUrl;
    }
}
