/*
 * Declares four callbacks: a namespaced message, a request with an id and a payload, an error text
 * and an int status.
 */
package mileria;

import android.os.IInterface;
import cast.RequestPayload;

public interface ProxyCallbacks extends IInterface {
  void onMessageReceived(String namespace, String message);
  
  void onRequest(String requestId, RequestPayload payload);
  
  void onError(String error);
  
  void onStatus(int status);
}
