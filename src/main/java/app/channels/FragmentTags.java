/*
 * Computes a tag once, by AppUtils.tagFor, from the PasswordResetFragment class, and exposes the
 * same value as the public tag field and through getTag().
 */
package app.channels;

import com.fenneren.btv.util.AppUtils;

public abstract class FragmentTags {
    private static final String TAG = AppUtils.INSTANCE.tagFor(PasswordResetFragment.class);

    public static final String tag = TAG;

    public static final String getTag() {
        return TAG;
    }
}
