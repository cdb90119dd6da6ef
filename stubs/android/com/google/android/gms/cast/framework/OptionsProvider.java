// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast.framework;

import android.content.Context;
import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);
    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
