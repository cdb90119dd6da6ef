// Stand-in for play-services-location (not the real library), for the app to run here.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private Priority() {
    }
}
