/*
 * Holds PlaybackData listings plus a maxVideoUrlTime string; the constructor takes the list first,
 * the reverse of the field order.
 */
package com.fenneren.btv.api.response;

import com.fenneren.btv.api.model.PlaybackData;

import java.util.List;

public final class PlaybackDataListResponse {
	public final String maxVideoUrlTime;
	public final List<PlaybackData> listings;

	public PlaybackDataListResponse(List<PlaybackData> listings, String maxVideoUrlTime) {
		this.listings = listings;
		this.maxVideoUrlTime = maxVideoUrlTime;
	}
}
