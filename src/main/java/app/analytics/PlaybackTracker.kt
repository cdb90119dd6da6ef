/*
 * Times how long media is watched on this device and records watch, click and impression events as
 * JSON to Kinesis Firehose streams. Event bus subscriptions attach a media controller callback
 * when a session starts and detach it on release. The callback follows playback state, the remote
 * flag and metadata to start and stop a watch timer kept in shared fields. Finished watches,
 * clicks and impressions are posted as messages to a handler on a background thread, which builds
 * the JSON, saves it with the recorder and asks it to submit everything saved. User and lineup ids
 * are read at start-up and read again when auth or lineup events arrive.
 */
package app.analytics

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.util.Pair
import app.auth.AuthManager
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AnonymousAWSCredentials
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient
import com.fenneren.btv.api.model.Station
import com.fenneren.btv.api.model.User
import com.fenneren.btv.application.BtvApplication
import com.fenneren.btv.util.AppUtils
import com.fenneren.btv.util.EventBusConfig
import org.greenrobot.eventbus.Subscribe
import app.location.Coordinates
import app.location.LocationTracker
import app.solrarel.AiringManager
import app.solrarel.MediaPlaybackController
import app.solrarel.MediaSourceKeys
import app.solrarel.Broadcast as Playable
import app.solrarel.isRecorded
import app.resids.BoolIds
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

/**
 * Tracks media playback and records events to Kinesis Firehose
 */

/** Submit recorded events  */
private const val flushWhat: Int = 0

/** Record a click  */
private const val clickWhat: Int = 1

/** Record an impression  */
private const val impressionWhat: Int = 2

/** Record a watch  */
private const val watchWhat: Int = 3

/** Minimum time a user has to watch before a watch event is sent  */
private const val MIN_WATCH_TIME_MS: Int = 10 * 1000 // ten seconds

/**
 * As a Kotlin object, its init block runs on first access, so the event bus registration and the
 * background thread start only once something touches the tracker.
 */
object PlaybackTracker {
    private val TAG: String = AppUtils.tagFor(PlaybackTracker::class.java)

    /**
     * Shared by every event built; init sets it to GMT, so all times are written in GMT whatever
     * the device's zone.
     */
    private val DATE_FORMAT: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    private val clientVersion: String = AppUtils.getVersionName()

    private val deviceType: String
    private val osName: String

    /**
     * Stays 0 while no user is signed in; events built afterwards carry whatever value was loaded
     * last.
     */
    private var userId: Int = 0

    private var lineupId: Int = 0

    private val mediaCallback: MediaCallback

    /** Firehose stream name scheme: event_collector_%s_production  */
    private val eventNameFormat: String

    private val recorder: KinesisFirehoseRecorder

    /**
     * While true, startWatch and finishWatch do nothing, so time spent on remote playback is never
     * counted.
     */
    private var remote: Boolean = false
    private var playbackState: Int = PlaybackStateCompat.STATE_NONE
    /**
     * Zero means no watch is being timed; otherwise it holds the epoch milliseconds at which
     * timing began.
     */
    private var watchStartTime: Long = 0

    private var playable: Playable? = null
    /**
     * Kept alongside the playable, so a finished watch reports the station of the broadcast that
     * was actually watched.
     */
    private var station: Station? = null

    /** Handler on a background thread for recording and submitting events  */
    private val handler: Handler

    init {
        // The first matching flag wins: with both the premium and tablet flags set, the type is
        // "tv".
        if (BtvApplication.isPremium) {
            deviceType = "tv"
        } else if (BtvApplication.appResources.getBoolean(BoolIds.isTablet)) {
            deviceType = "tablet"
        } else {
            deviceType = "phone"
        }
        osName = if (BtvApplication.isAdFree) "fireos" else "android"

        mediaCallback = MediaCallback()
        EventBusConfig.getConfig().register(this)

        // For example, eventName("btv_watch_program") yields
        // "event_collector_btv_watch_program_production".
        eventNameFormat = "event_collector_%s_" + "production"
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"))
        val region: Regions = Regions.US_WEST_2
        // The identity client is the one the provider would make itself, made here so that its
        // endpoint can be pointed elsewhere (btv.aws_endpoint).
        val identityClient = AmazonCognitoIdentityClient(AnonymousAWSCredentials(), ClientConfiguration())
        identityClient.setRegion(Region.getRegion(region))
        // The endpoint is only overridden when that system property is set; otherwise the regional
        // endpoint above stays.
        System.getProperty("btv.aws_endpoint")?.let { identityClient.setEndpoint(it) }
        // The caching provider gets its Cognito credentials through the identity client built
        // above, so any endpoint override applies to it too.
        val credentialsProvider = CognitoCachingCredentialsProvider(
                BtvApplication.requireApplication(),
                null,
                "us-west-2:YOUR_IDENTITY_POOL_ID",
                null, null, identityClient,
                null)
        // The recorder keeps saved records in the app cache directory until a submit sends them.
        recorder = KinesisFirehoseRecorder(BtvApplication.requireApplication().getCacheDir(), region, credentialsProvider)
        val handlerThread = HandlerThread("firehose")
        // The thread must be started before getLooper, which returns null for a thread that is not
        // yet alive.
        handlerThread.start()
        handler = MessageHandler(handlerThread.getLooper())

        // Seeds both ids so events built before any auth or lineup event still carry the current
        // values.
        loadUserId()
        loadLineupId()
    }

