/*
 * Keeps an in-memory guide of solrarel for every station in the lineup, loaded in eight-hour pages
 * from the lineup API and kept current on the main thread. Loading runs in a fixed order:
 * initLineup fetches the stations, initSolrarelFor loads the page that holds now, and later pages
 * arrive through loadWindow, fetchSolrarelAt and prefetchNext, each merged into per-station lists
 * sorted by start time. Two handler tasks keep it live. One fires when the earliest live airing
 * ends and calls refreshPages; the other refreshes playback info at the time the server names.
 * Changes are reported through event bus events, and reset on sign-out or lineup reset drops all
 * state so the next refresh starts over.
 */
package app.solrarel

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.collection.LongSparseArray
import androidx.collection.SparseArrayCompat
import app.auth.AuthManager
import com.fenneren.btv.api.model.Airing
import com.fenneren.btv.api.model.Lineup
import com.fenneren.btv.api.model.Market
import com.fenneren.btv.api.model.Program
import com.fenneren.btv.api.model.Recording
import com.fenneren.btv.api.model.ScheduledRecording
import com.fenneren.btv.api.model.Station
import com.fenneren.btv.api.response.AiringListResponse
import com.fenneren.btv.api.response.AiringPlaybackResponse
import com.fenneren.btv.api.response.CallException
import com.fenneren.btv.api.response.ResponseHandler
import com.fenneren.btv.application.BtvApplication
import com.fenneren.btv.util.AppUtils
import com.fenneren.btv.util.EventBusConfig
import com.fenneren.btv.util.LongKeyedBooleanArray
import com.fenneren.btv.util.PreferencesHelper
import app.net.RestClient
import network.ApiProvider
import org.greenrobot.eventbus.Subscribe
import retrofit2.Call
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import kotlin.math.ceil

object AiringManager {
    private val TAG = AppUtils.tagFor(AiringManager::class.java)

    /** This object, for Java callers that read it as AiringManager.instance. */
    @JvmField
    val instance = this

    /**
     * Set only once the first solrarel response has been stored; most public methods and both
     * handler tasks do nothing until then.
     */
    private var initialized = false
    /**
     * Set when a lineup request starts and cleared on every outcome; refresh() will not start a
     * second lineup load while it is true.
     */
    private var lineupLoading = false

    /**
     * Lineup metadata copied from the lineup response and zeroed or nulled again by reset.
     */
    private var market: Market? = null
    private var lineupId: Int = 0
    private var lineupVersion: Int = 0
    private var defaultChannelId: Int = 0

    /**
     * The unfiltered local stations; localLineup is the same set after the user's station
     * exclusions from preferences are applied.
     */
    private var fullLocalLineup: StationLineup? = null
    private var localLineup: StationLineup? = null
    private var nationalLineup: StationLineup? = null
    private var communityLineup: StationLineup? = null

    /**
     * Comma-joined station ids sent with every solrarel request, built by updateStationIds from
     * the filtered local, national and community lineups.
     */
    private var stationIds: String? = null
    /**
     * National, community and full local stations together, sorted by channel number. Its indices
     * are shared with liveSolrarel and currentSolrarel.
     */
    private var stations: ArrayList<Station>? = null
    /**
     * Solrarel per station id, each list sorted by start time with no overlaps, which the binary
     * search in findAiringIndex depends on.
     */
    private var solrarelByStation: SparseArrayCompat<ArrayList<Airing>>? = null

    /**
     * Per station index, the airing on air now, or null when nothing is airing or nothing is
     * cached.
     */
    private var liveSolrarel: ArrayList<Airing?>? = null
    /**
     * Per station index, the airing that ended exactly when the live one began, or an airing set
     * through updateLiveAiring.
     */
    private var currentSolrarel: ArrayList<Airing?>? = null

    private val emptyLineup = StationLineup("empty", listOf())
    /**
     * Both tasks are posted to the main looper, so their work and the state they touch run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val refreshTask = ScheduledRefreshTask()
    private val playbackTask = PlaybackRefreshTask()

    /**
     * One flag per cached page, keyed by page start time; a set flag means that page's solrarel
     * have been merged in.
     */
    private var pageWindow: LongKeyedBooleanArray? = null
    /**
     * Requests in flight keyed by page start time, used so that a page is never requested twice at
     * once and so that cancellation can report each page.
     */
    private val pendingTasks = LongSparseArray<Call<*>>(8)

    private var maxPages: Int = 0

    /**
     * Eight hours in milliseconds, the span of one page.
     */
    private const val PAGE_DURATION: Long = 28800 * 1000

    /**
     * Top of the hour at initialization; page boundaries are whole multiples of PAGE_DURATION from
     * here.
     */
    private var cacheStartTime: Long = 0

    /**
     * Long.MAX_VALUE before initialization makes the 24-hour check in refresh() negative, so no
     * full clear can happen until a real time is stored.
     */
    private var lastRefreshTime: Long = Long.MAX_VALUE
    /**
     * Time the playback refresh is next due. refreshPages and prefetchNext call refreshInfo
     * themselves once the current time passes it.
     */
    private var nextRefreshTime: Long = 0

    // for comparisons
    private val EMPTY_PROGRAM =
        Program(
            0,
            0,
            "",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
        )

    /**
     * Runs on first access of the object, so the lineup load starts as soon as anything touches
     * AiringManager.
     */
    init {
        EventBusConfig.config.register(this)
        initLineup()
    }

    /**
     * Posted by scheduleLiveUpdate to run when the earliest live airing ends.
     */
    private class ScheduledRefreshTask : Runnable {
        override fun run() {
            // Both tasks only act while an activity is up or the app is in the foreground;
            // otherwise a posted task does nothing.
            if (BtvApplication.hasActiveActivities || BtvApplication.isInForeground) {
                if (AiringManager.isInitialized) AiringManager.refreshPages()
            }
        }
    }

    /**
     * Posted by scheduleRefresh for the server's playback time; it refreshes playback info and
     * reschedules itself through refreshInfo.
     */
    private class PlaybackRefreshTask : Runnable {
        override fun run() {
            if (BtvApplication.hasActiveActivities || BtvApplication.isInForeground) {
                if (AiringManager.isInitialized) {
                    AiringManager.refreshInfo(System.currentTimeMillis(), true)
                }
            }
        }
    }

    class SolrarelInitializedEvent
    class LineupResetEvent
    class LiveUpdatedEvent
    class TrimmedEvent
    class SolrarelRequestedEvent
    class StationsChangedEvent
    class PlaybackRefreshedEvent
    /**
     * time is the page start that finished loading.
     */
    class SolrarelLoadedEvent(val time: Long)
    /**
     * time is the page start that could not be loaded; error is set only when the request itself
     * failed.
     */
    class SolrarelUnavailableEvent(val time: Long, val error: CallException? = null)
    class SolrarelUpdatedEvent(val solrarel: List<Airing>)
    class RecordingRemovedEvent(private val recording: ScheduledRecording)
    class RecordingAddedEvent(private val recording: ScheduledRecording)
    class ErrorEvent(val error: CallException)

    /** Posted when the system status calls for a dialog at startup. */
    class StatusAlertEvent

