// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast;

import java.util.List;
import org.json.JSONObject;

/**
 * Holds a content id plus the content type, stream type, metadata, custom data and tracks the
 * builder sets; the stream type is buffered unless set.
 */
public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    private final String contentId;
    private String contentType;
    private int streamType = STREAM_TYPE_BUFFERED;
    private MediaMetadata metadata;
    private JSONObject customData;
    private List<MediaTrack> mediaTracks;
    MediaInfo(String contentId) { this.contentId = contentId; }
    public String getContentId() { return contentId; }
    public String getContentType() { return contentType; }
    public int getStreamType() { return streamType; }
    public MediaMetadata getMetadata() { return metadata; }
    public JSONObject getCustomData() { return customData; }
    public List<MediaTrack> getMediaTracks() { return mediaTracks; }
    public static class Builder {
        private final MediaInfo info;
        public Builder(String contentId) { info = new MediaInfo(contentId); }
        public Builder setContentType(String contentType) { info.contentType = contentType; return this; }
        public Builder setStreamType(int streamType) { info.streamType = streamType; return this; }
        public Builder setMetadata(MediaMetadata metadata) { info.metadata = metadata; return this; }
        public Builder setCustomData(JSONObject customData) { info.customData = customData; return this; }
        public Builder setMediaTracks(List<MediaTrack> tracks) { info.mediaTracks = tracks; return this; }
        public MediaInfo build() { return info; }
    }
}
