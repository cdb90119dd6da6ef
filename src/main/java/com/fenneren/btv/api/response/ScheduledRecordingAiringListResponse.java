/*
 * Immutable wrapper around one list of ScheduledRecordingAiring items, checked for null at
 * construction.
 */
package com.fenneren.btv.api.response;

import com.fenneren.btv.api.model.ScheduledRecordingAiring;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Solrarel whose scheduled-recording state changed. The list is required but may be empty.
 */
public final class ScheduledRecordingAiringListResponse {

    private final List<ScheduledRecordingAiring> updatedSolrarel;

    public ScheduledRecordingAiringListResponse(List<ScheduledRecordingAiring> updatedSolrarel) {
        Intrinsics.checkNotNullParameter(updatedSolrarel, "updatedSolrarel");
        this.updatedSolrarel = updatedSolrarel;
    }

    /**
     * Returns the same list reference that was passed to the constructor; no copy is made here.
     */
    public final List<ScheduledRecordingAiring> getUpdatedSolrarel() {
        return this.updatedSolrarel;
    }
}
