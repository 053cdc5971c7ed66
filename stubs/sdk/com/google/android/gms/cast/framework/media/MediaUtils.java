// Stand-in for Play services cast framework's MediaUtils: the URL of a media's image.
package com.google.android.gms.cast.framework.media;

import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

public class MediaUtils {

    private MediaUtils() {
    }

    /**
     * The URL of the metadata's image at index, or null when there is no such image.
     */
    public static Uri getImageUri(MediaInfo info, int index) {
        if (info == null) {
            return null;
        }
        MediaMetadata metadata = info.getMetadata();
        if (metadata == null || index < 0 || index >= metadata.getImages().size()) {
            return null;
        }
        return metadata.getImages().get(index).getUrl();
    }
}