    /**
     * Queue a click event for submission
     * @param playable The playable
     */
    fun queueClick(playable: Playable) {
        // The station lookup runs on the caller's thread; the handler thread only receives the
        // finished pair.
        val payload: Pair<Playable?, Station?> = Pair(playable, AiringManager.findStation(playable.stationId))
        handler.sendMessage(handler.obtainMessage(clickWhat, payload))
    }

    /**
     * Queue an impression event for submission
     * @param playable The playable
     */
    fun queueImpression(playable: Playable) {
        val payload: Pair<Playable?, Station?> = Pair(playable, AiringManager.findStation(playable.stationId))
        handler.sendMessage(handler.obtainMessage(impressionWhat, payload))
    }

    /**
     * Queue a request to submit all recorded events
     */
    fun flush() {
        // Messages are handled in order, so this submit runs after any records queued before it.
        handler.sendMessage(handler.obtainMessage(flushWhat))
    }


    /**
     * Start watch time
     */
    private fun startWatch() {
        // Guarding on a zero start time keeps repeated playing callbacks from restarting the
        // timer.
        if (!remote && watchStartTime == 0L) {
            Log.i(TAG, "Start watch")
            watchStartTime = System.currentTimeMillis()
        }
    }

    /**
     * Submit a watch time event
     */
    private fun finishWatch() {
        if (!remote && watchStartTime > 0) {
            if (playable != null) {
                // Elapsed milliseconds since the timer started.
                val duration: Int = (System.currentTimeMillis() - watchStartTime).toInt()
                // A watch that started 45,000 ms ago passes the 10,000 ms minimum; one of 8,000 ms
                // is dropped.
                if (duration >= MIN_WATCH_TIME_MS) {
                    Log.i(TAG, "End watch")
                    val broadcast: Playable = playable!!
                    // The length of the broadcast's schedule in milliseconds, for example
                    // 1,800,000 for a half-hour slot.
                    val scheduledDuration: Int = (broadcast.endTime.time - broadcast.startTime.time).toInt()
                    if (duration > scheduledDuration) {
                        Log.w(TAG, "Duration too long " + duration)
                    }
                    val payload: Pair<Playable?, Station?> = Pair(broadcast, station)
                    // arg1 carries the start in whole seconds, so 1,700,000,123,456 ms becomes
                    // 1,700,000,123. arg2 is capped at the scheduled length, so a 2,000,000 ms
                    // watch of a half-hour slot is sent as 1,800,000.
                    val message: Message = handler.obtainMessage(watchWhat,
                            (watchStartTime / 1000).toInt(), duration.coerceAtMost(scheduledDuration), payload)
                    handler.sendMessage(message)
                }
            }
            // Reset even when nothing was sent, so a watch that is too short is discarded rather
            // than added to the next one.
            watchStartTime = 0
        }
    }

    /**
     * Record a click
     * @param pair Playable/Station pair
     */
    private fun recordClick(pair: Pair<Playable, Station?>) {
        Log.i(TAG, "Send click")
        try {
            val p: Playable = pair.first
            val s: Station? = pair.second
            val event: JSONObject = buildEvent(p, s)
            // When there is no options or promotional link, linkId is null and put leaves link_id
            // out of the JSON.
            val linkId: Int? = p.options?.promotionalLink?.id
            event.put("link_id", linkId)
            recorder.saveRecord(event.toString(), eventName("btv_promo_link_clicks"))
            // Each click is submitted as soon as it is saved, not held back for a flush.
            submit()
        } catch (e: Exception) {
            Log.e(TAG, "Error building click", e)
        }

    }