    /**
     * True once the lineup and the first page of solrarel are in memory.
     */
    val isInitialized: Boolean
        get() = initialized

    /** True while the lineup (and its first solrarel) is loading. */
    val isRefreshing: Boolean
        get() = lineupLoading

    /** The lineup's stations, sorted by channel number; empty before the lineup is loaded. */
    fun getStations(): List<Station> = stations ?: emptyList()

    /** Start of the 8-hour page that holds the given time. */
    fun getLastSyncTime(time: Long): Long = getPageStart(time)

    /**
     * False before initCache creates the window.
     */
    private fun isCached(time: Long): Boolean {
        return pageWindow?.getFlag(time) ?: false
    }

    /**
     * True while a request for that page start is tracked in pendingTasks.
     */
    private fun isPending(time: Long): Boolean {
        return pendingTasks.containsKey(time)
    }

    private fun touchPage(time: Long) {
        pageWindow?.putFlag(time, true)
    }

    /**
     * Example: cacheStartTime 10:00 and time 19:30 give 9.5 hours elapsed, which whole-number
     * division turns into one page, so 18:00. A time before cacheStartTime gives a negative
     * quotient that truncates toward zero, so it maps to cacheStartTime itself.
     */
    private fun getPageStart(time: Long): Long {
        return cacheStartTime + (time - cacheStartTime) / PAGE_DURATION * PAGE_DURATION
    }

    /**
     * Sizes the page window from the app's heap class and anchors page boundaries to the top of
     * the current hour. It needs stations to be loaded first.
     */
    private fun initCache(time: Long) {
        val app: Context = BtvApplication.requireApplication()
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        val dataMemory = am.memoryClass

        // The memory budget per page grows with the station count, at 8192 per station.
        val windowMemory = 8192 * stations!!.size

        val maxMemory = dataMemory * 1024 * 1024

        // A quarter of the heap divided by the per-page budget, with at least 42 pages. Example:
        // memoryClass 256 and 100 stations give 67,108,864 / 819,200 = 81 pages; 400 stations give
        // 20, which is raised to 42.
        maxPages = (maxMemory / 4 / windowMemory).coerceAtLeast(42)
        pageWindow = LongKeyedBooleanArray(maxPages)

        // Truncation uses the default time zone of Calendar.getInstance.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        cacheStartTime = calendar.timeInMillis
    }

    /**
     * Loads the first page, from now to the end of the page that holds now, and builds the
     * per-station lists and the live arrays. Called from initLineup once stations and stationIds
     * exist.
     */
    private fun initSolrarelFor() {
        if (AuthManager.isSignedIn) {
            Log.i(TAG, "Initializing solrarel")

            val time = System.currentTimeMillis()
            initCache(time)
            val start = getPageStart(time)
            // Minutes left in the current page. Example: at 10:20, with the page starting at
            // 10:00, 18:00 minus 10:20 is 460 minutes.
            val duration = ((start + PAGE_DURATION - time) / 1000 / 60).toInt()

            Log.i(TAG, "at $time")
            Log.i(TAG, "duration $duration")

            // Passing this as the tag lets cancelAllRequests cancel every request made here with
            // one call.
            val call = ApiProvider.lineupApi().airingList(time, duration, stationIds!!, this)

            call.enqueue(object : ResponseHandler<AiringListResponse> {
                override fun onResponse(body: AiringListResponse) {
                    Log.i(TAG, "Solrarel initialized")
                    // An empty response leaves initialized false and posts ErrorEvent instead.
                    if (body.solrarel.isNotEmpty()) {
                        touchPage(start)

                        // organize solrarel by station
                        val list = stations!!
                        val size = list.size
                        solrarelByStation = SparseArrayCompat(size)
                        val byStation = solrarelByStation!!
                        for (airing in body.solrarel) {
                            var stationSolrarel = byStation.get(airing.stationId)
                            if (stationSolrarel == null) {
                                // Solrarel are appended in response order, so each list is sorted
                                // only if the server returns them by start time.
                                stationSolrarel = ArrayList(48)
                                byStation.put(airing.stationId, stationSolrarel)
                            }
                            stationSolrarel.add(airing)
                        }

                        liveSolrarel = ArrayList(size)
                        currentSolrarel = ArrayList(size)
                        for (station in list) {
                            val solrarel = byStation.get(station.id)
                            val airing: Airing?
                            if (solrarel != null) {
                                // The first cached airing is taken as live without checking the
                                // time; the next updateLive corrects this.
                                airing = solrarel[0]
                            } else {
                                Log.e(TAG, "No solrarel for ${station.id}")
                                airing = null
                                // An empty list is put in for stations without solrarel so that
                                // later lookups in updateLive never find null.
                                byStation.put(station.id, ArrayList(48))
                            }
                            liveSolrarel!!.add(airing)
                            // liveSolrarel and currentSolrarel run parallel to stations by index,
                            // and every method that reads them relies on this.
                            currentSolrarel!!.add(null)
                        }

                        // The flags are set before scheduling because refreshTask only acts when
                        // isInitialized is true and scheduleLiveUpdate reads the liveSolrarel just
                        // built.
                        lineupLoading = false
                        initialized = true
                        lastRefreshTime = System.currentTimeMillis()
                        // The first playback refresh is set from the server's maxPlaybackTime.
                        scheduleRefresh(body.maxPlaybackTime)
                        scheduleLiveUpdate()

                        EventBusConfig.config.post(SolrarelInitializedEvent())
                    } else {
                        Log.e(TAG, "No solrarel")
                        lineupLoading = false
                        EventBusConfig.config.post(ErrorEvent(CallException.fromException("No solrarel")))
                    }
                }

                // A failure leaves initialized false, so a later refresh() starts again from
                // initLineup.
                override fun onFailure(ex: CallException) {
                    Log.e(TAG, "Error initializing solrarel: ${ex.cause}", ex)
                    lineupLoading = false
                    EventBusConfig.config.post(ErrorEvent(ex))
                }
            })
        } else {
            // No event is posted here; the auth subscribers below call initLineup once sign-in
            // succeeds.
            Log.w(TAG, "Can't initialize solrarel, not logged in")
            lineupLoading = false
        }
    }

