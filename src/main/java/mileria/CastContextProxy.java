/*
 * Client side of the context interface. Each method builds an argument parcel with F(), passes it
 * with a method-specific code to L0, and decodes the parcel that comes back. Manager results
 * arrive as raw binders: a binder living in this process becomes its local object, and any other
 * binder gets a proxy. Every method recycles the returned parcel before returning, so the result
 * must be read out first.
 */
package mileria;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.gms.internal.cast.a_2;
import com.google.android.gms.internal.cast.q_2;

public final class CastContextProxy extends a_2 implements CastContextApi {
  CastContextProxy(IBinder binder) {
    super(binder, "com.google.android.gms.cast.framework.ICastContext");
  }
  
  @Override
  public final Bundle getExtras() throws RemoteException {
    // Each method uses its own code: 1 here, then 6, 5 and 12 below. The receiving side must
    // dispatch on the same values.
    Parcel parcel = L0(1, F());
    Bundle bundle = (Bundle)q_2.a(parcel, Bundle.CREATOR);
    parcel.recycle();
    return bundle;
  }
  
  @Override
  public final DiscoveryManager getDiscoveryManager() throws RemoteException {
    Parcel parcel = L0(6, F());
    IBinder iBinder = parcel.readStrongBinder();
    DiscoveryManager discoveryManager;
    // A null binder in the reply gives a null manager instead of a proxy.
    if (iBinder == null) {
      discoveryManager = null;
    } else {
      IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.cast.framework.IDiscoveryManager");
      if (iInterface instanceof DiscoveryManager) {
        discoveryManager = (DiscoveryManager)iInterface;
      } else {
        discoveryManager = new DiscoveryManagerProxy(iBinder);
      } 
    } 
    parcel.recycle();
    return discoveryManager;
  }
  
  @Override
  public final SessionManager getSessionManager() throws RemoteException {
    Parcel parcel = L0(5, F());
    IBinder iBinder = parcel.readStrongBinder();
    SessionManager sessionManager;
    if (iBinder == null) {
      sessionManager = null;
    } else {
      IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.cast.framework.ISessionManager");
      if (iInterface instanceof SessionManager) {
        sessionManager = (SessionManager)iInterface;
      } else {
        sessionManager = new SessionManagerProxy(iBinder);
      } 
    } 
    parcel.recycle();
    return sessionManager;
  }
  
  @Override
  public final boolean isReady() throws RemoteException {
    Parcel parcel = L0(12, F());
    boolean bool = q_2.f(parcel);
    parcel.recycle();
    return bool;
  }
}
