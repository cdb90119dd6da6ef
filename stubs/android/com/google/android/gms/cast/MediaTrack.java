// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast;

import java.util.Locale;

/**
 * A text-track value whose builder drops subtype and language, unlike the real one, which keeps
 * them for getSubtype and getLanguage.
 */
public final class MediaTrack {
    public static final int TYPE_TEXT = 1;
    public static final int SUBTYPE_SUBTITLES = 1;
    private final long id;
    private final int type;
    private String contentId, contentType, name;
    MediaTrack(long id, int type) { this.id = id; this.type = type; }
    public long getId() { return id; }
    public int getType() { return type; }
    public String getContentId() { return contentId; }
    public String getContentType() { return contentType; }
    public String getName() { return name; }
    public static class Builder {
        private final MediaTrack track;
        public Builder(long trackId, int trackType) { track = new MediaTrack(trackId, trackType); }
        public Builder setContentType(String contentType) { track.contentType = contentType; return this; }
        public Builder setSubtype(int subtype) { return this; }
        public Builder setLanguage(Locale locale) { return this; }
        public Builder setContentId(String contentId) { track.contentId = contentId; return this; }
        public Builder setName(String name) { track.name = name; return this; }
        public MediaTrack build() { return track; }
    }
}
