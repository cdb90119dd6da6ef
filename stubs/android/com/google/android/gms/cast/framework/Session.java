// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast.framework;

/**
 * Holds only the id, unlike the real Session, which takes a Context, category and id and has
 * abstract life-cycle methods.
 */
public abstract class Session {
    private final String sessionId;
    Session(String sessionId) { this.sessionId = sessionId; }
    public String getSessionId() { return sessionId; }
}
