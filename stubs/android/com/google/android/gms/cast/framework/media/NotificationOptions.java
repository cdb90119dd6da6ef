// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast.framework.media;

import java.util.List;

/** Options the stand-in checks but does not read: it shows no notification. */
public class NotificationOptions {
    private NotificationOptions() {}
    public static final class Builder {
        private final NotificationOptions options = new NotificationOptions();
        /** compatActionIndices: the actions shown in the compact view, as indices into actions. */
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            for (int i : compatActionIndices) {
                if (i < 0 || i >= actions.size()) throw new IllegalArgumentException("bad compact action index " + i);
            }
            return this;
        }
        /**
         * Drops the value, unlike the real builder, which keeps it for getSkipStepMs().
         */
        public Builder setSkipStepMs(long ms) { return this; }
        public Builder setTargetActivityClassName(String name) { return this; }
        public NotificationOptions build() { return options; }
    }
}
