package com.fenneren.btv;

import stubs.server.StandInServer;

/**
 * Starts the stand-in server once per JVM and points the app's hosts at it, through the settings
 * the app reads (btv.*), before any app class reads them.
 */
public final class StandInEnv {
    private static StandInServer server;

    private StandInEnv() {
    }

    /**
     * Synchronized so that concurrent first callers start one server. The Cast Play-services flag
     * is set again on every call.
     */
    public static synchronized StandInServer server() {
        if (server == null) {
            // Port 0 takes any free port. The properties are set once, after the server is up,
            // because they need its base URL.
            server = StandInServer.start(0);
            String base = server.baseUrl();
            System.setProperty("btv.api_host", base);
            System.setProperty("btv.app_host", base);
            System.setProperty("btv.status_url", base + "/status.json/");
            System.setProperty("btv.auth_domain", base);
            System.setProperty("btv.aws_endpoint", base);
            System.setProperty("btv.sentry_dsn", ""); // crash reports: no reporting address, nothing sent
        }
        // A phone has Google Play services: the stand-in's check passes, so the app sets up Cast (no device yet).
        com.google.android.gms.cast.framework.StandInCastDevice.setPlayServicesPresent(true);
        return server;
    }
}
