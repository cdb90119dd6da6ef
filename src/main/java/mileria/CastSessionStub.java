/*
 * Does the same conversion as the context stub, but for sessions. A null binder gives null and a
 * local implementation is reused. Any other binder is wrapped in a CastSessionProxy.
 */
package mileria;

import android.os.IBinder;
import android.os.IInterface;
import com.google.android.gms.internal.cast.p_2;

public abstract class CastSessionStub extends p_2 implements CastSession {
  public static CastSession asInterface(IBinder binder) {
    if (binder == null)
      return null; 
    IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.cast.framework.ICastSession");
    return (iInterface instanceof CastSession) ? (CastSession)iInterface : new CastSessionProxy(binder);
  }
  
  protected CastSessionStub() { super(null); }
}
