package eventbus.android;

import t9.g_2;
import t9.h_2;

// Holds the Android implementation, or null when no Android main looper is present.
public abstract class AndroidComponents {
    /**
     * Resolved once at class load; a failed probe or a failed reflective construction both leave
     * this null for the life of the process.
     */
    private final static AndroidComponents DEFAULT = AndroidComponentsLoader.isMainLooperAvailable() ? AndroidComponentsLoader.createImplementation() : null;

    public final g_2 eventBusInfra;
    public final h_2 mainThreadSupport;

    /**
     * Either field may be null; nothing here checks them.
     */
    public AndroidComponents(g_2 eventBusInfra, h_2 mainThreadSupport) {
        this.eventBusInfra = eventBusInfra;
        this.mainThreadSupport = mainThreadSupport;
    }

    public static boolean isAvailable() {
        return DEFAULT != null;
    }

    public static AndroidComponents getDefault() {
        return DEFAULT;
    }

}
