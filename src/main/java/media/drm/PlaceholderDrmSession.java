/*
 * Stands in for a DRM session that could not be set up. It only carries the given error, reports
 * state 1 (STATE_ERROR in ExoPlayer's DrmSession) and returns that error from getError. acquire
 * and release do nothing, so it holds no resources and keeps no reference count.
 */
package media.drm;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.util.Assertions;

import java.util.Map;
import java.util.UUID;

/**
 * Placeholder DrmSession.
 */
public final class PlaceholderDrmSession implements DrmSession {
    private final DrmSession.DrmSessionException owner;

    public PlaceholderDrmSession(DrmSession.DrmSessionException error) {
        // checkNotNull throws on null, so getError never returns null.
        this.owner = Assertions.checkNotNull(error);
    }

    @Override
    public void acquire(DrmSessionEventListener.EventDispatcher dispatcher) {
    }

    @Override
    public final UUID getSchemeUuid() {
        // UUID_NIL, because no scheme is attached.
        return C.UUID_NIL;
    }

    @Override
    public boolean playClearSamplesWithoutKeys() {
        return false;
    }

    /**
     * No keys exist, so key status and the crypto config are both null.
     */
    @Override
    public Map queryKeyStatus() {
        return null;
    }

    @Override
    public void release(DrmSessionEventListener.EventDispatcher dispatcher) {
    }

    @Override
    public boolean requiresSecureDecoder(String mimeType) {
        return false;
    }

    @Override
    public int getState() {
        return 1;
    }

    @Override
    public DrmSession.DrmSessionException getError() {
        return this.owner;
    }

    @Override
    public CryptoConfig getCryptoConfig() {
        return null;
    }
}
