// Stand-in for Play services cast framework's ImagePicker: picks the image cast UI shows for media.
// The stand-in shows no cast UI, so nothing asks it.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public abstract class ImagePicker {

    public abstract WebImage onPickImage(MediaMetadata mediaMetadata, int type);
}
