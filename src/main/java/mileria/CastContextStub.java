/*
 * Turns a raw binder into the context interface. Null stays null, and a same-process binder whose
 * local interface already implements it is returned as is. Any other binder is wrapped in a new
 * CastContextProxy.
 */
package mileria;

import android.os.IBinder;
import android.os.IInterface;
import com.google.android.gms.internal.cast.p_2;

public abstract class CastContextStub extends p_2 implements CastContextApi {
  public static CastContextApi asInterface(IBinder binder) {
    if (binder == null)
      return null; 
    IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.cast.framework.ICastContext");
    return (iInterface instanceof CastContextApi) ? (CastContextApi)iInterface : new CastContextProxy(binder);
  }
  
  protected CastContextStub() { super(null); }
}
