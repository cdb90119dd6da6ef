package common;

import com.fenneren.btv.activity.StartupActivity;
import com.fenneren.btv.util.AppUtils;

/**
 * Process-wide flag of the startup screen: true once its minimum display time has passed.
 */
public final class StartupDelay {

    /**
     * Named after StartupActivity, so its log lines group under that activity.
     */
    private static final String TAG = AppUtils.tagFor(StartupActivity.class);

    /**
     * Plain static that starts false and outlives activities, so a fresh start must set it back to
     * false.
     */
    private static boolean elapsed;

    private StartupDelay() {
    }

    public static boolean isElapsed() {
        return elapsed;
    }

    public static void setElapsed(boolean value) {
        elapsed = value;
    }

    public static String getTag() {
        return TAG;
    }
}
