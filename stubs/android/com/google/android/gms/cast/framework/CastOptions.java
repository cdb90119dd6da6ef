// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

/** Options the stand-in device does not read: it plays whatever the app loads. */
public class CastOptions {
    private CastOptions() {}
    public static final class Builder {
        private final CastOptions options = new CastOptions();
        /**
         * Drops the id, unlike the real builder, which keeps it for getReceiverApplicationId().
         */
        public Builder setReceiverApplicationId(String id) { return this; }
        public Builder setCastMediaOptions(CastMediaOptions o) { return this; }
        public CastOptions build() { return options; }
    }
}
