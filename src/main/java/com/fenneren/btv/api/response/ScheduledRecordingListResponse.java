/*
 * Page of ScheduledRecording items with a total count; it adds nothing to PagedListResponse beyond
 * fixing the item type.
 */
package com.fenneren.btv.api.response;

import com.fenneren.btv.api.model.ScheduledRecording;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ScheduledRecordingListResponse extends PagedListResponse<ScheduledRecording> {
    public ScheduledRecordingListResponse(int totalItems, List<ScheduledRecording> items) {
        super(totalItems, items);
        Intrinsics.checkNotNullParameter(items, "items");
    }
}
