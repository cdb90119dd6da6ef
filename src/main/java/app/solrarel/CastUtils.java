/*
 * Shares the Cast player's log tag and a stream position that tolerates a null client.
 */
package app.solrarel;

import com.fenneren.btv.util.AppUtils;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public abstract class CastUtils {

    private final static String TAG = AppUtils.instance.tagFor(CastPlayer.class);

    public final static String getTag() {
        return TAG;
    }

    /**
     * A null client reads as position 0, not -1.
     */
    public final static long getRemotePosition(RemoteMediaClient remoteMediaClient) {
        return remoteMediaClient != null ? remoteMediaClient.getApproximateStreamPosition() : 0L;
    }
}
