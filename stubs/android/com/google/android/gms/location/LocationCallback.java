// Stand-in for play-services-location (not the real library), for the app to run here.
package com.google.android.gms.location;

/**
 * No onLocationAvailability here, unlike the real class.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
