package com.fenneren.btv;

import android.location.Address;
import android.location.Geocoder;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The system geocoder under Robolectric: every Geocoder answers the addresses a test set (Robolectric's
 * own shadow answers per instance, and the app makes a new one each time). Registered in
 * robolectric.properties.
 */
@Implements(Geocoder.class)
public class StandInGeocoder {
    /**
     * Static, so every Geocoder instance answers the same list. It is replaced whole, never
     * changed in place.
     */
    private static volatile List<Address> addresses = new ArrayList<>();

    public static void setAddresses(List<Address> list) {
        // Copied so that later changes to the caller's list don't show.
        addresses = new ArrayList<>(list);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> list = addresses;
        // At most maxResults entries. For example, 3 addresses with maxResults 1 give the first
        // only. A fresh copy is returned each call.
        return new ArrayList<>(list.subList(0, Math.min(maxResults, list.size())));
    }
}
