// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast.framework.media;

import java.util.ArrayList;
import java.util.List;

public class NotificationOptions {
    private List<String> actions = new ArrayList<>();
    private int[] compatActionIndices = new int[0];
    private long skipStepMs = 30000L;
    private String targetActivityClassName;
    private NotificationOptions() {}
    public List<String> getActions() { return actions; }
    public int[] getCompatActionIndices() { return compatActionIndices.clone(); }
    public long getSkipStepMs() { return skipStepMs; }
    public String getTargetActivityClassName() { return targetActivityClassName; }
    public static final class Builder {
        private final NotificationOptions options = new NotificationOptions();
        /** compatActionIndices: the actions shown in the compact view, as indices into actions. */
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            for (int i : compatActionIndices) {
                if (i < 0 || i >= actions.size()) throw new IllegalArgumentException("bad compact action index " + i);
            }
            options.actions = new ArrayList<>(actions);
            options.compatActionIndices = compatActionIndices.clone();
            return this;
        }
        public Builder setSkipStepMs(long ms) { options.skipStepMs = ms; return this; }
        public Builder setTargetActivityClassName(String name) { options.targetActivityClassName = name; return this; }
        public NotificationOptions build() { return options; }
    }
}
