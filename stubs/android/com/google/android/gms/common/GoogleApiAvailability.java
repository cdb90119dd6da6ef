// Stand-in for the Google Play services host check (not the real library), for the app to run here.
// Replaces play-services-base's class of the same name: SUCCESS only when the stand-in Play-services host
// is present (StandInCastDevice.setPlayServicesPresent(true)), else SERVICE_MISSING.
package com.google.android.gms.common;

import android.content.Context;
import com.google.android.gms.cast.framework.StandInCastDevice;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    public static GoogleApiAvailability getInstance() { return INSTANCE; }
    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        return StandInCastDevice.isPlayServicesPresent() ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
    /**
     * Ignores minApkVersion; the real class checks the installed version.
     */
    @Override
    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return isGooglePlayServicesAvailable(context);
    }
}