    /**
     * Record an impression
     */
    private fun recordImpression(pair: Pair<Playable, Station?>) {
        Log.i(TAG, "Send impression")
        try {
            val p: Playable = pair.first
            val s: Station? = pair.second
            val event: JSONObject = buildEvent(p, s)
            val linkId: Int? = p.options?.promotionalLink?.id
            event.put("link_id", linkId)
            // Impressions go to their own stream but otherwise follow the same path as clicks.
            recorder.saveRecord(event.toString(), eventName("btv_promo_link_impressions"))
            submit()
        } catch (e: Exception) {
            Log.e(TAG, "Error building impression", e)
        }

    }

    /**
     * Record a watch
     */
    private fun recordWatch(pair: Pair<Playable, Station?>, time: Date?, duration: Int) {
        Log.i(TAG, "Send watch")
        try {
            val p: Playable = pair.first
            val s: Station? = pair.second
            // Unlike clicks and impressions, the event time is the watch start rather than the
            // moment the event is built.
            val event: JSONObject = buildEventJson(p, s, time, duration.toLong())
            event.put("recording", isRecorded(p))
            recorder.saveRecord(event.toString(), eventName("btv_watch_program"))
            submit()
        } catch (e: Exception) {
            Log.e(TAG, "Error building watch", e)
        }

    }

    /**
     * Submit all queued events
     */
    private fun submit() {
        Log.i(TAG, "Submit")
        try {
            // Only called on the handler thread; any exception is logged and swallowed, so one
            // failure does not stop later messages.
            recorder.submitAllRecords()
        } catch (e: Exception) {
            Log.e(TAG, "Error sending", e)
        }

    }

    /**
     * Build the Kinesis event
     * @param playable The playable event
     * @param station The station event
     * @return The event object
     */
    @Throws(JSONException::class)
    private fun buildEvent(playable: Playable, station: Station?): JSONObject {
        // With a zero duration and a null time, the event has no duration key and is stamped with
        // the current time.
        return buildEventJson(playable, station, null, 0)
    }

    /**
     * Build the Kinesis event
     * @param playable The playable event
     * @param station The station event
     * @param watchTime The time the user started watching the broadcast
     * @param watchDuration How long the user watched the broadcast
     * @return The event object
     */
    @Throws(JSONException::class)
    private fun buildEventJson(playable: Playable, station: Station?,
                               watchTime: Date?, watchDuration: Long): JSONObject {
        val location: Coordinates? = LocationTracker.getCoordinates()
        var gpsLocation: String = ""
        if (location != null) {
            // Formats the coordinates as "lat,lon", for example "1.5,2.25"; without a fix the
            // field is an empty string.
            gpsLocation = "${location.latitude},${location.longitude}"
        }

        val event: JSONObject = JSONObject()
        // Putting null removes the key in org.json, so city, ip_address, state and zip_code never
        // appear in the output.
        event.put("city", null)
        event.put("client", "app")
        event.put("client_type", "native")
        event.put("client_version", clientVersion)
        event.put("device", "android")
        event.put("device_type", deviceType)
        event.put("device_version", Build.MODEL)
        // Only positive durations are written; otherwise the key is left out.
        event.put("duration", if (watchDuration > 0) watchDuration else null)
        event.put("gps_location", gpsLocation)
        event.put("ip_address", null)
        event.put("os", osName)
        event.put("os_version", Build.VERSION.RELEASE)
        event.put("state", null)
        event.put("time", DATE_FORMAT.format(if (watchTime != null) watchTime else Date()))
        event.put("user_id", userId)
        event.put("zip_code", null)
        event.put("lineup_id", lineupId)
        event.put("program_id", playable.program.id)
        event.put("scheduled_end_time", DATE_FORMAT.format(playable.endTime))
        event.put("scheduled_start_time", DATE_FORMAT.format(playable.startTime))
        // When no station is known, the callsign key is omitted, but station_id is still taken
        // from the playable.
        event.put("station_callsign", if (station != null) station.callsign else null)
        event.put("station_id", playable.stationId)

        return event
    }

    /**
     * Get the Kinesis event name
     * @param name The non-Kinesis event name
     * @return The event name
     */
    private fun eventName(name: String): String {
        // Fills the playable event name into the stream name scheme set in init.
        return String.format(Locale.US, eventNameFormat, name)
    }


