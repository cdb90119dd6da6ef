// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast;

import org.json.JSONObject;

/**
 * Load settings kept as set: autoplay is on and the play position is zero unless the builder
 * changes them.
 */
public class MediaLoadOptions {
    private boolean autoplay = true;
    private long playPosition;
    private long[] activeTrackIds;
    private JSONObject customData;
    private MediaLoadOptions() {}
    public boolean getAutoplay() { return autoplay; }
    public long getPlayPosition() { return playPosition; }
    public long[] getActiveTrackIds() { return activeTrackIds; }
    public JSONObject getCustomData() { return customData; }
    public static class Builder {
        private final MediaLoadOptions options = new MediaLoadOptions();
        public Builder setAutoplay(boolean autoplay) { options.autoplay = autoplay; return this; }
        public Builder setPlayPosition(long positionMs) { options.playPosition = positionMs; return this; }
        public Builder setActiveTrackIds(long[] ids) { options.activeTrackIds = ids; return this; }
        public Builder setCustomData(JSONObject customData) { options.customData = customData; return this; }
        public MediaLoadOptions build() { return options; }
    }
}
