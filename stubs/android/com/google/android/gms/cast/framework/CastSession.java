// Stand-in for the Google Cast framework (not the real library), for the app to run here.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.StandInReceiver;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** A connection to the stand-in receiver; its RemoteMediaClient talks to StandInReceiver. */
public class CastSession extends Session {
    private final CastDevice device;
    private final RemoteMediaClient client = new RemoteMediaClient();
    CastSession(String sessionId, CastDevice device) {
        super(sessionId);
        this.device = device;
    }
    public RemoteMediaClient getRemoteMediaClient() { return client; }
    public CastDevice getCastDevice() { return device; }
    /** Delivered to the stand-in receiver (recorded there; PATCH_CUSTOM_DATA is applied). */
    public PendingResult<Status> sendMessage(String namespace, String message) {
        return StandInReceiver.onMessage(client, namespace, message);
    }
}
