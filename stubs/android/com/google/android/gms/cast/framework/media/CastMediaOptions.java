// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast.framework.media;

/** Options the stand-in does not read: it shows no notification and picks no image. */
public class CastMediaOptions {
    private CastMediaOptions() {}
    public static final class Builder {
        private final CastMediaOptions options = new CastMediaOptions();
        /**
         * Drops its argument, unlike the real builder, which keeps it for
         * getNotificationOptions().
         */
        public Builder setNotificationOptions(NotificationOptions o) { return this; }
        public Builder setImagePicker(ImagePicker picker) { return this; }
        public CastMediaOptions build() { return options; }
    }
}
