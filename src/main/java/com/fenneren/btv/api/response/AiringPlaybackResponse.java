/*
 * Immutable result mapping string keys to PlaybackInfo, alongside the latest playback time.
 */
package com.fenneren.btv.api.response;

import com.fenneren.btv.api.model.PlaybackInfo;

import java.util.Date;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class AiringPlaybackResponse {

    private final Map<String, PlaybackInfo> solrarel;
    private final Date maxPlaybackTime;

    public AiringPlaybackResponse(Map<String, PlaybackInfo> solrarel, Date maxPlaybackTime) {
        // Only the time is null-checked; solrarel is stored as given and may be null, so callers
        // of getSolrarel must handle that case.
        Intrinsics.checkNotNullParameter(maxPlaybackTime, "maxPlaybackTime");
        this.solrarel = solrarel;
        this.maxPlaybackTime = maxPlaybackTime;
    }

    public final Map<String, PlaybackInfo> getSolrarel() {
        return this.solrarel;
    }

    public final Date getMaxPlaybackTime() {
        return this.maxPlaybackTime;
    }
}