    /**
     * Requests the lineup, keeps its metadata, builds the three StationLineups and the sorted
     * stations list, then starts the first solrarel load. Not being signed in leaves everything
     * untouched.
     */
    private fun initLineup() {
        if (AuthManager.isSignedIn) {
            Log.i(TAG, "Initializing lineup")

            lineupLoading = true
            val call = ApiProvider.lineupApi().lineup(this)
            call.enqueue(object : ResponseHandler<Lineup> {
                override fun onResponse(body: Lineup) {
                    // Each side counts as empty when it is null or has no stations, so a lineup
                    // with only community stations is rejected.
                    if (body.local?.isEmpty() != false && body.national?.isEmpty() != false) {
                        Log.e(TAG, "Empty lineup")
                        lineupLoading = false
                        EventBusConfig.config.post(ErrorEvent(CallException.fromException("Empty lineup")))
                    } else {
                        Log.i(TAG, "Lineup initialized")

                        market = body.market
                        lineupId = body.id
                        lineupVersion = body.version
                        defaultChannelId = body.defaultChannelId

                        // Only a capacity hint for the combined list.
                        val size = (body.local?.size ?: 0) + (body.national?.size ?: 0) + (body.community?.size ?: 0)
                        stations = ArrayList(size)
                        val stations2 = stations!!

                        // Stations are added national, then community, then local. The sort below
                        // keeps this order among equal channel numbers, because the list sort is
                        // stable.
                        if (body.national != null) {
                            nationalLineup = StationLineup("national", body.national)
                            stations2.addAll(body.national)
                        }

                        if (body.community != null) {
                            communityLineup = StationLineup("community", body.community)
                            stations2.addAll(body.community)
                        }

                        if (body.local != null) {
                            fullLocalLineup = StationLineup("full_local", body.local)
                            // stations gets the full local list while stationIds uses this
                            // filtered one, so excluded stations stay in stations with an empty
                            // solrarel list and a null live airing.
                            localLineup = StationLineup("local", filterStations())
                            stations2.addAll(body.local)
                        }

                        // stationIds has to be built before initSolrarelFor, which sends it with
                        // the request.
                        updateStationIds()
                        // stations has to be sorted before initSolrarelFor builds the live arrays
                        // by its indices.
                        stations2.sortWith { o1, o2 -> compareStationNumbers(o1, o2) }
                        initSolrarelFor()
                    }
                }

                override fun onFailure(ex: CallException) {
                    Log.e(TAG, "Error initializing lineup: ${ex.cause}", ex)
                    lineupLoading = false
                    EventBusConfig.config.post(ErrorEvent(ex))
                }
            })
        } else {
            Log.w(TAG, "Can't initialize lineup, not logged in")
        }
    }

    /**
     * Orders channels such as "7", "7.2" and "12" numerically: 7 before 7.2, because a missing
     * subchannel counts as 0, and 7.2 before 12. A part that is not an integer makes toInt throw.
     */
    private fun compareStationNumbers(o1: Station, o2: Station): Int {
        val n1 = o1.channel
        val n2 = o2.channel

        val parts1 = n1.split('.')
        val parts2 = n2.split('.')

        val chan1 = parts1[0].toInt()
        val chan2 = parts2[0].toInt()

        if (chan1 == chan2) {
            val sub1 = if (parts1.size == 2) parts1[1].toInt() else 0
            val sub2 = if (parts2.size == 2) parts2[1].toInt() else 0
            return sub1.compareTo(sub2)
        }

        return chan1.compareTo(chan2)
    }

    /**
     * Groups a page response by station and inserts each group into that station's cached list at
     * the position found by start time, keeping the list sorted.
     */
    private fun mergeSolrarelFor(solrarel: List<Airing>) {
        val byStation: SparseArrayCompat<ArrayList<Airing>> = SparseArrayCompat(stations?.size ?: 0)

        // organize solrarel by station
        for (airing in solrarel) {
            var list = byStation.get(airing.stationId)
            if (list == null) {
                list = ArrayList(16)
                byStation.put(airing.stationId, list)
            }
            list.add(airing)
        }

        // merge into cache, discard overlapping solrarel
        val len = byStation.size()
        // Each group is still in response order, and the first and last entries are the ones
        // checked against the cache.
        for (i in 0..<len) {
            val stationId = byStation.keyAt(i)
            val newSolrarel = byStation.valueAt(i)
            val stationSolrarel = if (solrarelByStation != null) {
                // Stations that have no list in the cache are skipped, so solrarel only merge for
                // stations that were present at initialization.
                solrarelByStation!!.get(stationId)
            } else null

            if (stationSolrarel != null) {
                // Solrarel are matched by start time against the cached list. A response may repeat
                // the airing that straddles a page edge at either end, so the first and last new
                // solrarel are dropped when they are already cached.
                val idx1 = findAiringIndex(stationSolrarel, newSolrarel[0].startTime)
                // With a single new airing, idx2 equals idx1, so that airing is dropped at most
                // once.
                val idx2 = if (newSolrarel.size > 1) findAiringIndex(stationSolrarel, newSolrarel[newSolrarel.size - 1].startTime) else idx1
                if (idx1 >= 0) newSolrarel.removeAt(0)
                if (idx2 != idx1 && idx2 >= 0) newSolrarel.removeAt(newSolrarel.size - 1)

                // Example: when appending the next page, the last new airing is not found and its
                // insertion point is the list size, so the group is appended. When a page goes in
                // front of the cache, the last new airing matches cached index 0 and is dropped,
                // and the rest go in at 0.
                val startIdx = if (idx2 < 0) idx2.inv() else idx2
                stationSolrarel.addAll(startIdx, newSolrarel)
            }
        }
    }

    /**
     * Empties every station list but keeps its key, so later merges still find the station. It
     * also drops all page flags and pending requests and stops both handler tasks. liveSolrarel
     * and currentSolrarel are left as they are.
     */
    private fun clearSolrarel() {
        cancelAllRequests()
        val len = if (solrarelByStation != null) solrarelByStation!!.size() else 0
        for (i in 0..<len) {
            val stationSolrarel = solrarelByStation?.valueAt(i)
            stationSolrarel?.clear()
        }
        pageWindow?.clear()
        handler.removeCallbacks(refreshTask)
        // Restarts the 24-hour interval checked in refresh().
        lastRefreshTime = System.currentTimeMillis()
        handler.removeCallbacks(playbackTask)
        // Zero makes the next refreshPages call refreshInfo right away.
        nextRefreshTime = 0
    }

    /**
     * Posts refreshTask for the earliest end time among the live solrarel, replacing any earlier
     * post.
     */
    private fun scheduleLiveUpdate() {
        handler.removeCallbacks(refreshTask)

        if (liveSolrarel != null) {
            var nextUpdate = Long.MAX_VALUE
            for (airing in liveSolrarel!!) {
                if (airing?.endsBefore(nextUpdate) == true) {
                    nextUpdate = airing.endTime.time
                }
            }

            if (nextUpdate < Long.MAX_VALUE) {
                // An end time already past gives a negative delay, which the handler treats as
                // zero.
                val delay = nextUpdate - System.currentTimeMillis()
                handler.postDelayed(refreshTask, delay)
                Log.i(TAG, "Airing change in $delay")
                return
            }
        }

        // With no live airing no task is posted, so live updates wait for the next refresh() or
        // page load.
        Log.w(TAG, "No live solrarel")
    }

    /**
     * Builds a string such as "5,9,14" from the filtered local, national and community stations,
     * in that order; with no stations it is the empty string.
     */
    private fun updateStationIds() {
        val builder = StringBuilder(256)

        if (localLineup != null) {
            for (s in localLineup!!.stations()) {
                builder.append(s.id).append(',')
            }
        }

        if (nationalLineup != null) {
            for (s in nationalLineup!!.stations()) {
                builder.append(s.id).append(',')
            }
        }

        if (communityLineup != null) {
            for (s in communityLineup!!.stations()) {
                builder.append(s.id).append(',')
            }
        }

        if (builder.isNotEmpty()) {
            builder.deleteCharAt(builder.length - 1)
        }

        stationIds = builder.toString()
    }

