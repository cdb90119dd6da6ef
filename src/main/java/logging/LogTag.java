/*
 * Holds one log tag, made once from BaseBtvApplication's class through AppUtils.tagFor, for
 * callers that share it.
 */
package logging;

import com.fenneren.btv.application.BaseBtvApplication;
import com.fenneren.btv.util.AppUtils;

/**
 * Log tag of the application class.
 */
public final class LogTag {

    private static final String TAG = AppUtils.tagFor(BaseBtvApplication.class);

    private LogTag() {
    }

    public static String get() {
        return TAG;
    }
}
