/*
 * Bridges wrapped session callbacks to a SessionEventListener. Each callback unwraps its
 * WrappedObject and casts it to Session. It forwards the event only when the session is an
 * instance of the configured sessionClass and a listener is present; otherwise the event is
 * dropped silently. onSessionResumedWithCode maps to the listener's onSessionResumed, and every
 * other callback keeps its name.
 */
package mileria;

import wrapper.WrappedObject;
import wrapper.Wrappers;

public final class SessionListenerAdapter extends SessionCallbackBase {
	private final SessionEventListener listener;

	/**
	 * Filter for incoming events. With sessionClass set to a Session subclass S, an event for a
	 * Session that is not an S is ignored, and any session that passes is cast to S before
	 * forwarding.
	 */
	private final Class sessionClass;

	public SessionListenerAdapter(SessionEventListener listener, Class sessionClass) {
		this.listener = listener;
		this.sessionClass = sessionClass;
	}

	@Override
	public final WrappedObject getWrappedSession() {
		// Wraps the listener itself, not a session, so the object handed back is the listener.
		return Wrappers.wrap(listener);
	}

	@Override
	public final void onSessionEndingWithCode(WrappedObject session, int errorCode) {
		// The (Session) cast runs before the isInstance check, so a wrapped object that is not a
		// Session throws ClassCastException instead of being filtered out. A null unwrap passes
		// the cast, but isInstance(null) is false, so that event is dropped.
		Session xSession = (Session) Wrappers.unwrap(session);
		if (sessionClass.isInstance(xSession)) {
			if (listener != null) {
				this.listener.onSessionEndingWithCode((Session) sessionClass.cast(xSession), errorCode);
			}
		}
	}

	@Override
	public final void onSessionStarting(WrappedObject session) {
		Session xSession = (Session) Wrappers.unwrap(session);
		if (sessionClass.isInstance(xSession)) {
			if (listener != null) {
				this.listener.onSessionStarting((Session) sessionClass.cast(xSession));
			}
		}
	}

	@Override
	public final void onSessionResumedWithCode(WrappedObject session, int errorCode) {
		Session xSession = (Session) Wrappers.unwrap(session);
		if (sessionClass.isInstance(xSession)) {
			if (listener != null) {
				this.listener.onSessionResumed((Session) sessionClass.cast(xSession), errorCode);
			}
		}
	}

	@Override
	public final void onSessionEnded(WrappedObject session) {
		Session xSession = (Session) Wrappers.unwrap(session);
		if (sessionClass.isInstance(xSession)) {
			if (listener != null) {
				this.listener.onSessionEnded((Session) sessionClass.cast(xSession));
			}
		}
	}

	@Override
	public final void onSessionMuteChanged(WrappedObject session, boolean isMuted) {
		Session xSession = (Session) Wrappers.unwrap(session);
		if (sessionClass.isInstance(xSession)) {
			if (listener != null) {
				this.listener.onSessionMuteChanged((Session) sessionClass.cast(xSession), isMuted);
			}
		}
	}

	@Override
	public final void onSessionStatusChanged(WrappedObject session, String status) {
		Session xSession = (Session) Wrappers.unwrap(session);
		if (sessionClass.isInstance(xSession)) {
			if (listener != null) {
				this.listener.onSessionStatusChanged((Session) sessionClass.cast(xSession), status);
			}
		}
	}

	@Override
	public final void onSessionSuspended(WrappedObject session, int reason) {
		Session xSession = (Session) Wrappers.unwrap(session);
		if (sessionClass.isInstance(xSession)) {
			if (listener != null) {
				this.listener.onSessionSuspended((Session) sessionClass.cast(xSession), reason);
			}
		}
	}

	@Override
	public final void onSessionMetadataChanged(WrappedObject session, String sessionId) {
		// The second argument arrives as sessionId and is passed on as the listener's metadata
		// string.
		Session xSession = (Session) Wrappers.unwrap(session);
		if (sessionClass.isInstance(xSession)) {
			if (listener != null) {
				this.listener.onSessionMetadataChanged((Session) sessionClass.cast(xSession), sessionId);
			}
		}
	}

	@Override
	public final void onSessionStartFailed(WrappedObject session, int reason) {
		Session xSession = (Session) Wrappers.unwrap(session);
		if (sessionClass.isInstance(xSession)) {
			if (listener != null) {
				this.listener.onSessionStartFailed((Session) sessionClass.cast(xSession), reason);
			}
		}
	}
}