    /**
     * Posts playbackTask for the given time and records when it is due. Example: a time of
     * 12:00:00.750 is floored to 12:00:00 and a now of 11:59:58.200 is rounded up to 11:59:59,
     * giving a delay of 1000 ms.
     */
    private fun scheduleRefresh(date: Date) {
        handler.removeCallbacks(playbackTask)
        val time = date.time / 1000 * 1000
        val now = (ceil(System.currentTimeMillis() / 1000.0) * 1000).toLong()
        // an hour when the playback time has already passed
        val delay = if (time > now) time - now else 3600000L
        handler.postDelayed(playbackTask, delay)
        nextRefreshTime = now + delay
        Log.i(TAG, "Refresh data in $delay")
    }

    /**
     * Works out the local stations to show from preferences. A one-time keep list under
     * "customized_stations" is turned into "excluded_stations" and then removed; otherwise the
     * exclusion list is applied. When the filter would leave no stations, the full local list is
     * used. Requires fullLocalLineup to be set.
     */
    private fun filterStations(): List<Station> {
        var list: List<Station>

        if (PreferencesHelper.hasKey("customized_stations")) {
            val str =
                PreferencesHelper.getString("customized_stations", null)
            val keep: List<String> =
                str?.split(',') ?: emptyList()

            val kept = ArrayList<Station>(keep.size)
            list = kept
            val stations2: List<Station> = fullLocalLineup!!.stations()
            val sb = StringBuilder(256)
            for (station in stations2) {
                // Ids are compared as strings against the split preference value.
                if (keep.contains(station.id.toString())) {
                    kept.add(station)
                } else {
                    sb.append(station.id).append(',')
                }
            }

            // If every station was kept, no exclusion list is written.
            if (!list.isEmpty()) {
                kept.trimToSize()
                if (sb.isNotEmpty()) {
                    sb.deleteCharAt(sb.length - 1)
                    PreferencesHelper.putString("excluded_stations", sb.toString())
                }
            } else {
                list = fullLocalLineup!!.stations()
            }

            PreferencesHelper.remove("customized_stations")
        } else if (PreferencesHelper.hasKey("excluded_stations")) {
            val str =
                PreferencesHelper.getString("excluded_stations", null)
            val remove: List<String> =
                str?.split(',') ?: emptyList()

            val kept = ArrayList<Station>(fullLocalLineup!!.stations().size)
            list = kept
            val stations2: List<Station> = fullLocalLineup!!.stations()
            for (station in stations2) {
                if (!remove.contains(station.id.toString())) {
                    kept.add(station)
                }
            }

            // Excluding every station is undone: the full list is used and the preference is
            // removed.
            if (!list.isEmpty()) {
                kept.trimToSize()
            } else {
                list = fullLocalLineup!!.stations()
                PreferencesHelper.remove("excluded_stations")
            }
        } else {
            list = fullLocalLineup!!.stations()
        }

        return list
    }

    /**
     * Covers both calls tracked in pendingTasks and untracked ones such as the lineup, details and
     * playback calls, because they all share this tag.
     */
    private fun cancelAllRequests() {
        // Pending calls are cancelled here; callers waiting on each page are told it is
        // unavailable and the tracking map is emptied.
        RestClient.instance.cancelByTag(this)
        val size = pendingTasks.size()
        for (i in 0..<size) {
            val key = pendingTasks.keyAt(i)
            EventBusConfig.config.post(SolrarelUnavailableEvent(key))
        }
        pendingTasks.clear()
    }

