// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    private NotificationOptions notificationOptions;
    private ImagePicker imagePicker;
    private CastMediaOptions() {}
    public NotificationOptions getNotificationOptions() { return notificationOptions; }
    public ImagePicker getImagePicker() { return imagePicker; }
    public static final class Builder {
        private final CastMediaOptions options = new CastMediaOptions();
        public Builder setNotificationOptions(NotificationOptions o) { options.notificationOptions = o; return this; }
        public Builder setImagePicker(ImagePicker picker) { options.imagePicker = picker; return this; }
        public CastMediaOptions build() { return options; }
    }
}
