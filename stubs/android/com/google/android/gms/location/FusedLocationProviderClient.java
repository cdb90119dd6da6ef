// Stand-in for play-services-location's fused location client (not the real library), for the app to
// run here: there is no Google Play services on these machines. It hands on the locations of the
// platform's LocationManager (network and, with the fine permission, gps), which a Robolectric test
// sets through ShadowLocationManager. Like the real client it throws a SecurityException without a
// location permission, reports nothing from a disabled provider, reports a recent last known fix at
// once, and keeps one registration per callback. requestLocationUpdates/removeLocationUpdates return
// no Task here (play-services-tasks is not in the build).
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /** Registrations of the whole app, by callback, as the real service keeps them. */
    private static final Map<LocationCallback, Registration> registrations = new HashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** A null looper means the calling thread's looper. A new request for a callback replaces its old one. */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!fine && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations.");
        }
        if (looper == null) looper = Looper.myLooper();
        if (looper == null) throw new IllegalStateException("Can't create handler inside thread that has not called Looper.prepare()");
        removeLocationUpdates(callback);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Registration registration = new Registration(manager, callback, new Handler(looper));
        synchronized (registrations) {
            registrations.put(callback, registration);
        }
        Location recent = null;
        for (String provider : manager.getAllProviders()) {
            boolean usable = LocationManager.NETWORK_PROVIDER.equals(provider) || fine && LocationManager.GPS_PROVIDER.equals(provider);
            if (!usable) continue;
            manager.requestLocationUpdates(provider, request.getIntervalMillis(), 0f, registration, looper);
            Location last = manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
            if (last != null && (recent == null || last.getTime() > recent.getTime())) recent = last;
        }
        // A fix no older than the interval is reported at once, as the fused provider does.
        if (recent != null && System.currentTimeMillis() - recent.getTime() <= request.getIntervalMillis()) {
            Location first = recent;
            registration.handler.post(() -> registration.deliver(first));
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        Registration registration;
        synchronized (registrations) {
            registration = registrations.remove(callback);
        }
        if (registration != null) registration.manager.removeUpdates(registration);
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private static final class Registration implements LocationListener {
        final LocationManager manager;
        final LocationCallback callback;
        final Handler handler;

        Registration(LocationManager manager, LocationCallback callback, Handler handler) {
            this.manager = manager;
            this.callback = callback;
            this.handler = handler;
        }

        /** Runs on the request's looper; nothing once the registration was removed or replaced. */
        void deliver(Location location) {
            synchronized (registrations) {
                if (registrations.get(callback) != this) return;
            }
            if (location.getProvider() != null && !manager.isProviderEnabled(location.getProvider())) return;
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        /**
         * Hands on each provider's own fix unmerged; the real client reports fused locations.
         */
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