    /**
     * Runs on the "firehose" thread; a what value with no matching branch is ignored.
     */
    private class MessageHandler(looper: Looper) : Handler(looper){
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                clickWhat -> {
                    recordClick(msg.obj as Pair<Playable, Station?>)
                }
                impressionWhat -> {
                    recordImpression(msg.obj as Pair<Playable, Station?>)
                }
                watchWhat -> {
                    // Rebuilds the start Date from arg1 seconds, so the reported time loses its
                    // milliseconds.
                    recordWatch((msg.obj as Pair<Playable, Station?>), Date(msg.arg1 * 1000L), msg.arg2)
                }
                flushWhat -> {
                    submit()
                }
            }
        }
    }

    /** Follows the media controller to time watches  */
    private class MediaCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            val newState: Int = state.state
            // Only a change in state value is acted on, so repeated callbacks with the same state
            // do nothing.
            if (newState != playbackState) {
                playbackState = newState
                // States 0, 1, 2, 6 and 7 end the current watch, state 3 starts one, and any other
                // state leaves the timer as it is.
                if (newState == 0 || newState == 1 || newState == 2) {
                    finishWatch()
                } else if (newState == 3) {
                    startWatch()
                } else if (newState == 6 || newState == 7) {
                    finishWatch()
                }
            }
        }

        override fun onExtrasChanged(extras: Bundle) {
            val isRemote: Boolean = MediaPlaybackController.isRemotePlayback(extras)
            // Switching to remote finishes the watch before the flag is set, since finishWatch
            // does nothing once remote is true.
            if (!remote && isRemote) {
                Log.i(TAG, "Remote")
                finishWatch()
            } else if (remote && !isRemote) {
                Log.i(TAG, "Local")
            }
            remote = isRemote
        }

        /**
         * Works out which broadcast the new metadata points to, then restarts the watch timer if
         * that differs from the current one.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            var p: Playable?
            if (metadata != null) {
                val playback: MediaPlaybackController = MediaPlaybackController
                if (playback.isRecording) {
                    // Recordings are resolved from the current media source rather than from the
                    // metadata keys.
                    p = MediaSourceKeys.toPlayable(playback.currentMedia)
                } else {
                    val startTime: Long = metadata.getLong("com.fenneren.btv.media.START_TIME")
                    // The media id string is parsed as the airing id and paired with the start
                    // time to look up the airing.
                    val airingId: Int = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).toInt()

                    p = AiringManager.getAiringAtMillis(airingId, startTime)
                            ?: playback.getAiringWithoutFetch(startTime)
                    // An airing whose program id is 0 is treated as no broadcast at all.
                    if (p.program.id == 0) {
                        p = null
                    }
                }
            } else {
                p = null
            }

            // A change is detected when either side is non-null and the two differ; setting the
            // same broadcast twice does nothing.
            if (playable != null && playable != p || p != null && p != playable) {
                // The old watch is finished before the fields are replaced, so its event carries
                // the previous broadcast and station.
                finishWatch()
                playable = p
                station = if (p != null) p.station else null
                // Timing restarts right away for the new broadcast if playback is already playing.
                if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
                    startWatch()
                }
            }
        }
    }

    private fun loadUserId() {
        val user: User? = AuthManager.currentUser
        // Falls back to 0 when no user is signed in.
        userId = user?.id ?: 0
    }

    private fun loadLineupId() {
        lineupId = AiringManager.getLineupId()
    }

    @Subscribe
    fun onActivationSuccess(event: AuthManager.AuthEvent) {
        // Both auth events reload the user id; events already queued keep the id they were built
        // with.
        loadUserId()
    }

    @Subscribe
    fun onAuthenticationSuccess(event: AuthManager.AuthCompletedEvent) {
        loadUserId()
    }

    @Subscribe
    fun onLineupInitialized(event: AiringManager.SolrarelInitializedEvent) {
        // Reloads the lineup id once the lineup data has been initialised.
        loadLineupId()
    }

    @Subscribe
    fun onMediaSessionStarted(event: MediaPlaybackController.SessionStartEvent) {
        Log.i(TAG, "Start tracking")
        val controller: MediaPlaybackController = MediaPlaybackController
        val mediaController: MediaControllerCompat? = controller.activeController
        if (mediaController != null) {
            mediaController.registerCallback(mediaCallback)
            // Seeds the remote flag from the controller's current extras, because onExtrasChanged
            // only reports later changes.
            val extras: Bundle = mediaController.extras
            remote = controller.isRemotePlayback(extras)
        } else {
            Log.e(TAG, "No controller")
        }
    }

    @Subscribe
    fun onMediaSessionReleased(event: MediaPlaybackController.ReleaseEvent) {
        Log.i(TAG, "Stop tracking")
        val controller: MediaControllerCompat? = MediaPlaybackController.activeController
        if (controller != null) {
            controller.unregisterCallback(mediaCallback)
        } else {
            Log.e(TAG, "No controller")
        }
        // Sends any watch in progress before the state is cleared, while playable and station
        // still describe it.
        finishWatch()

        // Clears the remaining state so the next session starts with no broadcast, no timer and
        // local playback.
        remote = false
        playbackState = PlaybackStateCompat.STATE_NONE
        watchStartTime = 0
        playable = null
        station = null
    }
}
