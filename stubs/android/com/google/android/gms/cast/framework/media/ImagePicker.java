// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public class ImagePicker {
    public static final int IMAGE_TYPE_UNKNOWN = 0;
    public static final int IMAGE_TYPE_LOCK_SCREEN_BACKGROUND = 3;
    /** Default: the first image, or null. */
    public WebImage onPickImage(MediaMetadata metadata, int type) {
        return metadata != null && metadata.hasImages() ? metadata.getImages().get(0) : null;
    }
}
