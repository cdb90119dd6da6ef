/*
 * A stateless singleton transformer that turns a message into a byte array. The array is sized
 * exactly by the message's t() result and filled through an xb writer.
 */
package mileria;

import com.google.android.gms.internal.cast.id;
import com.google.android.gms.internal.cast.t7_2;
import com.google.android.gms.internal.cast.xb;

import java.io.IOException;

import transform.ValueTransformer;

public final class ProtoSerializer implements ValueTransformer {
  public static final ProtoSerializer INSTANCE = new ProtoSerializer();
  
  private ProtoSerializer() {}
  
  @Override
  public final Object apply(Object input) {
    // An input that is not a t7_2 fails here with ClassCastException. A t7_2 that is not also an
    // id fails at the cast below.
    t7_2 message = (t7_2)input;
    try {
      // lets the IOException handler below compile
      if (false) {
        throw (IOException) null;
      }
      id serializable = (id)message;
      byte[] bytes = new byte[serializable.t()];
      xb output = xb.c(bytes);
      serializable.b(output);
      output.d();
      return bytes;
    } catch (IOException e) {
      String className = message.getClass().getName();
      String text = String.valueOf(className);
      if (text.length() != 0) {
        text = "Serializing ".concat(text);
      } else {
        text = new String("Serializing ");
      } 
      // Any IOException is rethrown unchecked, with the message's class name in the text, so
      // callers of apply never see a checked exception.
      throw new RuntimeException(text.concat(" to a byte array threw an IOException (should never happen)."), e);
    } 
  }
}
