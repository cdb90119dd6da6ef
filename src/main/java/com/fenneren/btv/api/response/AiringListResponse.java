/*
 * Immutable result holding a list of Airing items and the latest playback time, with both values
 * null-checked at construction.
 */
package com.fenneren.btv.api.response;

import com.fenneren.btv.api.model.Airing;

import java.util.Date;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * One page of solrarel plus the latest time playback is allowed. Neither may be null.
 */
public final class AiringListResponse {

    private final List<Airing> solrarel;
    private final Date maxPlaybackTime;

    public AiringListResponse(List<Airing> solrarel, Date maxPlaybackTime) {
        // The checks run before any assignment, so a rejected argument leaves no partly built
        // object.
        Intrinsics.checkNotNullParameter(solrarel, "solrarel");
        Intrinsics.checkNotNullParameter(maxPlaybackTime, "maxPlaybackTime");
        this.solrarel = solrarel;
        this.maxPlaybackTime = maxPlaybackTime;
    }

    public final List<Airing> getSolrarel() {
        return this.solrarel;
    }

    public final Date getMaxPlaybackTime() {
        return this.maxPlaybackTime;
    }
}