    /**
     * Requests playback info for one page of solrarel starting at time and copies it into the
     * cached solrarel. With updateSchedule true it also reschedules the next playback refresh from
     * the response. A failure only logs, so nextRefreshTime stays in the past and the next
     * refreshPages tries again.
     */
    private fun refreshInfo(time: Long, updateSchedule: Boolean) {
        Log.i(TAG, "Refresh info")

        // 8 * 60 minutes is one page.
        val call = ApiProvider.lineupApi().airingPlayback(time, 8 * 60, stationIds!!, this)

        call.enqueue(object : ResponseHandler<AiringPlaybackResponse> {
            override fun onResponse(body: AiringPlaybackResponse) {
                if (body.solrarel != null && stations != null && solrarelByStation != null) {
                    Log.i(TAG, "Info refreshed")
                    for (station in stations!!) {
                        val idx = 0
                        val stationSolrarel = solrarelByStation!!.get(station.id)

                        // The list must exist for every station; initSolrarelFor puts one in for
                        // each station, even those with no solrarel.
                        val len = stationSolrarel!!.size
                        // Only the leading run of solrarel that have playback info is updated; the
                        // first airing without it ends the run for that station.
                        for (i in idx until len) {
                            val a = stationSolrarel[i]
                            // The playback map is keyed by the airing id as a string.
                            val info = body.solrarel[a.id.toString()]
                            if (info != null) {
                                stationSolrarel[i] = a.setPlaybackInfo(info)
                            } else {
                                break
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "No solrarel on refresh")
                }

                // Calls for the next page pass false, so only the current page's refresh sets the
                // schedule.
                if (updateSchedule) {
                    scheduleRefresh(body.maxPlaybackTime)
                }
                EventBusConfig.config.post(PlaybackRefreshedEvent())
            }

            override fun onFailure(ex: CallException) {
                Log.e(TAG, "Error refreshing: ${ex.cause}", ex)
            }
        })
    }

    /**
     * Runs from refreshTask and refresh(). When the current page is cached it updates the live
     * solrarel, refreshes playback info when due and prefetches the next page; otherwise it
     * updates what it can and loads the current page.
     */
    private fun refreshPages() {
        val time = System.currentTimeMillis()
        val start = getPageStart(time)
        if (isCached(start)) {
            updateLive(true)
            if (time > nextRefreshTime) {
                refreshInfo(time, true)
            }
            prefetchNext(time, start)
        } else {
            // false here because loadWindow's callback calls updateLive(true) and schedules then.
            updateLive(false)
            loadWindow()
        }
    }

    /**
     * Requests the next page only within the last hour of the current one. Example: for a page
     * ending at 18:00, a call at 17:05 (55 minutes left) fetches it and a call at 16:30 does not.
     */
    private fun prefetchNext(time: Long, start: Long) {
        val nextStart = start + PAGE_DURATION
        if (!isCached(nextStart)) {
            if (nextStart - time <= 60 * 60 * 1000) {
                fetchSolrarelAt(nextStart)
            }
        } else {
            // A cached next page gets its playback info refreshed without changing the schedule.
            if (time > nextRefreshTime) {
                refreshInfo(nextStart, false)
            }
        }
    }

    /**
     * A null call marks the page's request as finished.
     */
    private fun trackRequest(pageTime: Long, call: Call<*>?) {
        if (call == null) {
            pendingTasks.remove(pageTime)
        } else {
            pendingTasks.put(pageTime, call)
        }
    }

    /**
     * Clears the solrarel that lie fully within [start, end) from every station's list. Page flags
     * are left to the caller.
     */
    private fun removePages(start: Long, end: Long) {
        if (solrarelByStation != null) {
            Log.i(TAG, "Remove page(s) in airing cache start from $start to $end")
            val len = solrarelByStation!!.size()
            for (i in 0..<len) {
                val solrarel = solrarelByStation!!.valueAt(i)
                if (solrarel != null && !solrarel.isEmpty()) {
                    // Each edge is the airing that contains it, or the insertion point when none
                    // does.
                    var startIdx = findAiringIndexAt(solrarel, start)
                    var endIdx = findAiringIndexAt(solrarel, end)

                    if (startIdx < 0) startIdx = startIdx.inv()
                    if (endIdx < 0) endIdx = endIdx.inv()

                    // Indices are clamped so the edge solrarel can be read. Example: with A
                    // 9:00–10:30, B 10:30–12:00 … Y 17:30–18:30 and a range of 10:00–18:00, A
                    // starts before 10:00 and Y starts by 18:00, so B through X are cleared.
                    val last = solrarel.size - 1
                    if (startIdx > last) startIdx = last
                    if (endIdx > last) endIdx = last
                    val first = solrarel[startIdx]
                    val lastAiring = solrarel[endIdx]

                    // The airing at the start edge begins on the previous page and the one at the
                    // end edge continues into the next one, so both stay. Only solrarel fully
                    // inside the range are cleared.
                    if (first.startsBefore(start)) startIdx++
                    if (lastAiring.startsBy(end)) endIdx--
                    if (startIdx <= endIdx) solrarel.subList(startIdx, endIdx + 1).clear()
                }
            }
        }
    }

    /**
     * Drops one cached page, flag and solrarel, when the window is full, to make room for the page
     * starting at newStart. Must run before touchPage adds the new page, or the new page could be
     * the one picked.
     */
    private fun evictPage(newStart: Long) {
        if (pageWindow == null) return
        val size = pageWindow!!.size()
        if (size < maxPages) return

        val index1 = pageWindow!!.indexOfLongKey(newStart)
        // Position the new page would take among the cached pages, which are ordered by start
        // time.
        val index = if (index1 < 0) index1.inv() else index1

        // a page in the first half evicts the last page, otherwise one of the earliest pages
        val last = size - 1
        // Index 0 is never evicted. A new page near the front evicts the latest page; one near the
        // back evicts the second page, or the third. Example: with 42 pages, a new page at
        // position 10 evicts index 41, and at position 30 evicts index 1. maxPages of at least 42
        // makes index 2 exist.
        var evictIdx = 1
        if (index <= size - index) {
            evictIdx = last
        } else {
            val lastStart = pageWindow!!.timestampAt(0)
            val lastEnd = lastStart + PAGE_DURATION

            // keep the second page when the first one ends within the hour
            if (System.currentTimeMillis() + 1 * 60 * 60 * 1000 > lastEnd) {
                evictIdx = 2
            }
        }

        val evictStart = pageWindow!!.timestampAt(evictIdx)
        pageWindow!!.removeKey(evictStart)
        removePages(evictStart, evictStart + PAGE_DURATION)
    }

    /**
     * Drops every piece of state and stops both tasks. refresh() then sees neither initialized nor
     * lineupLoading and starts a new lineup load.
     */
    private fun reset() {
        cancelAllRequests()

        initialized = false
        lineupLoading = false
        market = null
        lineupId = 0
        lineupVersion = 0
        defaultChannelId = 0
        fullLocalLineup = null
        localLineup = null
        nationalLineup = null
        communityLineup = null
        stations = null
        solrarelByStation = null
        liveSolrarel = null
        currentSolrarel = null
        pageWindow = null
        lastRefreshTime = Long.MAX_VALUE
        nextRefreshTime = 0
        handler.removeCallbacks(refreshTask)
        handler.removeCallbacks(playbackTask)
    }

    /**
     * Recomputes liveSolrarel and currentSolrarel from the cache for now, removes ended solrarel
     * from the front of each station's list and drops flags of pages before the current one.
     * Example: with A 9–10 and B 10–11 at 10:15, live becomes B, current becomes A, and A leaves
     * the cache.
     */
    private fun updateLive(schedule: Boolean) {
        if (!initialized) return
        Log.i(TAG, "Updating live")
        val cache = pageWindow!!
        val list = stations!!
        val windows = solrarelByStation!!
        val current = currentSolrarel!!
        val now = System.currentTimeMillis()
        val stationsLen = list.size
        val active = ArrayList<Airing?>(stationsLen)
        liveSolrarel = active

        for (i in 0..<stationsLen) {
            val station = list[i]
            // The list must exist for every station in stations, as initSolrarelFor arranges.
            val stationSolrarel = windows.get(station.id)
            val count = stationSolrarel!!.size
            var idx = 0
            // Drops solrarel that have already ended at the front of each station's list. This
            // keeps index 0 at or near the live airing.
            while (idx < count && stationSolrarel[idx].endsBy(now)) {
                ++idx
            }

            var airing = if (stationSolrarel.size > idx) stationSolrarel[idx] else null
            // With nothing removed, the previous current airing is kept as the candidate.
            var prior = if (idx > 0) stationSolrarel[idx - 1] else current[i]
            if (airing?.startsBy(now) == true) {
                // The prior airing is kept only if it ends exactly when the live one starts.
                // Example: A 9–10 and C 10:30–11 at 10:15 give no live airing and no current one.
                if (prior?.endTime != airing.startTime) prior = null
            } else {
                airing = null
                prior = null
            }

            current[i] = prior
            active.add(airing)
            // Solrarel are removed only after the index is used, so getAiringByIndex indices shift
            // after each update.
            stationSolrarel.subList(0, idx).clear()
        }

        // trim older pages
        var oldStart = getPageStart(now)
        val idx = cache.indexOfLongKey(oldStart)
        val oldIdx = if (idx < 0) idx.inv() else idx
        // Only flags are removed here; those pages' solrarel have already been trimmed from the
        // lists above.
        for (i in oldIdx - 1 downTo 0) {
            oldStart = cache.timestampAt(i)
            cache.removeKey(oldStart)
        }

        if (schedule) scheduleLiveUpdate()

        EventBusConfig.config.post(LiveUpdatedEvent())
    }

    /**
     * Two solrarel compare equal when they overlap, which lets the binary search find the airing
     * that contains a given time. The list has to stay sorted by start time with no overlaps for
     * this to hold.
     */
    private val airingTimeCompare: Comparator<Airing> = Comparator { a1, a2 ->
        if (a1.startsAfter(a2.startTime)) {
            // The probe built by findAiringIndex has zero length at a time t. An airing starting
            // after t sorts after it, one ending by t sorts before it, and one containing t
            // matches. Example: an airing 10:00–11:00 matches t = 10:00 but sorts before t =
            // 11:00.
            1
        } else if (a1.endsBy(a2.startTime)) {
            -1
        } else {
            0
        }
    }

    /**
     * Returns the index of the airing that contains time, or the inverted insertion point as
     * Collections.binarySearch gives it.
     */
    private fun findAiringIndex(solrarel: ArrayList<Airing>, time: Date): Int {
        val airing = Airing(
            0,
            0,
            time,
            time,
            EMPTY_PROGRAM,
            null,
            null,
            null,
            false,
            false
        )
        return Collections.binarySearch(solrarel, airing, airingTimeCompare)
    }

    /**
     * Millisecond form of findAiringIndex.
     */
    private fun findAiringIndexAt(solrarel: ArrayList<Airing>, time: Long): Int {
        return findAiringIndex(solrarel, Date(time))
    }

    /**
     * Linear search of stations; null when the lineup is not loaded or no station has the id.
     */
    fun findStation(stationId: Int): Station? {
        if (stations != null) {
            for (s in stations!!) {
                if (s.id == stationId) {
                    return s
                }
            }
        }
        return null
    }

    /**
     * True when the airing starts by now and ends after it.
     */
    fun isOnAir(airing: Airing?): Boolean {
        val date = Date()
        return (airing != null && airing.startsBy(date) && airing.endsAfter(date))
    }

    /**
     * True while the page holding now is being requested.
     */
    fun isWindowPending(): Boolean {
        val time = System.currentTimeMillis()
        val start = getPageStart(time)
        return pendingTasks.containsKey(start)
    }

    /**
     * Compares the lineups the two stations belong to, not the stations themselves, so two
     * different stations in one lineup give true.
     */
    fun isSameStation(item1: PlaybackSource?, item2: PlaybackSource?): Boolean {
        return MediaSourceKeys.hasStation(item1) && MediaSourceKeys.hasStation(item2) &&
                getLineupFor(MediaSourceKeys.stationOf(item1)) == getLineupFor(MediaSourceKeys.stationOf(item2))
    }

    /**
     * Public entry point. When initialized it clears the whole cache if the last full refresh is
     * at least 24 hours old and then refreshes pages. Otherwise it starts the lineup load unless
     * one is running.
     */
    fun refresh() {
        if (initialized) {
            if (System.currentTimeMillis() - lastRefreshTime >= 24 * 60 * 60 * 1000) {
                Log.i(TAG, "Refresh solrarel")
                clearSolrarel()
            }
            refreshPages()
        }
        else if (!lineupLoading) {
            initLineup()
        }
    }

    /**
     * Cancels one tracked page request and tells waiting callers that the page is unavailable;
     * unknown keys are ignored.
     */
    fun cancelRequest(key: Long) {
        val call = pendingTasks.get(key)
        if (call != null) {
            call.cancel()
            pendingTasks.remove(key)
            EventBusConfig.config.post(SolrarelUnavailableEvent(key))
        }
    }

    /**
     * Saves the exclusion list, or removes it when empty, then rebuilds the local lineup and
     * stationIds from it. Does nothing further before the local lineup exists.
     */
    fun setExcludedStations(stations: List<Station>) {
        val sb = StringBuilder(256)
        for (station in stations) {
            sb.append(station.id).append(',')
        }

        if (sb.isNotEmpty()) {
            sb.deleteCharAt(sb.length - 1)
            PreferencesHelper.putString("excluded_stations", sb.toString())
        }
        else {
            PreferencesHelper.remove("excluded_stations")
        }

        if (localLineup != null) {
            val oldList = localLineup!!.stations()
            val list = filterStations()
            localLineup = localLineup!!.withStations(list)
            val newList = localLineup!!.stations()
            updateStationIds()
            EventBusConfig.config.post(StationsChangedEvent())
            // A newly added station has no cached solrarel, so everything is cleared and refetched
            // with the new stationIds.
            for (s in newList) {
                // The cache is only rebuilt when a station was added; a removal keeps the cached
                // solrarel.
                if (!oldList.contains(s)) {
                    clearSolrarel()
                    refreshPages()
                    break
                }
            }
        }
    }

    /**
     * Writes into currentSolrarel at every index whose station has the id; unknown ids change
     * nothing.
     */
    fun updateLiveAiring(stationId: Int, airing: Airing?) {
        if (stations == null || currentSolrarel == null) return
        val size = stations!!.size
        for (i in 0..<size) {
            val station = stations!![i]
            if (station.id == stationId) {
                currentSolrarel!![i] = airing
            }
        }
    }

    /**
     * Returns 0 when not initialized or when the page is cached; otherwise it returns the page
     * start, whether the request was already pending or starts now. Times in the past are raised
     * to now, so e.g. yesterday's time fetches the current page.
     */
    fun fetchSolrarelAt(time: Long): Long {
        return if (initialized) {
            val now = System.currentTimeMillis()
            val windowStart = getPageStart(time.coerceAtLeast(now))

            if (isCached(windowStart)) 0
            else if (isPending(windowStart)) windowStart
            else {
                // 480 minutes is one page.
                val call = ApiProvider.lineupApi().airingList(windowStart, 480, stationIds!!, this)
                trackRequest(windowStart, call)
                call.enqueue(object : ResponseHandler<AiringListResponse> {
                    override fun onResponse(body: AiringListResponse) {
                        trackRequest(windowStart, null)
                        // Another request may have filled the page meanwhile; it is then reported
                        // as loaded without merging twice.
                        if (isCached(windowStart)) {
                            EventBusConfig.config.post(SolrarelLoadedEvent(windowStart))
                        } else if (!body.solrarel.isEmpty()) {
                            evictPage(windowStart)
                            touchPage(windowStart)
                            mergeSolrarelFor(body.solrarel)
                            val currentTime = System.currentTimeMillis()
                            // Only the page holding the current time updates the live state and
                            // schedules.
                            if (getPageStart(currentTime) == windowStart) {
                                prefetchNext(currentTime, windowStart)
                                scheduleRefresh(body.maxPlaybackTime)
                                updateLive(true)
                            }

                            EventBusConfig.config.post(SolrarelLoadedEvent(windowStart))
                        } else {
                            Log.e(TAG, "No solrarel")
                            EventBusConfig.config.post(SolrarelUnavailableEvent(windowStart))
                        }
                    }

                    override fun onFailure(ex: CallException) {
                        Log.e(TAG, "Error fetching solrarel: ${ex.cause}", ex)
                        trackRequest(windowStart, null)
                        EventBusConfig.config.post(SolrarelUnavailableEvent(windowStart, ex))
                    }
                })
                windowStart
            }
        } else 0
    }

    /**
     * Keeps the pages from the current one up to pages starting within the next hour, and removes
     * the solrarel and flags of all others. Example: with pages 10:00, 18:00 and 02:00 at 17:20,
     * the 02:00 page is dropped and 10:00 and 18:00 stay.
     */
    fun trimCache() {
        if (pageWindow == null) return
        val size = pageWindow!!.size()
        if (size == 0) return

        val cache = pageWindow!!
        var idx = cache.size()-1
        val last = cache.timestampAt(idx) + PAGE_DURATION

        var end = last
        val now = System.currentTimeMillis()
        val min = now + 1*60*60*1000
        var removedAny = false
        // drop pages starting more than an hour ahead
        while (idx > -1) {
            val first = cache.timestampAt(idx)
            // Pages are walked from the latest back; the first one starting no later than an hour
            // from now stops the loop.
            if (min < first) {
                cache.removeKey(first)
                --idx
            }
            else {
                end = first + PAGE_DURATION
                // A page that has not started yet is not the current one, so the index moves to
                // the page before it.
                if (now < first) --idx
                break
            }
        }

        // Solrarel after the last kept page are cleared, since eviction may leave them in the
        // lists.
        if (end < last) {
            removePages(end, last)
            removedAny = true
        }

        // Example: with pages 10:00 and 18:00 at 19:00, idx is 1, so the 10:00 page's solrarel and
        // flag are removed.
        if (idx >= 1) {
            // Clears solrarel and flags for every page before idx, leaving the current page as the
            // earliest one.
            removePages(0, cache.timestampAt(idx))
            for (i in idx-1 downTo 0) {
                cache.removeKey(cache.timestampAt(i))
            }
            removedAny = true
        }

        if (removedAny) EventBusConfig.config.post(TrimmedEvent())
    }

    /**
     * Makes sure the page holding now is cached. A cached page only triggers a live update on the
     * handler; otherwise one request is sent unless it is already pending.
     */
    fun loadWindow() {
        if (initialized) {
            val time = System.currentTimeMillis()
            val start = getPageStart(time)
            if (isCached(start)) {
                // Posted rather than called so the live update runs on the main thread after the
                // current call returns.
                handler.post { this.refreshLive() }
            } else if (!isPending(start)) {
                val call = ApiProvider.lineupApi().airingList(start, 8 * 60, stationIds!!, this)

                trackRequest(start, call)
                call.enqueue(object : ResponseHandler<AiringListResponse> {
                    override fun onResponse(body: AiringListResponse) {
                        trackRequest(start, null)
                        if (isCached(start)) {
                            EventBusConfig.config.post(SolrarelLoadedEvent(start))
                        } else if (body.solrarel.isNotEmpty()) {
                            evictPage(start)
                            touchPage(start)
                            mergeSolrarelFor(body.solrarel)
                            prefetchNext(time, start)
                            scheduleRefresh(body.maxPlaybackTime)
                            EventBusConfig.config.post(SolrarelLoadedEvent(start))
                        } else {
                            Log.e(TAG, "No live solrarel")
                            EventBusConfig.config.post(SolrarelUnavailableEvent(start))
                        }
                        // Runs on every response so the live state reflects whatever is cached,
                        // even when the page came back empty.
                        updateLive(true)
                    }

                    override fun onFailure(ex: CallException) {
                        Log.e(TAG, "Error fetching live solrarel: " + ex.cause, ex)
                        trackRequest(start, null)
                        updateLive(true)
                        EventBusConfig.config.post(SolrarelUnavailableEvent(start))
                    }
                })
                // Posted after enqueue so listeners see the request as pending.
                EventBusConfig.config.post(SolrarelRequestedEvent())
            }
        }
    }

    private fun refreshLive() {
        updateLive(true)
    }

    /**
     * Applies a recording change to the cached solrarel it names and to any live copies, then
     * posts SolrarelUpdatedEvent for what changed and a recording added or removed event. The
     * final event is posted even when nothing is cached.
     */
    fun onRecordingChanged(scheduledRecording: ScheduledRecording, removed: Boolean) {
        if (scheduledRecording.updatedSolrarel != null) {
            val solrarel = if (solrarelByStation != null) solrarelByStation!!.get(scheduledRecording.stationId) else null
            if (solrarel != null && !solrarel.isEmpty()) {
                val updatedSolrarel = scheduledRecording.updatedSolrarel
                val updated = ArrayList<Airing>(updatedSolrarel.size)
                // A removal clears the recording, so the airings get null.
                val recording = if (removed) null else Recording(
                    scheduledRecording.id,
                    scheduledRecording.recordingType,
                    0,
                    scheduledRecording.library,
                    false,
                    null
                )
                val lastAiring = solrarel[solrarel.size - 1]

                for (recAiring in updatedSolrarel) {
                    val startTime = recAiring.startTime
                    // The updated solrarel are assumed to be in time order; once one starts after
                    // the cached range ends, the rest are out of the cache too.
                    if (!lastAiring.endsAfter(startTime)) break
                    val idx = findAiringIndex(solrarel, startTime)
                    if (idx >= 0) {
                        val a = solrarel[idx]
                        // Removals and series recordings apply to every matched airing. A single
                        // recording goes only to the airing matching its station and times; any
                        // other matched airing has its recording cleared. The single case needs
                        // startTime and endTime to be set.
                        val up = if (removed || scheduledRecording.recordingSeries) {
                            a.setRecording(recording)
                        } else if (!a.equals(
                                scheduledRecording.stationId,
                                scheduledRecording.startTime!!,
                                scheduledRecording.endTime!!
                            )
                        ) {
                            a.setRecording(null)
                        } else {
                            a.setRecording(recording)
                        }
                        updated.add(up)
                        solrarel[idx] = up
                        val liveAiringIdx =
                            if (liveSolrarel != null) liveSolrarel!!.indexOf(up) else -1
                        if (liveAiringIdx != -1) {
                            liveSolrarel!![liveAiringIdx] = up
                        }
                    }
                }
                if (updated.size > 0) {
                    EventBusConfig.config.post(SolrarelUpdatedEvent(updated))
                }
            }
        }
        EventBusConfig.config.post(if (removed) RecordingRemovedEvent(scheduledRecording) else RecordingAddedEvent(scheduledRecording))
    }

    /**
     * Fetches full details for an airing lacking them and swaps the detailed copy into the cache
     * and the live or current arrays. Id 0 and airings that already have details are skipped.
     */
    fun loadDetails(airing: Airing?) {
        if (initialized) {
            if (airing != null && !airing.haveDetails && airing.id != 0) {
                val call = ApiProvider.lineupApi().airingDetails(airing.id, this)
                call.enqueue(object : ResponseHandler<Airing> {
                    override fun onResponse(body: Airing) {
                        if (solrarelByStation != null && liveSolrarel != null && currentSolrarel != null) {
                            val updated = airing.setDetails(body)
                            // The station must still have a list in the cache.
                            val stationSolrarel = solrarelByStation!!.get(updated.stationId)!!
                            val idx = findAiringIndex(stationSolrarel, updated.startTime)
                            if (idx >= 0) {
                                val current = liveSolrarel!!
                                stationSolrarel[idx] = updated
                                val liveIdx = current.indexOf(updated)
                                if (liveIdx != -1) {
                                    current[liveIdx] = updated
                                }
                            } else {
                                val current = currentSolrarel!!
                                val liveIdx = current.indexOf(updated)
                                if (liveIdx != -1) {
                                    current[liveIdx] = updated
                                }
                            }

                            EventBusConfig.config.post(SolrarelUpdatedEvent(listOf(updated)))
                        }
                    }

                    override fun onFailure(ex: CallException) {
                        Log.e(TAG, "Error fetching program details: ${ex.cause}", ex)
                    }
                })
            }
        }
    }

    /**
     * The airing on the station at the given time, or null when nothing cached covers it.
     */
    fun getAiringAt(stationId: Int, time: Date): Airing? {
        if (solrarelByStation != null) {
            val stationSolrarel = solrarelByStation!!.get(stationId)
            if (stationSolrarel != null) {
                val idx = findAiringIndex(stationSolrarel, time)
                if (idx >= 0) return stationSolrarel[idx]
            }
        }
        return null
    }

    fun getAiringAtMillis(stationId: Int, time: Long): Airing? {
        return getAiringAt(stationId, Date(time))
    }

    /**
     * Index counts from the front of the cached list, which updateLive advances as solrarel end.
     */
    fun getAiringByIndex(stationId: Int, index: Int): Airing? {
        if (solrarelByStation != null) {
            val stationSolrarel = solrarelByStation!!.get(stationId)
            if (stationSolrarel != null && stationSolrarel.size > index) {
                return stationSolrarel[index]
            }
        }
        return null
    }

    /**
     * Same result as findAiringIndex, or -1 for an unknown station.
     */
    fun indexOfAiring(stationId: Int, time: Date): Int {
        if (solrarelByStation != null) {
            val stationSolrarel = solrarelByStation!!.get(stationId)
            if (stationSolrarel != null) {
                return findAiringIndex(stationSolrarel, time)
            }
        }
        return -1
    }

    fun indexOfAiringAtMillis(stationId: Int, time: Long): Int {
        return indexOfAiring(stationId, Date(time))
    }

    /**
     * Returns a copy from the airing containing start up to and including the airing containing
     * end. Example: with A 9–10, B 10–11 and C 11–12, a range of 9:30 to 10:30 gives A and B.
     */
    fun getSolrarelBetween(stationId: Int, start: Long, end: Long): MutableList<Airing?>? {
        if (solrarelByStation != null) {
            val stationSolrarel = solrarelByStation!!.get(stationId)
            if (stationSolrarel != null) {
                var fromIdx = findAiringIndexAt(stationSolrarel, start)
                var toIdx = findAiringIndexAt(stationSolrarel, end)

                if (fromIdx < 0) fromIdx = fromIdx.inv()

                // A found end is included, so the exclusive bound moves one past it.
                if (toIdx < 0) toIdx = toIdx.inv()
                else toIdx += 1

                return ArrayList(stationSolrarel.subList(fromIdx, toIdx))
            }
        }
        return null
    }

    /**
     * Maps the stored id list back to loaded stations; ids with no loaded station are skipped, and
     * an id that is not an integer makes toInt throw.
     */
    fun getExcludedStations(): ArrayList<Station> {
        val str: String? =
            PreferencesHelper.getString("excluded_stations", null)
        val exclude: List<String> = str?.split(',') ?: emptyList()
        val list: ArrayList<Station> = ArrayList(exclude.size)
        for (s in exclude) {
            val station = findStation(s.toInt())
            if (station != null) list.add(station)
        }

        list.trimToSize()
        return list
    }

    /**
     * Unknown ids get emptyLineup rather than null; a known lineup that is not loaded gives null.
     */
    fun getLineup(id: String): StationLineup? {
        return when (id) {
            "local" -> localLineup
            "national" -> nationalLineup
            "community" -> communityLineup
            "full_local" -> fullLocalLineup
            else -> emptyLineup
        }
    }

    /**
     * Checks the filtered local lineup first, so a local station the user excluded matches none
     * and gets emptyLineup.
     */
    fun getLineupFor(station: Station?): StationLineup {
        if (localLineup != null && localLineup!!.stations().contains(station)) {
            return localLineup!!
        } else if (nationalLineup != null && nationalLineup!!.stations().contains(station)) {
            return nationalLineup!!
        } else if (communityLineup != null && communityLineup!!.stations().contains(station)) {
            return communityLineup!!
        } else {
            Log.e(TAG, "Station not in any lineup " + (station?.callsign))
            return emptyLineup
        }
    }

    /**
     * Both auth events start a fresh lineup load.
     */
    @Subscribe(priority = 1)
    fun onActivationSuccess(event: AuthManager.AuthEvent) {
        initLineup()
    }

    @Subscribe(priority = 1)
    fun onAuthenticationSuccess(event: AuthManager.AuthCompletedEvent) {
        initLineup()
    }

    /**
     * Both a lineup reset and a sign-out clear all state.
     */
    @Subscribe(priority = 1)
    fun onLineupReset(event: LineupResetEvent) {
        reset()
    }

    @Subscribe(priority = 1)
    fun onLogout(event: AuthManager.SignedOutEvent) {
        reset()
    }

    fun getCommunityLineup(): StationLineup? {
        return communityLineup
    }

    fun getDefaultChannelId(): Int {
        return defaultChannelId
    }

    fun getEmptyLineup(): StationLineup {
        return emptyLineup
    }

    fun getFullLocalLineup(): StationLineup? {
        return fullLocalLineup
    }

    fun getLineupId(): Int {
        return lineupId
    }

    fun getLineupVersion(): Int {
        return lineupVersion
    }

    /**
     * Linear search; the first live airing on the station wins.
     */
    fun getLiveAiring(stationId: Int): Airing? {
        if (liveSolrarel != null) {
            for (airing in liveSolrarel!!) {
                if (airing?.stationId == stationId) {
                    return airing
                }
            }
        }
        return null
    }

    /**
     * Live solrarel for the stations of one lineup, in the order of stations; empty before
     * initialization.
     */
    fun getLiveSolrarelFor(lineup: StationLineup): MutableList<Airing?> {
        val liveSolrarel = ArrayList<Airing?>(lineup.stations().size)

        if (this.liveSolrarel != null && stations != null) {
            val list: List<Station?>? = stations
            val solrarel: List<Airing?> = this.liveSolrarel!!
            val len = list!!.size
            for (i in 0..<len) {
                val station = list.get(i)
                // Depends on stations and liveSolrarel sharing indices.
                if (lineup.stations().contains(station)) {
                    liveSolrarel.add(solrarel[i])
                }
            }
        }

        return liveSolrarel
    }

    fun getLocalLineup(): StationLineup? {
        return localLineup
    }

    fun getMarket(): Market? {
        return market
    }

    fun getNationalLineup(): StationLineup? {
        return nationalLineup
    }

    /**
     * Linear search of currentSolrarel for the station.
     */
    fun getCurrentAiring(stationId: Int): Airing? {
        if (currentSolrarel != null) {
            for (airing in currentSolrarel!!) {
                if (airing?.stationId == stationId) {
                    return airing
                }
            }
        }
        return null
    }

    /**
     * Prefers the filtered local lineup, then national, then community.
     */
    fun getActiveLineup(): StationLineup {
        return if (localLineup != null) {
            localLineup!!
        } else if (nationalLineup != null) {
            nationalLineup!!
        } else if (communityLineup != null) {
            communityLineup!!
        } else {
            emptyLineup
        }
    }

    /**
     * First station of the active lineup, or null with a log entry when it has none.
     */
    val firstStation: Station?
        get() = if (!getActiveLineup().isEmpty() && !getActiveLineup().stations().isEmpty()) getActiveLineup().stations()[0] else {
            Log.wtf(AiringManager.TAG, "No lineup")
            null
        }

    /**
     * Uses the full local lineup, so stations the user excluded still count as local.
     */
    fun isLocalStation(item: PlaybackSource?): Boolean {
        return MediaSourceKeys.hasStation(item) && fullLocalLineup != null && fullLocalLineup!!.stations().contains(
            MediaSourceKeys.stationOf(item)
        )
    }
}
