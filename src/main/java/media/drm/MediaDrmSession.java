/*
 * Declares what the player needs from a device DRM session: opening and closing sessions
 * identified by byte-array ids, exchanging key requests and responses with a license server,
 * provisioning the device, and reading key status and security level. KeyRequest and
 * ProvisionRequest carry the bytes and URL to send. DrmFactory creates an implementation for each
 * scheme UUID, and OnEventListener receives events for a session id. Session-scoped calls take the
 * id that openSession returned.
 */
package media.drm;

import android.media.DeniedByServerException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;

import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.decoder.CryptoConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Wrapper for MediaDrm which interacts with a device specific DRM implementation.
 */
public interface MediaDrmSession {

    /**
     * Both request holders keep the caller's arrays without copying, so later changes to those
     * arrays show through the getters.
     */
    final class KeyRequest {
        private final byte[] data;
        private final String licenseUrl;
        private final int requestType;

        public KeyRequest(byte[] data, String licenseUrl, int requestType) {
            this.data = data;

            this.licenseUrl = licenseUrl;
            this.requestType = requestType;
        }

        public byte[] getData() {
            return data;
        }

        public String getLicenseUrl() {
            return licenseUrl;
        }
    }

    final class ProvisionRequest {

        private final byte[] data;
        private final String defaultUrl;

        public ProvisionRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }

    /**
     * Yields one implementation for each DRM scheme UUID.
     */
    interface DrmFactory {
        MediaDrmSession createDrm(UUID uuid);
    }

    interface OnEventListener {
        void onEvent(MediaDrmSession session, byte[] sessionId, int event, int extra, byte[] bytes);
    }

    void provideProvisionResponse(byte[] response) throws DeniedByServerException;

    byte[] openSession() throws MediaDrmException;

    boolean setCipherAlgorithm(byte[] sessionId, String algorithm);

    void closeSession(byte[] sessionId);

    /**
     * NotProvisionedException means the device must first be provisioned through
     * getProvisionRequest and provideProvisionResponse.
     */
    KeyRequest createKeyRequest(byte[] sessionId, List initData, int keyRequestType, HashMap optionalParameters) throws NotProvisionedException;

    byte[] provideKeyResponse(byte[] sessionId, byte[] response) throws DeniedByServerException, NotProvisionedException;

    void close();

    ProvisionRequest getProvisionRequest();

    int getSecurityLevel();

    void setEventListener(OnEventListener listener);

    CryptoConfig getError(byte[] sessionId);

    void restoreKeys(byte[] sessionId, byte[] keySetId);

    Map queryKeyStatus(byte[] sessionId);

    /**
     * A no-op by default, so implementations need not handle player ids.
     */
    default void setPlayerInfo(byte[] sessionId, PlayerId playerId) {
    }
}
