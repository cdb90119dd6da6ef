/*
 * Declares a binder interface for a remote context that hands out its extras, its discovery and
 * session managers, and a ready flag.
 */
package mileria;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface CastContextApi extends IInterface {
  Bundle getExtras() throws RemoteException;
  
  DiscoveryManager getDiscoveryManager() throws RemoteException;
  
  SessionManager getSessionManager() throws RemoteException;
  
  boolean isReady() throws RemoteException;
}
