/*
 * Holds a list of Lineup objects, keeping the exact reference passed to the constructor.
 */
package com.fenneren.btv.api.response;

import com.fenneren.btv.api.model.Lineup;

import java.util.List;

public final class LineupListResponse {
	public final List<Lineup> lineups;

	public LineupListResponse(List<Lineup> lineups) {
		this.lineups = lineups;
	}
}
