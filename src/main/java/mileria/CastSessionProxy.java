/*
 * Client side of the session interface. Each method fills a parcel from F() with its arguments and
 * hands it, with a call-specific code, to Y0. No method reads anything back.
 */
package mileria;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import callback.CallbackInfo;
import cast.SessionMetadata;
import com.google.android.gms.internal.cast.a_2;
import com.google.android.gms.internal.cast.q_2;

public final class CastSessionProxy extends a_2 implements CastSession {
  CastSessionProxy(IBinder binder) {
    super(binder, "com.google.android.gms.cast.framework.ICastSession");
  }
  
  @Override
  public final void setDeviceState(int state) throws RemoteException {
    Parcel parcel = F();
    parcel.writeInt(state);
    Y0(2, parcel);
  }
  
  @Override
  public final void sendMessage(SessionMetadata metadata, String namespace, String message, boolean flag) throws RemoteException {
    // The write order must match the read order on the receiving end: metadata, namespace,
    // message, then the flag. Reordering these lines would shift every field.
    Parcel parcel = F();
    q_2.c(parcel, metadata);
    parcel.writeString(namespace);
    parcel.writeString(message);
    q_2.b(parcel, flag);
    Y0(4, parcel);
  }
  
  @Override
  public final void setCallback(CallbackInfo callback) throws RemoteException {
    Parcel parcel = F();
    q_2.c(parcel, callback);
    Y0(3, parcel);
  }
  
  @Override
  public final void notifySessionStarted(Bundle bundle) throws RemoteException {
    Parcel parcel = F();
    q_2.c(parcel, bundle);
    Y0(1, parcel);
  }
  
  @Override
  public final void setMuteState(boolean muted, int value) throws RemoteException {
    // Here the boolean is written through q_2.b before the int. setRoute and setDeviceState each
    // write a single int.
    Parcel parcel = F();
    q_2.b(parcel, muted);
    parcel.writeInt(value);
    Y0(6, parcel);
  }
  
  @Override
  public final void setRoute(int route) throws RemoteException {
    Parcel parcel = F();
    parcel.writeInt(route);
    Y0(5, parcel);
  }
}
