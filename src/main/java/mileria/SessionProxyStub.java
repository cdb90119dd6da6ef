/*
 * Receiving side of the session proxy. F maps each incoming code to one SessionProxy method,
 * decoding Bundle arguments with Bundle.CREATOR and writing the success header before any result.
 * Codes 2, 3, 7, 8 and 9 take a Bundle, 4 takes a boolean, and 5 returns the duration as a long.
 * Unknown codes return false.
 */
package mileria;

import android.os.Bundle;
import android.os.Parcel;
import com.google.android.gms.internal.cast.p_2;
import com.google.android.gms.internal.cast.q_2;
import wrapper.WrappedObject;

public abstract class SessionProxyStub extends p_2 implements SessionProxy {
  public SessionProxyStub() {
    super("com.google.android.gms.cast.framework.ISessionProxy");
  }
  
  @Override
  protected final boolean F(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      default:
        return false;
      case 9:
        updateOptions((Bundle)q_2.a(data, Bundle.CREATOR));
        reply.writeNoException();
        return true;
      case 8:
        endSession((Bundle)q_2.a(data, Bundle.CREATOR));
        reply.writeNoException();
        return true;
      case 7:
        resumeSession((Bundle)q_2.a(data, Bundle.CREATOR));
        reply.writeNoException();
        return true;
      case 6:
        reply.writeNoException();
        // Code 6 calls no method and only replies with this fixed int.
        reply.writeInt(12451000);
        return true;
      case 5:
        long duration = getSessionDuration();
        reply.writeNoException();
        reply.writeLong(duration);
        return true;
      case 4:
        setActive(q_2.f(data));
        reply.writeNoException();
        return true;
      case 3:
        suspendSession((Bundle)q_2.a(data, Bundle.CREATOR));
        reply.writeNoException();
        return true;
      case 2:
        startSession((Bundle)q_2.a(data, Bundle.CREATOR));
        reply.writeNoException();
        return true;
      case 1:
        break;
    } 
    // Code 1 falls out of the switch to here and replies with the wrapped session through q_2.e.
    WrappedObject wrapped = getWrappedSession();
    reply.writeNoException();
    q_2.e(reply, wrapped);
    return true;
  }
}
