package media.drm;

import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.util.Util;

import java.util.UUID;

/**
 * Configuration parameters for a DRM scheme.
 */
public final class DrmSchemeData implements CryptoConfig {

    // True only on the Amazon models AFTM and AFTB
    public static final boolean isFireTv = "Amazon".equals(Util.MANUFACTURER)
            && ("AFTM".equals(Util.MODEL) || "AFTB".equals(Util.MODEL));

    public final boolean multiSession;
    public final byte[] data;
    public final UUID schemeUuid;

    /**
     * The fields are final, but data is stored as passed. A caller that later changes the array
     * changes this configuration.
     */
    public DrmSchemeData(UUID schemeUuid, byte[] data, boolean multiSession) {
        this.schemeUuid = schemeUuid;
        this.data = data;
        this.multiSession = multiSession;
    }

}
