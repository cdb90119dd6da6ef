/*
 * Base for providers that look up sessions by id under a fixed category. The binder created with
 * each instance forwards remote queries back to getSession, getCategory and isEnabled.
 */
package mileria;

import android.content.Context;
import android.os.IBinder;
import validation.Checks;

public abstract class SessionProvider {
  private final String category;
  
  private final Context context;
  
  private final SessionProviderBinder binder = new SessionProviderBinder(this, null);
  
  /**
   * Stores the application context derived from the given context, not the given context itself.
   * The category passes through Checks.checkNotEmpty before it is stored.
   */
  protected SessionProvider(Context context, String category) { this.context = ((Context)Checks.checkNotNull(context)).getApplicationContext();
    this.category = Checks.checkNotEmpty(category); }
  
  public abstract Session getSession(String sessionId);
  
  public final String getCategory() { return this.category; }
  
  public final Context getContext() { return this.context; }
  
  public abstract boolean isEnabled();
  
  public final IBinder getBinder() { return this.binder; }
}
