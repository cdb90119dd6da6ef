/*
 * Receiving-side implementation that forwards every SessionProxy call, unchanged, to the one
 * Session it was built with. It adds no state or checks, so the session's own methods decide what
 * happens for null bundles or out-of-order calls.
 */
package mileria;

import android.os.Bundle;
import wrapper.WrappedObject;
import wrapper.Wrappers;

final class SessionProxyImpl extends SessionProxyStub {
  /**
   * Fixed at construction; every call below targets this same object.
   */
  final Session session;
  
  SessionProxyImpl(Session session, SyntheticMarkerA marker) { this.session = session; }
  
  @Override
  public final void startSession(Bundle bundle) { this.session.start(bundle); }
  
  @Override
  public final long getSessionDuration() { return this.session.getDuration(); }
  
  @Override
  public final WrappedObject getWrappedSession() { return Wrappers.wrap(this.session); }
  
  @Override
  public final void resumeSession(Bundle bundle) { this.session.resume(bundle); }
  
  @Override
  public final void endSession(Bundle bundle) { this.session.end(bundle); }
  
  @Override
  public final void suspendSession(Bundle bundle) { this.session.suspend(bundle); }
  
  @Override
  public final void setActive(boolean active) { this.session.setActive(active); }
  
  @Override
  public final void updateOptions(Bundle bundle) { this.session.updateOptions(bundle); }
}
