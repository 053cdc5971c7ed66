// Stand-in for Play services cast's MediaMetadata: the texts and images shown for cast media.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {

    public static final int MEDIA_TYPE_MOVIE = 1;

    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";
    public static final String KEY_STUDIO = "com.google.android.gms.cast.metadata.STUDIO";
    public static final String KEY_COMPOSER = "com.google.android.gms.cast.metadata.COMPOSER";

    private final int mMediaType;
    private final Map<String, String> mStrings = new HashMap<>();
    private final List<WebImage> mImages = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        mMediaType = mediaType;
    }

    public void putString(String key, String value) {
        // Any key is stored, null included; the Play services class throws
        // IllegalArgumentException for a null or empty key, or for a predefined key of a field
        // that is not a string.
        mStrings.put(key, value);
    }

    public String getString(String key) {
        return mStrings.get(key);
    }

    public void addImage(WebImage image) {
        mImages.add(image);
    }

    public boolean hasImages() {
        return !mImages.isEmpty();
    }

    public List<WebImage> getImages() {
        return mImages;
    }
}
