/*
 * Declares the binder calls that drive a remote session: device state, sending a message on a
 * namespace, callback registration, start notification, mute state and route. Every call may throw
 * RemoteException and returns nothing.
 */
package mileria;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;
import callback.CallbackInfo;
import cast.SessionMetadata;

public interface CastSession extends IInterface {
  void setDeviceState(int state) throws RemoteException;
  
  void sendMessage(SessionMetadata metadata, String namespace, String message, boolean flag) throws RemoteException;
  
  void setCallback(CallbackInfo callback) throws RemoteException;
  
  void notifySessionStarted(Bundle bundle) throws RemoteException;
  
  void setMuteState(boolean muted, int value) throws RemoteException;
  
  void setRoute(int route) throws RemoteException;
}
