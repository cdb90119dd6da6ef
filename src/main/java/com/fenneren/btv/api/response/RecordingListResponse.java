/*
 * Page of RecordedSchedule items that also records a page number and a non-null filter string.
 */
package com.fenneren.btv.api.response;

import com.fenneren.btv.api.model.RecordedSchedule;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RecordingListResponse extends PagedListResponse<RecordedSchedule> {

    private final String filter;

    private final int page;

    public RecordingListResponse(int totalItems, List<RecordedSchedule> items, int page, String filter) {
        super(totalItems, items);
        Intrinsics.checkNotNullParameter(items, "items");
        // filter must be non-null; page is stored unchecked, so zero or negative values pass
        // through.
        Intrinsics.checkNotNullParameter(filter, "filter");
        this.page = page;
        this.filter = filter;
    }

    public final String getFilter() {
        return this.filter;
    }

    public final int getPage() {
        return this.page;
    }
}
