/*
 * Declares the session operations a remote side can invoke. Start, resume, end, suspend and update
 * options each take a Bundle, alongside activation and reading the duration or the wrapped
 * session.
 */
package mileria;

import android.os.Bundle;
import android.os.IInterface;
import wrapper.WrappedObject;

public interface SessionProxy extends IInterface {
  void startSession(Bundle bundle);
  
  long getSessionDuration();
  
  WrappedObject getWrappedSession();
  
  void resumeSession(Bundle bundle);
  
  void endSession(Bundle bundle);
  
  void suspendSession(Bundle bundle);
  
  void setActive(boolean active);
  
  void updateOptions(Bundle bundle);
}
