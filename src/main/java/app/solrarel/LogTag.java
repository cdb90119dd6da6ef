/*
 * Holds one log tag, computed once from the PlaybackController class.
 */
package app.solrarel;

import com.fenneren.btv.util.AppUtils;

public abstract class LogTag {
  private static final String TAG = AppUtils.INSTANCE.tagFor(PlaybackController.class);

  public static final String getTag() {
    return TAG;
  }
}
