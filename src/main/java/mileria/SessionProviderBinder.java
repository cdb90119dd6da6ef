/*
 * Exposes a SessionProvider through the SessionProviderBase contract by delegating each query to
 * the provider. getSession converts a found Session to its wrapped form and passes null through
 * when the provider finds none.
 */
package mileria;

import wrapper.WrappedObject;

final class SessionProviderBinder extends SessionProviderBase {
  final SessionProvider provider;
  
  SessionProviderBinder(SessionProvider provider, SyntheticMarkerB marker) { this.provider = provider; }
  
  @Override
  public final WrappedObject getSession(String sessionId) {
    Session session = this.provider.getSession(sessionId);
    return (session == null) ? null : session.getWrapped();
  }
  
  @Override
  public final String getCategory() { return this.provider.getCategory(); }
  
  @Override
  public final boolean isEnabled() { return this.provider.isEnabled(); }
}
