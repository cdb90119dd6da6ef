/*
 * Holds a tag computed once, by AppUtils.tagFor, from the ZipCodeFragment class, and returns it
 * from getTag().
 */
package app.channels;

import com.fenneren.btv.util.AppUtils;

public abstract class ClassTags {
    private static final String TAG = AppUtils.INSTANCE.tagFor(ZipCodeFragment.class);

    public static final String getTag() {
        return TAG;
    }
}
