package common;

import com.fenneren.btv.activity.StartupActivity;
import com.fenneren.btv.util.AppUtils;

/**
 * Process-wide flag of the startup screen: true once its minimum display time has passed.
 */
public final class SessionManagerProxy {

    private static final String TAG = AppUtils.tagFor(StartupActivity.class);

    private static boolean available;

    private SessionManagerProxy() {
    }

    public static boolean isAvailable() {
        return available;
    }

    public static void setAvailable(boolean value) {
        available = value;
    }

    public static String getTag() {
        return TAG;
    }
}
