// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor drops the media type, unlike the real class, which returns it from getMediaType.
 */
public class MediaMetadata {
    public static final int MEDIA_TYPE_TV_SHOW = 2;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    private final Map<String, String> values = new HashMap<>();
    private final List<WebImage> images = new ArrayList<>();
    public MediaMetadata(int mediaType) {}
    public void putString(String key, String value) { values.put(key, value); }
    public String getString(String key) { return values.get(key); }
    public void addImage(WebImage image) { images.add(image); }
    public boolean hasImages() { return !images.isEmpty(); }
    public List<WebImage> getImages() { return images; }
}
