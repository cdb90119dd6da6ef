/*
 * Receiving side of the cast-state listener. F decodes each incoming call by its code and returns
 * false for codes it does not handle.
 */
package mileria;

import android.os.Parcel;
import com.google.android.gms.internal.cast.p_2;
import com.google.android.gms.internal.cast.q_2;
import wrapper.WrappedObject;

public abstract class CastStateListenerStub extends p_2 implements CastStateListener {
  public CastStateListenerStub() {
    super("com.google.android.gms.cast.framework.ICastStateListener");
  }
  
  @Override
  protected final boolean F(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      default:
        return false;
      case 3:
        reply.writeNoException();
        reply.writeInt(12451000);
        return true;
      case 2:
        // The callback runs before the success header is written, so the header only appears once
        // onCastStateChanged has returned.
        onCastStateChanged(data.readInt());
        reply.writeNoException();
        return true;
      case 1:
        break;
    } 
    // Code 1 breaks out of the switch to reach this tail, which sends back the result of
    // getWrappedListener through q_2.e.
    WrappedObject wrapped = getWrappedListener();
    reply.writeNoException();
    q_2.e(reply, wrapped);
    return true;
  }
}
