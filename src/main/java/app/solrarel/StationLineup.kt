package app.solrarel

import com.fenneren.btv.api.model.Station

/**
 * One lineup of stations as AiringManager keeps it: "local" (the full local lineup less the
 * user's excluded stations), "full_local", "national", "community" or "empty".
 */
class StationLineup(val id: String, val stations: List<Station>) {

    fun stations(): List<Station> = stations

    /** A copy with the same id and other stations. */
    fun withStations(stations: List<Station>): StationLineup = StationLineup(id, stations)

    /**
     * True for a lineup with no stations; the id is not checked.
     */
    fun isEmpty(): Boolean = stations.isEmpty()

    /** The user's local lineup, the one station exclusions apply to. */
    val local: Boolean
        get() = id == "local"

    val isLocal: Boolean
        get() = local

    /**
     * Same test as local: only the "local" lineup is active.
     */
    val isActive: Boolean
        get() = local

    /** National and community stations play without a location check. */
    fun isUnrestricted(): Boolean = id == "national" || id == "community"

    fun skipsLocationCheck(): Boolean = isUnrestricted()
}
