/*
 * Decides once, during class initialization, whether an Android main looper exists and, if so,
 * builds the implementation through AndroidComponentsLoader; every later getDefault call returns
 * that same instance or null, and isAvailable reports which.
 */
package eventbus.android;

import org.greenrobot.eventbus.Logger;
import org.greenrobot.eventbus.MainThreadSupport;

// Holds the Android implementation, or null when no Android main looper is present.
public abstract class AndroidComponents {
    /**
     * Can be null even when a main looper exists, because createImplementation returns null on any
     * failure; isAvailable is then false as well.
     */
    private final static AndroidComponents DEFAULT = AndroidComponentsLoader.isMainLooperAvailable() ? AndroidComponentsLoader.createImplementation() : null;

    public final Logger logger;
    public final MainThreadSupport mainThreadSupport;

    public AndroidComponents(Logger logger, MainThreadSupport mainThreadSupport) {
        this.logger = logger;
        this.mainThreadSupport = mainThreadSupport;
    }

    public static boolean isAvailable() {
        return DEFAULT != null;
    }

    public static AndroidComponents getDefault() {
        return DEFAULT;
    }

}
