/*
 * Immutable result carrying a list of Schedule listings and a latest video URL time kept as a raw
 * String; both must be non-null.
 */
package com.fenneren.btv.api.response;

import com.fenneren.btv.api.model.Schedule;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ScheduleListResponse {

    private final List<Schedule> listings;
    /**
     * Held as unparsed text, unlike the Date used by AiringListResponse, so callers do any
     * conversion themselves.
     */
    private final String maxVideoUrlTime;

    public ScheduleListResponse(List<Schedule> listings, String maxVideoUrlTime) {
        Intrinsics.checkNotNullParameter(listings, "listings");
        Intrinsics.checkNotNullParameter(maxVideoUrlTime, "maxVideoUrlTime");
        this.listings = listings;
        this.maxVideoUrlTime = maxVideoUrlTime;
    }

    public final List<Schedule> getListings() {
        return this.listings;
    }

    public final String getMaxVideoUrlTime() {
        return this.maxVideoUrlTime;
    }
}
