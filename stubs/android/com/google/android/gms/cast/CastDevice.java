// Stand-in for a Cast device (not the real library), for the app to run here.
package com.google.android.gms.cast;

public class CastDevice {
    private final String friendlyName;
    /** Stand-in only: made by StandInCastDevice for the fake receiver. */
    public CastDevice(String friendlyName) { this.friendlyName = friendlyName; }
    public String getFriendlyName() { return friendlyName; }
}
