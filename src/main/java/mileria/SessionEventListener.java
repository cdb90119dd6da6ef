/*
 * Receives session lifecycle events. Each is passed the Session concerned, and most also get a
 * code, reason, flag or text. SessionListenerAdapter calls these after filtering by session class.
 */
package mileria;

public interface SessionEventListener {
	void onSessionEnded(Session session);

	void onSessionEndingWithCode(Session session, int code);

	void onSessionMetadataChanged(Session session, String metadata);

	void onSessionMuteChanged(Session session, boolean muted);

	void onSessionResumed(Session session, int code);

	void onSessionStartFailed(Session session, int code);

	void onSessionStarting(Session session);

	void onSessionStatusChanged(Session session, String status);

	void onSessionSuspended(Session session, int reason);
}
