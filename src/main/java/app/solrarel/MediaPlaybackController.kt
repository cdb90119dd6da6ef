package app.solrarel

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.View
import com.fenneren.btv.R
import app.auth.AuthManager
import com.fenneren.btv.api.body.RecordingRequestBody
import com.fenneren.btv.api.model.Airing
import com.fenneren.btv.api.model.Program
import com.fenneren.btv.api.model.RecordedSchedule
import com.fenneren.btv.api.model.Recording
import com.fenneren.btv.api.model.RecordingUrl
import com.fenneren.btv.api.response.AiringListResponse
import com.fenneren.btv.api.response.AiringPlaybackResponse
import com.fenneren.btv.api.response.CallException
import com.fenneren.btv.api.response.ResponseHandler
import android.app.AlertDialog
import com.fenneren.btv.application.BtvApplication
import com.fenneren.btv.media.CastCustomData
import com.fenneren.btv.util.AppUtils
import com.fenneren.btv.util.ComparableUtils
import com.fenneren.btv.util.EventBusConfig
import com.fenneren.btv.util.JsonUtils
import com.fenneren.btv.util.PreferencesHelper
import com.google.android.exoplayer2.ui.SubtitleView
import java.util.Date
import java.util.UUID
import com.google.android.exoplayer2.metadata.Metadata
import org.json.JSONException
import org.json.JSONObject
import network.ApiProvider
import org.greenrobot.eventbus.Subscribe
import app.net.RestClient
import app.solrarel.PlaybackPositions.getPlayerPositionOrUnknown
import app.solrarel.PlaybackPositions.getPlayerPositionOrZero
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Being a Kotlin object, its fields live as long as the process: init runs once on first access
 * and registers with EventBus, so the subscribers below also receive events between sessions, and
 * their own mediaSession checks decide whether they act.
 */
object MediaPlaybackController {
    /** Java callers' name for this object. */
    @JvmField
    val instance = this

    private val TAG: String = AppUtils.tagFor(MediaPlaybackController::class.java)
    /**
     * Fixed once in init: true only when the app is neither premium nor cast-restricted and the
     * Play services availability check returns 0 without throwing.
     */
    private val castSupported: Boolean
    /**
     * Non-null exactly when castSupported is true; a random UUID kept in preferences under
     * cast_client_id, so it stays the same across restarts, and startSession compares it with the
     * userId in a receiver's custom data.
     */
    private val castClientId: String?

    val defaultPlaybackState: PlaybackStateCompat = PlaybackStateCompat.Builder()
            .setActions(516L)
            .setBufferedPosition(0L).setState(0, -1L, 0f, SystemClock.elapsedRealtime())
            .build()
    /**
     * Built once from application resources when the object is first accessed; getMuteAction and
     * getUnmuteAction hand out these same instances.
     */
    private val muteAction: PlaybackStateCompat.CustomAction = PlaybackStateCompat.CustomAction.Builder("com.fenneren.btv.media.MUTE",
            BtvApplication.instance.getString(R.string.mute), R.drawable.media_unmuted)
            .build()
    private val unmuteAction: PlaybackStateCompat.CustomAction = PlaybackStateCompat.CustomAction.Builder("com.fenneren.btv.media.UNMUTE",
            BtvApplication.instance.getString(R.string.unmute), R.drawable.media_muted)
            .build()
    /**
     * One builder is reused for every metadata build; buildMetadataFor sets the same seven keys
     * each time, so no value from an earlier airing stays behind.
     */
    private val metadataBuilder: MediaMetadataCompat.Builder = MediaMetadataCompat.Builder()

    /**
     * Both flags are read from preferences on first access and written back by setMuted and
     * setCaptionsEnabled, so they outlast sessions.
     */
    private var muted: Boolean = PreferencesHelper.getBoolean("muted", false)
    private var captionsEnabled: Boolean = PreferencesHelper.getBoolean("cc", false)

    private val focusListener = AudioFocusListener()
    private val noisyReceiver = NoisyReceiver()
    private val audioManager: AudioManager = BtvApplication.instance.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Items of the current station, or the single recording, kept in time order because the fetch
     * paths only prepend items that end by the first start and only append items that start at or
     * after the last end.
     */
    private val playlist = ArrayList<Broadcast>()

    private var mediaSession: MediaSessionCompat? = null
    private var playbackHandler: PlayerMediaSessionCallback? = null
    private var transportControls: MediaControllerCompat.TransportControls? = null
    var currentMedia: PlaybackSource? = null
        private set
    var lastMedia: PlaybackSource? = null
        private set
    /**
     * Set by releaseSession when a paused live stream is released, so the next startSession can
     * reopen that airing while its video URL has not expired.
     */
    private var pausedAiring: Airing? = null
    /**
     * Wall-clock time of the last releaseSession; startSession measures the 30-minute recording
     * restore window from it, and while it is still 0 that window has always passed.
     */
    private var releasedAt: Long = 0
    /**
     * timelineStart and timelineEnd are epoch milliseconds around the root item, widened by its
     * start and end shifts; startOffset is how far into that timeline the root begins. Example: a
     * root starting at 1,000,000 with startTimeShift 300 gives timelineStart 700,000 and
     * startOffset 300,000.
     */
    private var timelineStart: Long = 0
    private var timelineEnd: Long = 0
    private var startOffset: Long = 0
    /**
     * -1 means no playlist; otherwise it is the index of the root item, and it grows when earlier
     * items are put in front.
     */
    private var playlistIndex = -1
    /**
     * -1 means no position to restore; otherwise it is a timeline position in milliseconds, read
     * by players through getResumePosition.
     */
    private var resumePosition: Long = -1
    /**
     * Bound to the main looper, so every posted task runs on the main thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * updateTask is the pending AiringEndTask, recordingTask the repeating RecordingPositionTask,
     * and lineupTask a deferred watchMedia; watchMedia refuses to run while lineupTask is set.
     */
    private var updateTask: Runnable? = null
    private var recordingTask: Runnable? = null
    private var lineupTask: Runnable? = null
    /**
     * At most one prompt at a time: showAiringDialog returns while this is set, and each dialog's
     * dismiss listener clears it only if it still holds that dialog.
     */
    private var dialog: Dialog? = null
    private var castCallback: CastSessionCallback? = null
    private var castState = CastState.NO_DEVICES_AVAILABLE
    /**
     * True while the session callback is a CastPlayer attached to a receiver session.
     */
    private var castActive = false
    /**
     * Set on the first PLAYING report after a reset and cleared by resetState; it decides whether
     * new airing data refreshes progress or reloads the player.
     */
    private var playing = false
    private var resumed = false
    /**
     * Guards that stop a second previous or next fetch while one is in flight; resetState and the
     * fetch callbacks clear them.
     */
    private var fetchingPrevious = false
    private var fetchingNext = false
    /**
     * Focus bookkeeping: hasAudioFocus is true only with full focus, while transientFocusLoss and
     * ducked record why it was lost, so abandonAudioFocus still releases focus after a transient
     * loss or a duck.
     */
    private var hasAudioFocus = false
    private var transientFocusLoss = false
    private var ducked = false
    private var volumeBeforeDuck = 0
    /**
     * 0 means no page load is pending; otherwise it holds the value returned by
     * AiringManager.fetchSolrarelAt, which the page events are matched against, and
     * fetchNextSolrarel waits while it is set.
     */
    private var pendingPage: Long = 0
    /**
     * Built only on API 26 and later; requestAudioFocus and abandonAudioFocus dereference it with
     * !! only on those API levels.
     */
    private var focusRequest: AudioFocusRequest? = null

    init {
        // Registration comes first, so lineup events posted from now on already reach the
        // subscribers, even before any session exists.
        EventBusConfig.config.register(this)
        var supported = false
        // Cast stays unsupported for premium or cast-restricted builds, and any exception from the
        // availability check is logged and also leaves it unsupported.
        if (!BtvApplication.isPremium && !BtvApplication.isCastRestricted) {
            try {
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BtvApplication.instance) == 0) {
                    supported = true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error initializing Cast", e)
            }
        }
        castSupported = supported
        castClientId = if (supported) {
            // The client id is created and stored only on first use, so later launches reuse the
            // same value.
            var clientId = PreferencesHelper.getString("cast_client_id", null)
            if (clientId == null) {
                clientId = UUID.randomUUID().toString()
                PreferencesHelper.putString("cast_client_id", clientId)
            }
            clientId
        } else {
            null
        }
        // On older API levels focus is requested with the listener and stream type instead, so no
        // request object is needed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build()
        }
        // If the lineup is not ready yet, onLineupInitialized calls restoreStations later.
        if (AiringManager.isInitialized) {
            restoreStations()
        }
    }

    /**
     * Decided from currentMedia alone by MediaSourceKeys, so it flips as soon as changeMedia
     * assigns a new item.
     */
    val isRecording: Boolean
        get() = MediaSourceKeys.isRecording(currentMedia)

    /**
     * False when either side is null; otherwise true when the two media are not equal.
     */
    val isLastMediaDifferent: Boolean
        get() = lastMedia != null && currentMedia != null && currentMedia != lastMedia

    /**
     * Null while no session exists.
     */
    val activeController: MediaControllerCompat?
        get() {
            val mediaSession = this.mediaSession
            return mediaSession?.controller
        }

    /**
     * Posted on EventBus: ReleaseEvent by releaseSession, StationsSavedEvent by saveStationIds,
     * CastStateEvent on cast state changes, SessionStartEvent and MediaChangedEvent by
     * startSession and changeMedia; RecordingUpdatedEvent is posted by RecordingPositionCallback,
     * and both recording events are also handled here.
     */
    class ReleaseEvent
    class StationsSavedEvent
    class CastStateEvent(val state: Int)
    class SessionStartEvent
    class MediaChangedEvent(val current: PlaybackSource?, val previous: PlaybackSource?)
    class RecordingDeletedEvent(val recording: RecordedSchedule)
    class RecordingUpdatedEvent(val recording: RecordedSchedule)

    /**
     * One listener serves both focus APIs: it is attached to focusRequest on API 26 and later and
     * passed directly on older versions.
     */
    private class AudioFocusListener : AudioManager.OnAudioFocusChangeListener {

        override fun onAudioFocusChange(focusChange: Int) {
            // Focus changes that arrive after releaseSession are ignored.
            if (mediaSession == null)
                return
            Log.i(TAG, "Focus change $focusChange")
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    // After a transient loss playback restarts on its own; only an explicit
                    // "false" in the TRICKPLAY_ENABLED metadata chooses prepare(), while a missing
                    // or unparseable value falls through to play().
                    if (transientFocusLoss) {
                        Log.i(TAG, "Resume from transient")
                        val mediaStatus = mediaSession?.controller?.metadata
                        val isTrickPlay = mediaStatus?.getString("com.fenneren.btv.media.TRICKPLAY_ENABLED")?.toBooleanStrictOrNull()
                        if (isTrickPlay == false) {
                            transportControls?.prepare()
                        } else {
                            transportControls?.play()
                        }
                    } else if (ducked) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeDuck, 0)
                    }
                    hasAudioFocus = true
                    transientFocusLoss = false
                    ducked = false
                }
                // A permanent loss pauses, drops the noisy receiver and deactivates the session,
                // so requestAudioFocus has to run again before playback can continue.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    transportControls?.pause()
                    hasAudioFocus = false
                    transientFocusLoss = false
                    ducked = false
                    // The receiver may already be unregistered, which makes unregisterReceiver
                    // throw IllegalArgumentException; that is logged and ignored.
                    try {
                        BtvApplication.instance.unregisterReceiver(noisyReceiver)
                    } catch (pass: IllegalArgumentException) {
                        Log.e(TAG, "Error unregistering receiver", pass)
                    }

                    mediaSession?.isActive = false
                }
                // Marks the loss as transient so the next AUDIOFOCUS_GAIN restarts playback on its
                // own.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    transportControls?.pause()
                    hasAudioFocus = false
                    transientFocusLoss = true
                    ducked = false
                }
                // Ducking halves the music stream volume with integer division, for example 7
                // becomes 3, and keeps the old value for AUDIOFOCUS_GAIN; playback itself goes on.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    hasAudioFocus = false
                    transientFocusLoss = false
                    ducked = true
                    volumeBeforeDuck = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeDuck / 2, 0)
                }
            }
        }
    }

    /**
     * A single instance is registered for both cast state and session events in startSession and
     * removed in releaseSession; every handler returns at once when no session exists.
     */
    private class CastSessionCallback : CastStateListener, SessionManagerListener<CastSession> {

        override fun onSessionResumed(castSession: CastSession, wasSuspended: Boolean) {
            if (mediaSession == null) {
                return
            }
            Log.i(TAG, "Session resumed ${castSession.sessionId} $wasSuspended")

            // A resumed receiver session replaces the local player only when no cast player is
            // attached yet.
            if (!castActive) {
                startCastSession(castSession, 1)
            } else {
                Log.w(TAG, "Already in session")
            }
        }

        override fun onSessionResumeFailed(castSession: CastSession, error: Int) {
            if (mediaSession == null) {
                return
            }
            Log.i(TAG, "Session resume failed ${castSession.sessionId} $error")
        }

        override fun onSessionStarted(castSession: CastSession, sessionId: String) {
            if (mediaSession == null) {
                return
            }
            Log.i(TAG, "Session started $sessionId")

            if (!castActive) {
                // The local position is saved before the switch, so it stays available to the new
                // player through getResumePosition.
                resumePosition = getPlayerPositionOrZero(playbackHandler)
                startCastSession(castSession, 0)
            } else {
                Log.w(TAG, "Already in session")
            }
        }

        override fun onSessionStartFailed(castSession: CastSession, error: Int) {
            if (mediaSession == null) {
                return
            }
            Log.i(TAG, "Session start failed ${castSession.sessionId} $error")
            AppUtils.showToastRes(R.string.cast_start_failed)
        }

        override fun onSessionResuming(castSession: CastSession, sessionId: String) {
            if (mediaSession == null) {
                return
            }
            Log.i(TAG, "Session resuming $sessionId")
        }

        override fun onSessionStarting(castSession: CastSession) {
            if (mediaSession == null) {
                return
            }
            Log.i(TAG, "Session starting ${castSession.sessionId}")
        }

        override fun onSessionEnded(castSession: CastSession, error: Int) {
            if (mediaSession == null) {
                return
            }
            Log.i(TAG, "Session ended ${castSession.sessionId} $error")

            if (castActive) {
                stopCastSession()
            } else {
                Log.w(TAG, "Not in session")
            }
        }

        /**
         * Keeps the remote position while the session winds down; only a positive value overwrites
         * resumePosition, so a 0 reported by a player that has lost its position keeps the earlier
         * value.
         */
        override fun onSessionEnding(castSession: CastSession) {
            if (mediaSession == null) {
                return
            }
            Log.i(TAG, "Session ending ${castSession.sessionId}")

            if (castActive) {
                val pos = getPlayerPositionOrZero(playbackHandler)
                if (pos > 0) {
                    resumePosition = pos
                }
            }
        }

        override fun onSessionSuspended(castSession: CastSession, reason: Int) {
            if (mediaSession == null) {
                return
            }
            Log.i(TAG, "Session suspended ${castSession.sessionId} $reason")

            // The position is taken from the cast player before stopCastSession replaces it with a
            // local one.
            if (castActive) {
                resumePosition = getPlayerPositionOrZero(playbackHandler)
                stopCastSession()
            } else {
                Log.w(TAG, "Not in session")
            }
        }

        override fun onCastStateChanged(state: Int) {
            if (mediaSession == null) {
                return
            }
            Log.i(TAG, "Cast state $state")
            // The stored state is what getCastState reports, so the event posted next carries the
            // same value.
            castState = state
            EventBusConfig.config.post(CastStateEvent(MediaPlaybackController.getCastState()))
        }

        /**
         * Order matters: the old player is released before the cast player takes over the
         * callback, local focus is given up because sound now plays remotely, and the
         * PLAYBACK_REMOTE extra is set before castActive, which other paths check.
         */
        private fun startCastSession(castSession: CastSession, reason: Int) {
            playbackHandler?.release()
            playbackHandler = CastPlayer(castSession, reason)
            mediaSession?.setCallback(playbackHandler)

            abandonAudioFocus()
            applyRemotePlayback(true)
            castActive = true

            // The toast names the receiver's friendly name, or a fixed label when no device is
            // known.
            val device = CastContext.getSharedInstance(BtvApplication.instance).sessionManager.currentCastSession?.castDevice
            val brand = device?.friendlyName ?: "Chromecast"
            AppUtils.showToast(BtvApplication.res.getString(R.string.cast_connected, brand))
        }

        /**
         * An open prompt belongs to the cast player's state, so it is dismissed before the switch.
         */
        private fun stopCastSession() {
            dialog?.dismiss()

            // Read before release() and the callback swap, so it reflects the cast player's last
            // reported state.
            val playbackState = mediaSession?.controller?.playbackState
            val wasStopped = playbackState != null && playbackState.state == PlaybackStateCompat.STATE_STOPPED

            playbackHandler?.release()
            playbackHandler = PlaybackController()
            mediaSession?.setCallback(playbackHandler)
            applyRemotePlayback(false)
            castActive = false

            val device = CastContext.getSharedInstance(BtvApplication.instance).sessionManager.currentCastSession?.castDevice
            val brand = device?.friendlyName ?: "Chromecast"
            AppUtils.showToast(BtvApplication.res.getString(R.string.cast_disconnected, brand))

            // With activities showing, a stopped recording goes to checkPipMode, a stopped live
            // stream goes back to live, and anything else resumes locally; with none showing, the
            // saved position is dropped.
            if (BtvApplication.hasActiveActivities) {
                if (wasStopped) {
                    if (isRecording) {
                        checkPipMode()
                    } else {
                        resetToLive()
                    }
                } else {
                    transportControls?.play()
                }
            } else {
                resumePosition = -1
            }
        }
    }

    /**
     * Registered only after audio focus is granted; pausing on ACTION_AUDIO_BECOMING_NOISY keeps
     * sound from suddenly playing through the speaker.
     */
    private class NoisyReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            Log.i(TAG, "Noisy")
            transportControls?.pause()
        }
    }

    /**
     * Handles playlist resets on lineup changes
     */
    @Subscribe(priority = 1)
    fun onLocalLineupChanged(event: AiringManager.StationsChangedEvent) {
        // With EventBus priority 1, this and the other subscribers here run before
        // default-priority subscribers of the same event in the same thread mode.
        if (mediaSession == null) {
            return
        }
        // A recording is always valid; a station is valid only while AiringManager still returns a
        // non-empty lineup for it.
        val mediaValid = isRecording || !AiringManager.getLineupFor(MediaSourceKeys.stationOf(currentMedia)).isEmpty()
        val lastMediaValid = MediaSourceKeys.isRecording(lastMedia) || !AiringManager.getLineupFor(MediaSourceKeys.stationOf(lastMedia)).isEmpty()
        if (!mediaValid) {
            // An invalid current station falls back to the first station, and any paused or
            // resumed state belonging to the old one is dropped.
            currentMedia = AiringManager.firstStation
            pausedAiring = null
            resumePosition = -1
            resumed = false
        }
        if (!lastMediaValid) {
            lastMedia = null
        }
        // Ids are saved even when nothing changed, so preferences always match the current and
        // last media.
        saveStationIds()

        // Nothing changed
        if (mediaValid && lastMediaValid) {
            return
        }
        // The reload is posted instead of run now, and any earlier pending reload is removed
        // first, so several lineup events in a row cause one watchMedia; watchMedia refuses while
        // lineupTask is set, which is why the task clears it before calling.
        if (!mediaValid) {
            val pendingTask = lineupTask
            if (pendingTask != null) {
                handler.removeCallbacks(pendingTask)
            }

            val task = Runnable {
                lineupTask = null
                watchMedia(currentMedia)
            }
            lineupTask = task
            handler.post(task)
        }
    }

    /**
     * Restores the saved stations once the lineup is ready
     */
    @Subscribe(priority = 1)
    fun onLineupInitialized(event: AiringManager.SolrarelInitializedEvent) {
        restoreStations()
    }

    /**
     * Handles airing data additions
     */
    @Subscribe(priority = 1)
    fun onSolrarelChanged(event: AiringManager.SolrarelUpdatedEvent) {
        // Recordings have a one-item playlist built from the recording, so airing updates don't
        // apply to them.
        if (mediaSession == null || isRecording) {
            return
        }
        val solrarel = event.solrarel
        var modified = false

        for (i in playlist.indices) {
            // indexOf relies on Airing equality, so an item is swapped for the event's element
            // that equals it, which brings in that element's newer fields.
            val pos = solrarel.indexOf(playlist[i].toAiring())
            if (pos != -1) {
                playlist[i] = solrarel[pos]
                modified = true
            }
        }

        if (!modified) {
            return
        }

        // While playing, metadata follows the airing at the play position; otherwise it is rebuilt
        // from the current media as on a new load.
        if (playing) {
            updateProgress(getPlayerPositionOrZero(playbackHandler), 0)
        } else {
            mediaSession?.setMetadata(buildMetadata(currentMedia))
        }
    }

    /**
     * Resets the playlist when a new live airing replaces a missing or blacked out one
     */
    @Subscribe(priority = 1)
    fun onLiveSolrarelChanged(event: AiringManager.LiveUpdatedEvent) {
        if (mediaSession == null || isRecording) {
            return
        }
        val currentAiring = currentPlaylistItem

        // Acts only when there is no root item or the root is blacked out; a normal root keeps its
        // playlist.
        if (currentAiring != null && !currentAiring.blackout) {
            return
        }
        val newLiveAiring = AiringManager.getLiveAiring(MediaSourceKeys.stationIdOf(currentMedia))

        // The playlist is rebuilt around the new live airing only when it differs from the root,
        // so repeated events with the same airing do nothing.
        if (newLiveAiring != null && newLiveAiring != currentPlaylistItem) {
            resetState()
            setPlaylistTo(newLiveAiring)
        }
    }

    /**
     * Clears the pending page after a failed load
     */
    @Subscribe(priority = 1)
    fun onPageLoadFailed(event: AiringManager.SolrarelUnavailableEvent) {
        if (mediaSession == null) {
            return
        }
        // Only the failure of the page that is pending clears it; a failed load of another page
        // must not unblock fetchNextSolrarel.
        if (event.time == pendingPage) {
            pendingPage = 0
        }
    }

    /**
     * Handles playlist continuation on successful fetch
     */
    @Subscribe(priority = 1)
    fun onPageLoaded(event: AiringManager.SolrarelLoadedEvent) {
        if (mediaSession == null) {
            return
        }
        // pendingPage is cleared before fetchNextSolrarel, which returns early while it is
        // non-zero.
        if (event.time == pendingPage) {
            pendingPage = 0
            fetchNextSolrarel()
        }
    }

    /**
     * Handles airing updates
     */
    @Subscribe(priority = 1)
    fun onPlaybackDataRefreshed(event: AiringManager.PlaybackRefreshedEvent) {
        if (mediaSession == null || isRecording) {
            return
        }
        // Each item is replaced by the cached airing with the same station and start time; the !!
        // assumes airings, which holds because recordings return above.
        for (i in playlist.indices) {
            val currentAiring = playlist[i].toAiring()!!
            val cached = AiringManager.getAiringAt(currentAiring.stationId, currentAiring.startTime)
            if (cached != null) {
                playlist[i] = cached
            }
        }
    }

    /**
     * Handles playlist removal on deletion
     */
    @Subscribe(priority = 1)
    fun onRecordingDeleted(event: RecordingDeletedEvent) {
        // When the playing recording is deleted, playback moves to the last media or, failing
        // that, the first station, and lastMedia is cleared so it can't point back to the deleted
        // item.
        if (event.recording == currentMedia) {
            val lastMedia = lastMedia
            currentMedia = lastMedia ?: AiringManager.firstStation
            this.lastMedia = null
            resumed = false
            watchMedia(currentMedia)
        } else if (event.recording == this.lastMedia) {
            this.lastMedia = null
            saveStationIds()
        }
    }

    /**
     * Handles playlist modification on update
     */
    @Subscribe(priority = 1)
    fun onRecordingUpdated(event: RecordingUpdatedEvent) {
        // The event's recording equals the stored one, so assigning it swaps in the updated copy
        // without counting as a media change.
        if (event.recording == currentMedia) {
            currentMedia = event.recording
        } else if (event.recording == lastMedia) {
            lastMedia = event.recording
        }
    }

    fun startSession() {
        // A second start without a release is ignored, so only one MediaSessionCompat ever exists.
        if (mediaSession != null) {
            Log.w(TAG, "Session already started")
            return
        }
        Log.i(TAG, "Start session")
        var castSession: CastSession? = null

        if (castSupported) {
            val instance = CastContext.getSharedInstance(BtvApplication.instance)
            // A receiver that is already connected is kept only if its custom data carries this
            // app's client id, the same recording flag and the same recording id or station; any
            // other session is ended with endCurrentSession(false). Example: custom data with
            // recording true and recordingId 42 attaches only while currentMedia is the recording
            // with id 42.
            if (instance.castState == CastState.CONNECTED) {
                Log.i(TAG, "Casting on start")
                castSession = instance.sessionManager.currentCastSession

                // Attach if our custom data matches
                val customData = getCastCustomData(castSession)
                var attached = customData != null && castClientId == customData.userId && this.isRecording == customData.recording

                if (attached) {
                    val recording = MediaSourceKeys.recordedScheduleFor(currentMedia)
                    attached = if (recording != null) {
                        recording.recordingId == customData!!.recordingId
                    } else {
                        customData!!.station != null && customData.station == MediaSourceKeys.stationOf(currentMedia)
                    }

                    if (attached) {
                        castActive = true
                        val castDevice = castSession?.castDevice
                        val brand = castDevice?.friendlyName ?: "Chromecast"
                        AppUtils.showToast(BtvApplication.res.getString(R.string.cast_connected, brand))
                    } else {
                        Log.i(TAG, "Not our session")
                        instance.sessionManager.endCurrentSession(false)
                    }
                } else {
                    Log.i(TAG, "Not our session")
                    instance.sessionManager.endCurrentSession(false)
                }
            }
            // The callback is registered whether or not a session was attached, and the current
            // cast state is posted at once so views can show it.
            val callback = CastSessionCallback()
            castCallback = callback
            instance.addCastStateListener(callback)
            instance.sessionManager.addSessionManagerListener(callback, CastSession::class.java)
            EventBusConfig.config.post(CastStateEvent(instance.castState))
        }

        val context = BtvApplication.instance
        val session = MediaSessionCompat(context, TAG)
        mediaSession = session
        with(session) {
            // Media buttons are not routed to a receiver component here.
            setMediaButtonReceiver(null)
            setPlaybackState(defaultPlaybackState)
            // The extras carry the muted and remote flags; applyRemotePlayback and setMuted later
            // change a copy read from the controller and set it back.
            val extras = Bundle(2)
            extras.putBoolean("com.fenneren.btv.media.MUTED", muted)
            extras.putBoolean("com.fenneren.btv.media.PLAYBACK_REMOTE", castActive)
            setExtras(extras)
            setCaptioningEnabled(captionsEnabled)
            // castActive is cleared by releaseSession, so here it can be true only through the
            // attach above, which also set castSession; that is what makes the !! hold.
            playbackHandler = if (castActive) CastPlayer(castSession!!, 2) else PlaybackController()
            setCallback(playbackHandler)
            // All later play, pause and prepare calls go through these controls and so reach
            // whichever callback is set at that time.
            transportControls = controller.transportControls
        }

        // An attached receiver keeps playing; the playlist is rebuilt from its custom data instead
        // of loading media again.
        if (castActive) {
            (playbackHandler as CastPlayer).restoreFromCastData(getCastCustomData(castSession))
            EventBusConfig.config.post(SessionStartEvent())
            EventBusConfig.config.post(MediaChangedEvent(currentMedia, lastMedia))
        } else {
            var mediaToLoad: PlaybackSource? = null

            // Premium always restores the recording; otherwise it is restored only within 30
            // minutes, 30 * 60 * 1000 = 1,800,000 ms, of the last release and marked resumed, and
            // after that the last media or the first station is loaded.
            if (isRecording) {
                if (BtvApplication.isPremium) {
                    Log.i(TAG, "Restore recording")
                    mediaToLoad = currentMedia
                } else if (System.currentTimeMillis() - releasedAt > 30 * 60 * 1000) {
                    Log.i(TAG, "Abandon recording")
                    mediaToLoad = lastMedia
                            ?: AiringManager.firstStation
                } else {
                    Log.i(TAG, "Restore recording")
                    mediaToLoad = currentMedia
                    resumed = true
                }
            } else if (pausedAiring != null && MediaSourceKeys.stationIdOf(currentMedia) == pausedAiring!!.stationId) {
                Log.i(TAG, "Restore paused")
                if (!isUrlExpired(pausedAiring?.videoUrl)) {
                    mediaToLoad = currentMedia
                    resumed = true
                } else {
                    Log.i(TAG, "Expired")
                }
            }

            // Going live drops any paused state, so changeMedia builds the playlist from the live
            // airing.
            if (mediaToLoad == null) {
                Log.i(TAG, "Go live")
                mediaToLoad = currentMedia
                pausedAiring = null
                resumePosition = -1
            }
            EventBusConfig.config.post(SessionStartEvent())
            watchMedia(mediaToLoad)
        }
    }

    /**
     * The surface is handed to whichever player is attached; the result is null while no session
     * exists.
     */
    fun setVideoSurface(videoSurface: View): Unit? = playbackHandler?.setVideoSurface(videoSurface)

    /**
     * For stations this is the live airing or, when none is cached, the timeline item at the
     * current time, which may be a placeholder; recordings have none.
     */
    val currentAiring: Airing?
        get() = if (!isRecording) {
            var airing = AiringManager.getLiveAiring(MediaSourceKeys.stationIdOf(currentMedia))
            if (airing == null) {
                airing = getAiringAtTime(System.currentTimeMillis(), false)
            }

            airing
        } else {
            null
        }

    fun releaseSession() {
        if (mediaSession == null) {
            Log.w(TAG, "No session to release")
            return
        }
        Log.i(TAG, "Release session")
        // startSession measures the 30-minute recording restore window from this time.
        releasedAt = System.currentTimeMillis()
        resumed = false

        dialog?.dismiss()

        // The receiver session is ended only when the player is in an error state; otherwise it
        // keeps playing so a later startSession can attach to it through the custom data.
        if (castActive) {
            val instance = CastContext.getSharedInstance(BtvApplication.instance)
            val playbackState = mediaSession?.controller?.playbackState
            if (playbackState?.state == PlaybackStateCompat.STATE_ERROR) {
                instance.sessionManager.endCurrentSession(true)
            }
            castActive = false
            castState = CastState.NO_DEVICES_AVAILABLE
            EventBusConfig.config.post(CastStateEvent(castState))
        } else if (!BtvApplication.isPremium && !isRecording) {
            val mediaStatus = mediaSession?.controller?.metadata
            val isTrickPlayDisabled = mediaStatus?.getString("com.fenneren.btv.media.TRICKPLAY_ENABLED")?.toBooleanStrictOrNull() == false

            if (!isTrickPlayDisabled) {
                val wasPaused = mediaSession?.controller?.playbackState?.state == PlaybackStateCompat.STATE_PAUSED
                if (wasPaused) {
                    val pos = getPlayerPositionOrUnknown(playbackHandler)
                    // A negative position means the player could not report one, and then nothing
                    // is kept.
                    if (pos >= 0) {
                        Log.i(TAG, "Save paused")
                        pausedAiring = currentPlaylistItem.toAiring()
                        resumePosition = pos
                    }
                }
            }
        }

        // Cast listeners are removed before the player is released, so no session event can attach
        // a new player during teardown.
        val callback = castCallback
        if (callback != null) {
            val instance = CastContext.getSharedInstance(BtvApplication.instance)
            instance.removeCastStateListener(callback)
            instance.sessionManager.removeSessionManagerListener(callback, CastSession::class.java)
            castCallback = null
        }

        // The player is released and detached before the fields are cleared, so no callback
        // reaches a released player.
        playbackHandler?.release()
        mediaSession?.setCallback(null)
        playbackHandler = null
        transportControls = null

        // ReleaseEvent is posted while mediaSession is still set; it becomes null only after
        // release() below.
        abandonAudioFocus()
        resetState()
        EventBusConfig.config.post(ReleaseEvent())
        mediaSession?.release()
        mediaSession = null
    }

    /**
     * Attaches a view to the current player; returns null without a session.
     */
    fun setCastVideoSurface(videoSurface: View): Unit? = playbackHandler?.attachView(videoSurface)

    fun setSubtitleView(subtitleView: SubtitleView): Unit? = playbackHandler?.setSubtitleView(subtitleView)

    /** Lets go of the subtitle view handed to the player. */
    fun releaseVideoViews(): Unit? = playbackHandler?.releaseVideoViews()

    /**
     * Falls back step by step: a missing current station gives way to the last station, which then
     * stops being the last; with both missing, the default channel is used if its lineup is
     * non-empty, else the first station. A missing preference reads as id 0.
     */
    private fun restoreStations() {
        currentMedia = AiringManager.findStation(PreferencesHelper.getInt("current_station_id", 0))
        val lastStation = AiringManager.findStation(PreferencesHelper.getInt("last_station_id", 0))
        lastMedia = lastStation
        if (currentMedia == null) {
            if (lastStation == null) {
                val defaultStation = AiringManager.findStation(AiringManager.getDefaultChannelId())
                currentMedia = if (AiringManager.getLineupFor(defaultStation).isEmpty()) {
                    AiringManager.firstStation
                } else {
                    defaultStation
                }
            } else {
                currentMedia = lastStation
                lastMedia = null
            }
        }
        saveStationIds()
    }

    /**
     * Expired unless both the date and an expires (or expires_) query parameter are present and
     * the current time is before date plus expires seconds. Example: date T with expires=3600 is
     * expired from T + 3,600,000 ms.
     */
    private fun isUrlExpired(stream: String?): Boolean {
        if (stream.isNullOrEmpty()) {
            return true
        }

        val parsed = Uri.parse(stream)
        val date = AppUtils.parseIsoDate(parsed.getQueryParameter("date"))
        val expires = parsed.getQueryParameter("expires") ?: parsed.getQueryParameter("expires_")

        if (date != null && expires != null) {
            try {
                // Multiplying by 1000L makes the product a Long, so a large seconds value cannot
                // overflow Int; a bad number is logged and counted as expired.
                return System.currentTimeMillis() >= date.time + Integer.parseInt(expires) * 1000L
            } catch (e: Exception) {
                Log.e(TAG, "Error calculating expiration", e)
                return true
            }
        }

        return true
    }

    /**
     * Read, modify and set back, so the muted flag already in the extras is kept; without a
     * session or extras, nothing is changed on a session.
     */
    private fun applyRemotePlayback(isRemote: Boolean) {
        val mediaSession = this.mediaSession
        val mediaController = mediaSession?.controller
        val extras = mediaController?.extras
        extras?.putBoolean("com.fenneren.btv.media.PLAYBACK_REMOTE", isRemote)
        this.mediaSession?.setExtras(extras)
    }

    /**
     * Both ids are written on every call and StationsSavedEvent tells listeners that the saved
     * pair changed.
     */
    private fun saveStationIds() {
        PreferencesHelper.putInt("current_station_id", MediaSourceKeys.stationIdOf(currentMedia))
        PreferencesHelper.putInt("last_station_id", MediaSourceKeys.stationIdOf(lastMedia))
        EventBusConfig.config.post(StationsSavedEvent())
    }

    /**
     * Refuses while there is no session, no item, or a lineup reload is queued; the queued task
     * calls this method again when it runs.
     */
    fun watchMedia(item: PlaybackSource?) {
        if (mediaSession == null || item == null || lineupTask != null) {
            Log.e(TAG, "Null on watch " + (mediaSession == null))
            return
        }

        var saved = false

        Log.i(TAG, "Watch media")
        // The check looks at the media playing now, not the target: leaving a recording with
        // 300,000 ms, five minutes, or less to go stops it and asks first. Example: duration
        // 3,600,000 and position 3,400,000 leave 200,000, so the prompt appears and changeMedia
        // runs only from its positive button.
        if (isRecording) {
            val position = getPlayerPositionOrUnknown(playbackHandler)
            val duration: Long = playbackHandler?.getDuration() ?: 0

            // Ask before leaving a recording that is close to its end
            if (position >= 0 && duration > 0 && duration - position <= 300000) {
                transportControls?.stop()
                val alerted = BtvApplication.hasCallback(ConfirmWatchCallback(item))

                if (!alerted) {
                    Log.e(TAG, "Failed to show dialog")
                }
                saved = true
            }
        }

        if (!saved) {
            changeMedia(item)
        }
    }

    /**
     * Switches to item even when it equals currentMedia, which reloads it with the stored pause
     * state.
     */
    private fun changeMedia(item: PlaybackSource) {
        Log.i(TAG, "Change media")
        playbackHandler?.pause()

        // The previous media is captured for MediaChangedEvent; reloading the same item reports
        // lastMedia instead.
        val previousMedia: PlaybackSource?
        resetState()

        // Clear paused or resumed if media changes
        if (currentMedia != item) {
            pausedAiring = null
            resumePosition = -1
            resumed = false

            // lastMedia changes only when a recording is on either side, so moving between two
            // stations keeps the earlier lastMedia.
            if (MediaSourceKeys.isRecording(currentMedia) || MediaSourceKeys.isRecording(item)) {
                lastMedia = currentMedia
            }
            previousMedia = currentMedia
            currentMedia = item
        } else {
            previousMedia = lastMedia
        }

        // A recording becomes a one-item playlist; a station starts from the paused airing, which
        // survived only if the item did not change, or from the live airing.
        if (isRecording) {
            setPlaylistTo(MediaSourceKeys.recordedScheduleFor(currentMedia))
        } else {
            var root = pausedAiring

            if (root == null) {
                root = AiringManager.getLiveAiring(MediaSourceKeys.stationIdOf(currentMedia))
            }

            if (root != null) {
                setPlaylistTo(root)
            } else {
                Log.w(TAG, "No root on watch")
                AiringManager.loadWindow()
            }
        }

        saveStationIds()
        mediaSession?.setMetadata(buildMetadata(currentMedia))
        EventBusConfig.config.post(MediaChangedEvent(currentMedia, previousMedia))

        // A cast player is only prepared here, while a local one starts playing at once.
        if (castActive) {
            transportControls?.prepare()
        } else {
            transportControls?.play()
        }
    }

    /**
     * Rebuilds the playlist around the current station's live airing without changing media,
     * events or pausedAiring, and calls onPrepare on the player directly rather than through the
     * transport controls.
     */
    private fun resetToLive() {
        Log.i(TAG, "Reset to live")
        playbackHandler?.pause()
        resetState()

        val liveAiring = AiringManager.getLiveAiring(MediaSourceKeys.stationIdOf(currentMedia))

        if (liveAiring != null) {
            setPlaylistTo(liveAiring)
        } else {
            Log.w(TAG, "No root on reset")
            AiringManager.loadWindow()
        }

        playbackHandler?.onPrepare()
    }

    /**
     * Expects an empty playlist, which every caller ensures by calling resetState first; the root
     * goes in at index 0 and fixes the timeline before the fetches widen the playlist.
     */
    private fun setPlaylistTo(root: Broadcast?) {
        if (root == null) {
            return
        }
        playlist.add(root)
        playlistIndex = 0

        updateTimeline()
        fetchPreviousSolrarel()
        fetchNextSolrarel()
    }

    /**
     * Asks the system only when a session exists and full focus is not held; otherwise it returns
     * the current flag, which is false while ducked or after a transient loss.
     */
    fun requestAudioFocus(): Boolean {
        if (mediaSession != null && !hasAudioFocus) {
            val result: Int

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                result = audioManager.requestAudioFocus(focusRequest!!)
            } else {
                result = audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN)
            }

            hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            Log.i(TAG, "Focus request $hasAudioFocus")

            // On success the noisy receiver is registered and the session activated; the matching
            // undo is in abandonAudioFocus and in the permanent-loss branch of the focus listener.
            if (hasAudioFocus) {
                BtvApplication.instance.registerReceiver(noisyReceiver,
                        IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
                mediaSession?.isActive = true
            } else {
                AppUtils.showToastRes(R.string.audio_focus_failed)
            }
        }

        return hasAudioFocus
    }

    private fun abandonAudioFocus() {
        // Nothing to release when focus is neither held, nor lost transiently, nor ducked.
        if (!hasAudioFocus && !transientFocusLoss && !ducked)
            return
        Log.i(TAG, "Abandon focus")
        hasAudioFocus = false
        transientFocusLoss = false
        ducked = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest!!)
        } else {
            audioManager.abandonAudioFocus(focusListener)
        }

        // The receiver may already be gone, and unregisterReceiver then throws
        // IllegalArgumentException, which is logged and ignored.
        try {
            BtvApplication.instance.unregisterReceiver(noisyReceiver)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Error unregistering receiver", e)
        }

        mediaSession?.isActive = false
    }

    /**
     * debounce is passed on as the duration; a value of 0 or less lets buildMetadataFor work out
     * the length. Recordings always use the root item, live playback uses the airing at the
     * position and may start a fetch.
     */
    fun updateProgress(position: Long, debounce: Long) {
        if (mediaSession != null) {
            val schedule = if (isRecording) currentPlaylistItem else getAiringAtOffset(position, true)
            mediaSession?.setMetadata(buildMetadataFor(schedule, debounce, false))
        }
    }

    /**
     * position is milliseconds from timelineStart, so it is turned into wall-clock time before the
     * lookup.
     */
    private fun getAiringAtOffset(position: Long, fetchIfNull: Boolean): Airing {
        return getAiringAtTime(timelineStart + position, fetchIfNull)
    }

    /**
     * The time is clamped into the timeline, then the playlist is walked: a gap before an item
     * yields a placeholder from the previous end to that item's start, and a time past every item
     * yields one up to timelineEnd. Example: timeline 0 to 10,000 with items 2,000 to 5,000 and
     * 5,000 to 8,000 gives a placeholder 0 to 2,000 for time 1,000, the second item for 6,000, and
     * a placeholder 8,000 to 10,000 for 9,000.
     */
    private fun getAiringAtTime(position: Long, fetchIfNull: Boolean): Airing {
        var position = position
        position = Math.max(position, timelineStart)
        position = Math.min(position, timelineEnd - 1)
        var startTime = timelineStart
        var airing: Airing? = null
        var isPlaceholder = false

        for (schedule in playlist) {
            if (position < schedule.startTime.time) {
                airing = Airing(0, MediaSourceKeys.stationIdOf(currentMedia), Date(startTime), schedule.startTime,
                        Program(0, 0, BtvApplication.res.getString(R.string.to_be_announced), null, null, null, null, null, null, null, null, null), null, null, null, false, false)
                isPlaceholder = true
                break
            } else if (position < schedule.endTime.time) {
                airing = schedule.toAiring()
                break
            }
            startTime = schedule.endTime.time
        }

        if (airing == null) {
            airing = Airing(0, MediaSourceKeys.stationIdOf(currentMedia), Date(startTime), Date(timelineEnd),
                    Program(0, 0, BtvApplication.res.getString(R.string.to_be_announced), null, null, null, null, null, null, null, null, null), null, null, null, false, false)
            isPlaceholder = true
        }

        // A placeholder means data is missing; when fetching is allowed, a time before the root
        // asks for earlier items and any other time for later ones.
        if (isPlaceholder) {
            Log.w(TAG, "Missing airing at $position")
            if (fetchIfNull) {
                val current = currentPlaylistItem
                if (current != null) {
                    if (position < current.startTime.time) {
                        fetchPreviousSolrarel()
                    } else {
                        fetchNextSolrarel()
                    }
                }
            }
        }

        // Both branches above assign airing, so the !! cannot fail.
        return airing!!
    }

    /**
     * Recordings use the timeline position as is. Premium live playback backs off 10,000 ms but
     * stops at the end of the current airing; other live playback is limited to one airing: the
     * root while the current airing is in the pre-start window, otherwise the airing after the
     * current one.
     */
    fun getPlaybackPosition(contentPosition: Long, timelinePosition: Long): Long {
        if (isRecording) {
            return timelinePosition
        }

        val currentAiring = getAiringAtOffset(contentPosition, true)

        if (BtvApplication.isPremium) {
            return Math.min(timelinePosition - 10000, currentAiring.endTime.time - timelineStart)
        } else {
            var airing: Airing? = null

            if (isStartingSoon(currentAiring)) {
                airing = currentPlaylistItem.toAiring()
            }

            if (airing == null) {
                airing = getAiringAtTime(currentAiring.endTime.time, true)
            }

            // If that airing ended by the play position its start is returned, else the position
            // backed off 10,000 ms but not before its start. Example: timelineStart 0, startOffset
            // 300,000, root 300,000 to 2,100,000 and current airing starting at 0 pick the root;
            // position 500,000 then gives max(490,000, 300,000) = 490,000.
            return if (airing.endTime.time <= timelineStart + timelinePosition) {
                airing.startTime.time - timelineStart
            } else {
                Math.max(timelinePosition - 10000, airing.startTime.time - timelineStart)
            }
        }
    }

    /**
     * Returns 0 for recordings and inside the root; otherwise the start of the airing just before
     * the current one, relative to timelineStart.
     */
    fun getOffsetForTime(position: Long): Long {
        if (isRecording)
            return 0

        val currentAiring = getAiringAtOffset(position, true)

        if (currentAiring == currentPlaylistItem)
            return 0

        return getAiringAtTime(currentAiring.startTime.time - 1, true).startTime.time - timelineStart
    }

    /**
     * Only one prompt is shown at a time. A missing or blacked-out airing that is already on air
     * means going live without asking; otherwise the live airing is offered instead, and there is
     * no prompt when that one is blacked out too.
     */
    private fun showAiringDialog(currentAiring: Airing?) {
        if (dialog != null) {
            return
        }
        var showPrompt = true
        var showedBlackout = false
        var nextAiring = currentAiring

        if (nextAiring == null || nextAiring.blackout) {
            // When a reset is required no prompt is shown and playback returns to live.
            // An unavailable airing that is already on air leaves nothing to offer but live.
            if (AiringManager.isOnAir(nextAiring)) {
                showedBlackout = true
                showPrompt = false
            } else {
                nextAiring = AiringManager.getLiveAiring(MediaSourceKeys.stationIdOf(currentMedia))
                showPrompt = !(nextAiring != null && nextAiring.blackout)
                showedBlackout = true
            }
        }

        if (showPrompt) {
            // Premium users who are logged in get no dialog: the same choice is made at once, live
            // after a blackout and the next airing otherwise.
            if (BtvApplication.isPremium && BtvApplication.isLoggedIn) {
                if (showedBlackout) {
                    resetToLive()
                } else {
                    playNextAiring(nextAiring)
                }
            } else {
                val alerted = BtvApplication.hasCallback(DialogCallback(showedBlackout, nextAiring))

                if (!alerted) {
                    Log.e(TAG, "Failed to show dialog")
                }
            }
        } else {
            resetToLive()
        }
    }

    /**
     * The new resume position is the old timelineEnd measured on the new timeline and is worked
     * out before resetState zeroes timelineEnd. Example: old end 10,000,000 and a next airing
     * starting at 9,900,000 with a 300 s shift give nextTimeline 9,600,000, seekStart 300,000 and
     * resumePosition 400,000.
     */
    private fun playNextAiring(currentAiring: Airing?) {
        if (currentAiring != null) {
            Log.i(TAG, "Start next playlist")
            val nextTimeline = getOffsetStart(currentAiring)
            val seekStart = if (nextTimeline != 0L) currentAiring.startTime.time - nextTimeline else 0
            // Resume at the old timeline end, measured on the new timeline
            resumePosition = timelineEnd - currentAiring.startTime.time + seekStart
            resetState()
            setPlaylistTo(currentAiring)
            playbackHandler?.onPrepare()
        }
    }

    /**
     * The object is passed along with the request, and resetState calls
     * RestClient.instance.cancelByTag(this), which drops it if the media changes first.
     */
    fun loadAiringPlayback(airing: Airing?) {
        if (airing != null) {
            val route = ApiProvider.lineupApi().airingPlayback(airing.startTime.time, 60, airing.stationId.toString(), this)
            route.enqueue(AiringPlaybackCallback(airing))
        }
    }

    /**
     * Anything but a recording hands the player a null URL straight away.
     */
    fun loadRecordingUrl() {
        val recording = MediaSourceKeys.recordedScheduleFor(currentMedia)

        if (recording != null) {
            val route = ApiProvider.recordingsApi().recordingUrl(recording.recordingId, this)
            route.enqueue(RecordingUrlCallback(recording))
        } else {
            playbackHandler?.loadUrl(null)
        }
    }

    /**
     * hasCallback returns false when the check could not be run, which is only logged.
     */
    fun checkPipMode() {
        val alerted = BtvApplication.hasCallback(PipStatusCheck)

        if (!alerted) {
            Log.e(TAG, "Failed to get PiP status")
        }
    }

    /**
     * Runs only when the activity is not in picture-in-picture. If the last item ends by
     * timelineEnd, the airing at timelineEnd is offered from the cache or, on a miss, fetched and
     * offered by NextAiringCallback; otherwise the last item itself is offered.
     */
    fun onExitPictureInPicture() {
        val alerted = BtvApplication.hasCallback { callbackActivity: Any? ->
            val activity = callbackActivity as Activity
            if (!activity.isInPictureInPictureMode) {
                var item: Broadcast? = playlist.lastOrNull()
                val airing = item.toAiring()

                if (airing != null && airing.endsBy(timelineEnd)) {
                    Log.i(TAG, "End after show")

                    item = AiringManager.getAiringAtMillis(MediaSourceKeys.stationIdOf(currentMedia), timelineEnd)

                    if (item == null) {
                        Log.i(TAG, "Next not cached")
                        // Inside this lambda this still refers to the object, so the request
                        // carries the same tag that resetState cancels.
                        val route = ApiProvider.lineupApi().airingList(timelineEnd, 60, MediaSourceKeys.stationIdOf(currentMedia).toString(), this)
                        route.enqueue(NextAiringCallback())
                    }
                }

                if (item != null) {
                    showAiringDialog(item.toAiring())
                }
            }
        }

        if (!alerted) {
            Log.e(TAG, "Failed to get PiP status")
        }
    }

    /**
     * Rebuilds the playlist and timeline from the receiver's data with the index it reports;
     * unlike setPlaylistTo, nothing is fetched.
     */
    fun restoreFromCastData(customData: CastCustomData?) {
        if (customData?.station != null) {
            Log.i(TAG, "Restoring cast schedules")
            resetState()
            playlist.addAll(customData.schedulesToPlayables())
            playlistIndex = customData.rootScheduleIndex
            updateTimeline()
        } else {
            Log.w(TAG, "No custom data")
        }
    }

    /**
     * Sends the rebuilt custom data to the receiver over the app's message namespace; without a
     * current cast session nothing is sent.
     */
    private fun patchCastData() {
        try {
            val rqData = JSONObject()
            rqData.put("what", "PATCH_CUSTOM_DATA")
            rqData.put("data", buildCastCustomData())
            val castSession = CastContext.getSharedInstance(BtvApplication.instance).sessionManager.currentCastSession

            castSession?.sendMessage("urn:x-cast:com.fenneren.btv.cast", rqData.toString())
        } catch (e: JSONException) {
            Log.e(TAG, "Error patching media json", e)
        }

    }

    /**
     * startOffset goes out in whole seconds, for example 300,000 ms becomes 300; the station falls
     * back to the recording's station and the user id to "0"; any error gives null.
     */
    fun buildCastCustomData(): JSONObject? {
        try {
            val recording = MediaSourceKeys.recordedScheduleFor(currentMedia)
            val market = AiringManager.getMarket()
            val user = AuthManager.currentUser
            val customData = CastCustomData(MediaSourceKeys.stationOf(currentMedia) ?: recording?.station, playlist, playlistIndex,
                    (startOffset / 1000).toInt(), castClientId, isRecording, recording?.recordingId ?: 0,
                    market?.location, (user?.id ?: 0).toString())
            return JSONObject(JsonUtils.getGson().toJson(customData, CastCustomData::class.java))
        } catch (e: Exception) {
            Log.e(TAG, "Error creating media json", e)
        }

        return null
    }

    /**
     * Cancelling tagged requests first keeps late responses of the old media out of the new
     * playlist; pausedAiring and resumePosition are left to callers.
     */
    private fun resetState() {
        Log.i(TAG, "Reset")
        RestClient.instance.cancelByTag(this)

        fetchingPrevious = false
        fetchingNext = false
        pendingPage = 0

        timelineStart = 0
        timelineEnd = 0
        startOffset = 0
        playlist.clear()
        playlistIndex = -1
        playing = false

        // Pending actions
        val pendingUpdate = updateTask
        if (pendingUpdate != null) {
            handler.removeCallbacks(pendingUpdate)
            updateTask = null
        }
        val pendingRecording = recordingTask
        if (pendingRecording != null) {
            handler.removeCallbacks(pendingRecording)
            recordingTask = null
        }
        val pendingLineup = lineupTask
        if (pendingLineup != null) {
            handler.removeCallbacks(pendingLineup)
            lineupTask = null
        }
    }

    /**
     * Example: a root from 1,000,000 to 2,000,000 with shifts of 300 and 600 seconds gives
     * timelineStart 700,000, timelineEnd 2,600,000 and startOffset 300,000.
     */
    private fun updateTimeline() {
        val current = currentPlaylistItem

        if (current != null) {
            timelineStart = getOffsetStart(current)
            timelineEnd = getAdjustedEnd(current)
            startOffset = current.startTime.time - timelineStart
        }
    }

    /**
     * Needs a non-empty playlist whose first item starts after timelineStart; the cached airing
     * from AiringManager.getCurrentAiring is put in front only if it ends exactly at that start,
     * and playlistIndex moves with it.
     */
    private fun fetchPreviousSolrarel() {
        if (isRecording || fetchingPrevious || playlist.size <= 0) {
            return
        }
        var startTime = playlist[0].startTime.time
        // Earlier solrarel are needed only while the first playlist item starts after the timeline
        // start.
        if (startTime > timelineStart) {
            val stationId = MediaSourceKeys.stationIdOf(currentMedia)

            // Check the cache for previous
            val cachedPrevious = AiringManager.getCurrentAiring(stationId)
            val cachedPreviousMatches = cachedPrevious?.endTime?.time == startTime

            if (cachedPrevious != null && cachedPreviousMatches) {
                Log.i(TAG, "Previous in cache")
                playlist.add(0, cachedPrevious)
                playlistIndex++
                startTime = cachedPrevious.startTime.time
            }
            // If a gap remains, the list is requested from timelineStart and
            // PreviousSolrarelCallback keeps only items ending by the current first start.
            if (startTime > timelineStart) {
                Log.i(TAG, "Fetch previous solrarel")
                fetchingPrevious = true
                val route = ApiProvider.lineupApi().airingList(timelineStart, 60, stationId.toString(), this)
                route.enqueue(PreviousSolrarelCallback(startTime, stationId))
            }
        }
    }

    /**
     * Waits while a page load or next fetch is pending, and stops once the last item reaches
     * timelineEnd.
     */
    private fun fetchNextSolrarel() {
        if (isRecording || pendingPage != 0L || fetchingNext || playlist.size <= 0) {
            return
        }

        var endTime = playlist[playlist.size - 1].endTime.time
        if (endTime >= timelineEnd) {
            return
        }
        val stationId = MediaSourceKeys.stationIdOf(currentMedia)

        val firstCachedNext = AiringManager.getLiveAiring(stationId)
        // Go to the server only for solrarel already in the past that the live cache cannot
        // continue from endTime; future solrarel come from the cache or a page load.
        val fetchFromServer = endTime < System.currentTimeMillis() && (firstCachedNext == null || firstCachedNext.startsAfter(endTime))

        if (fetchFromServer) {
            Log.i(TAG, "Fetch next solrarel")
            fetchingNext = true
            // The limit is a minute count less one, but never below 60. Example: 10,800,000 ms
            // left gives 180 - 1 = 179, while 1,800,000 ms gives 29 and so 60.
            val limit = Math.max((timelineEnd - endTime) / 60000 - 1, 60).toInt()
            val route = ApiProvider.lineupApi().airingList(endTime, limit, stationId.toString(), this)
            route.enqueue(NextSolrarelCallback())
        } else {
            Log.i(TAG, "Get next from cache")
            val cachedNext = AiringManager.getSolrarelBetween(stationId, endTime, timelineEnd - 1)?.filterNotNull()
            // Cached items are added only when the first starts exactly at the playlist end, so no
            // gap or overlap enters the playlist.
            if (cachedNext != null && ComparableUtils.isGreaterThan(cachedNext.size, 0) && cachedNext[0].startTime.time == endTime) {

                Log.i(TAG, "Got next from cache")
                playlist.addAll(cachedNext)
                endTime = playlist[playlist.size - 1].endTime.time
                onSolrarelLoaded(cachedNext)
            }

            // Load next from page cache
            if (endTime < timelineEnd) {
                Log.i(TAG, "Load next from cache")
                pendingPage = AiringManager.fetchSolrarelAt(endTime)
            }
        }
    }

    private fun onSolrarelLoaded(solrarel: List<Airing>) {
        if (castActive) {
            patchCastData()
        }
        // If loaded solrarel include the one now playing, the end timer is dropped and the player
        // stopped to pick up the new data.
        if (playing && solrarel.contains(getAiringAtOffset(getPlayerPositionOrZero(playbackHandler), false))) {
            Log.i(TAG, "Update on load")
            val pendingUpdate = updateTask
            if (pendingUpdate != null) {
                handler.removeCallbacks(pendingUpdate)
                updateTask = null
            }
            playbackHandler?.stop()
        }
    }

    /**
     * Recordings describe themselves, stations use their live airing; the length is the full
     * airing since the build is marked initial.
     */
    private fun buildMetadata(media: PlaybackSource?): MediaMetadataCompat? {
        val recording = MediaSourceKeys.recordedScheduleFor(media)
        return buildMetadataFor(recording ?: AiringManager.getLiveAiring(MediaSourceKeys.stationIdOf(media)), 0L, true)
    }

    /**
     * Without a schedule null is returned and setMetadata receives null. A positive duration is
     * used as is; otherwise a non-initial airing in the pre-start window reports startOffset and
     * every other schedule its end minus start. Example: startOffset 300,000 and an airing
     * starting at timelineStart give length 300,000.
     */
    private fun buildMetadataFor(schedule: Broadcast?, duration: Long, isInitial: Boolean): MediaMetadataCompat? {
        if (schedule == null) {
            return null
        }
        if (schedule.isAiring()) {
            AiringManager.loadDetails(schedule.toAiring())
        }
        var length = duration
        if (length <= 0L) {
            length = if (!isInitial && schedule.isAiring()) {
                val airing = schedule.toAiring()!!
                if (isStartingSoon(airing)) {
                    startOffset
                } else {
                    schedule.endTime.time - schedule.startTime.time
                }
            } else {
                schedule.endTime.time - schedule.startTime.time
            }
        }
        return metadataBuilder.putString("android.media.metadata.DISPLAY_TITLE", schedule.program.title)
                .putText("android.media.metadata.DISPLAY_SUBTITLE", AppUtils.buildProgramLabel(schedule, true))
                .putLong("android.media.metadata.DURATION", length)
                .putString("android.media.metadata.MEDIA_ID", schedule.stationId.toString())
                .putLong("com.fenneren.btv.media.START_TIME", schedule.startTime.time)
                .putString("com.fenneren.btv.media.TRICKPLAY_ENABLED", schedule.trickplayEnabled.toString())
                .putString("com.fenneren.btv.media.TRICKPLAY_MESSAGE", schedule.trickplayMessage)
                .build()
    }

    /**
     * Shifts are in seconds, so a startTimeShift of 300 moves the start 300,000 ms earlier.
     */
    private fun getOffsetStart(schedule: Broadcast): Long {
        return schedule.startTime.time - schedule.startTimeShift * 1000L
    }

    /**
     * An endTimeShift of 600 moves the end 600,000 ms later.
     */
    private fun getAdjustedEnd(schedule: Broadcast): Long {
        return schedule.endTime.time + schedule.endTimeShift * 1000L
    }

    /**
     * Offset of the airing's end from timelineStart; it can exceed the timeline length for an
     * airing that ends after timelineEnd.
     */
    fun getEndOffset(airing: Airing): Long {
        return airing.endTime.time - timelineStart
    }

    /**
     * Airings starting before the timeline are clamped to offset 0.
     */
    fun getStartOffset(airing: Airing): Long {
        return Math.max(airing.startTime.time, timelineStart) - timelineStart
    }

    /**
     * The root item; null while the playlist is empty or the index is out of range.
     */
    val currentPlaylistItem: Broadcast?
        get() = if (playlistIndex < 0 || playlistIndex >= playlist.size) null else playlist[playlistIndex]

    /**
     * Sends the position in whole seconds: the raw position while the player reports no duration
     * (-1) or the position is before the end, else the full recording length. Example: raw
     * 3,600,500 against a player duration of 3,600,000 sends the recording length.
     */
    private fun updateRecordingPosition() {
        if (isRecording) {
            val rawPos = getPlayerPositionOrUnknown(playbackHandler)
            if (rawPos != -1L && rawPos >= 0) {
                val recording = MediaSourceKeys.recordedScheduleFor(currentMedia)
                if (recording != null) {
                    val duration = recording.endTime.time - recording.startTime.time
                    val controllerDuration = playbackHandler?.getDuration() ?: duration
                    val pos = (if (controllerDuration == -1L || rawPos < controllerDuration) rawPos else duration) / 1000
                    val route = ApiProvider.recordingsApi().updateRecording(recording.recordingId, RecordingRequestBody(recording.library, pos.toInt()))
                    route.enqueue(RecordingPositionCallback(recording))
                }
            } else {
                Log.w(TAG, "Can't update recording position")
            }
        }
    }

    /**
     * The delay runs until the airing at the position ends. Example: timelineStart 0, an airing
     * ending at 1,800,000 and position 1,200,000 give a delay of 600,000 ms.
     */
    private fun postDelayedAtOffset(position: Long, runnable: Runnable) {
        val airing = getAiringAtOffset(position, true)
        val delay = airing.endTime.time - timelineStart - position
        handler.postDelayed(runnable, delay)
    }

    /**
     * The first PLAYING report after a reset clears live pause state and resumed. Recordings start
     * the 60,000 ms save loop once and save at once on every PLAYING report; live playback
     * schedules one airing-end task once the position is known.
     */
    fun updatePlaybackState(playbackState: PlaybackStateCompat) {
        val mediaSession = this.mediaSession ?: return
        mediaSession.setPlaybackState(playbackState)
        if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
            if (!playing) {
                playing = true
                if (!isRecording) {
                    pausedAiring = null
                    resumePosition = -1
                }
                resumed = false
            }
            if (isRecording) {
                if (recordingTask == null) {
                    val task = RecordingPositionTask()
                    recordingTask = task
                    handler.postDelayed(task, 60000L)
                }
                updateRecordingPosition()
            } else if (updateTask == null) {
                val position = getPlayerPositionOrUnknown(playbackHandler)
                if (position != -1L) {
                    val task = AiringEndTask()
                    updateTask = task
                    postDelayedAtOffset(position, task)
                }
            }
        } else {
            // Any other state cancels the airing-end task, and a running save loop is cancelled
            // with one last save.
            val pendingUpdate = updateTask
            if (pendingUpdate != null) {
                handler.removeCallbacks(pendingUpdate)
                updateTask = null
            }
            val pendingRecording = recordingTask
            if (pendingRecording != null) {
                handler.removeCallbacks(pendingRecording)
                recordingTask = null
                updateRecordingPosition()
            }
        }
    }

    /**
     * The Bundle gets the metadata class's loader, which it uses when the parcelable is read back.
     */
    fun sendMetadata(metadata: Metadata) {
        if (mediaSession != null) {
            val bundle = Bundle(1)
            bundle.classLoader = metadata.javaClass.classLoader
            bundle.putParcelable("com.fenneren.btv.media.METADATA", metadata)
            mediaSession?.sendSessionEvent("com.fenneren.btv.media.METADATA", bundle)
        }
    }

    /**
     * Bundle.getFloat returns 0 for a missing key, which is why 0 counts as no ratio.
     */
    fun getAspectRatio(playbackState: PlaybackStateCompat?): Float {
        val extras = playbackState?.extras
        if (extras != null) {
            val ratio = extras.getFloat("com.fenneren.btv.media.ASPECT")
            if (ratio != 0f) {
                return ratio
            }
        }
        // 16:9 when the player reports no ratio
        return 1.7777778f
    }

    /**
     * Only a change is applied: it is persisted, then the MUTED extra is changed on a copy read
     * from the controller and set back.
     */
    fun setMuted(muted: Boolean) {
        if (mediaSession != null && muted != this.muted) {
            this.muted = muted
            PreferencesHelper.putBoolean("muted", muted)
            val extras = mediaSession?.controller?.extras
            extras?.putBoolean("com.fenneren.btv.media.MUTED", muted)
            mediaSession?.setExtras(extras)
        }
    }

    /**
     * Only a change is applied, persisted and passed on to the session's captioning flag.
     */
    fun setCaptionsEnabled(enabled: Boolean) {
        if (mediaSession != null && enabled != captionsEnabled) {
            captionsEnabled = enabled
            PreferencesHelper.putBoolean("cc", enabled)
            mediaSession?.setCaptioningEnabled(enabled)
        }
    }

    fun getConnectingMessage(playbackState: PlaybackStateCompat?): String? {
        return playbackState?.extras?.getCharSequence("com.fenneren.btv.media.CONNECTING") as String?
    }

    fun isResumed(): Boolean {
        return resumed
    }

    fun isRemotePlayback(extras: Bundle): Boolean {
        return extras.getBoolean("com.fenneren.btv.media.PLAYBACK_REMOTE")
    }

    fun isCastSupported(): Boolean {
        return castSupported
    }

    fun getCastState(): Int {
        return castState
    }

    fun getCastClientId(): String? {
        return castClientId
    }

    fun getStartOffset(): Long {
        return startOffset
    }

    fun isCurrentMedia(item: PlaybackSource?): Boolean {
        return currentMedia != null && currentMedia == item
    }

    /**
     * With no session or no custom data the string is null, and Gson returns null for it.
     */
    fun getCastCustomData(castSession: CastSession?): CastCustomData? {
        return JsonUtils.getGson().fromJson(castSession?.remoteMediaClient?.mediaInfo?.customData?.toString(), CastCustomData::class.java)
    }

    fun isCaptionsEnabled(): Boolean {
        return captionsEnabled
    }

    /**
     * Example: timelineStart 1,000,000, timelineEnd 5,000,000 and a current time of 3,000,000 give
     * 2,000,000; past the end it stays at 4,000,000.
     */
    fun getLiveEdgeOffset(): Long {
        return Math.min(System.currentTimeMillis(), timelineEnd) - timelineStart
    }

    fun isMuted(): Boolean {
        return muted
    }

    fun isMutedExtra(extras: Bundle): Boolean {
        return extras.getBoolean("com.fenneren.btv.media.MUTED")
    }

    /**
     * True when the airing starts before the root does. Example: startOffset 300,000 and an airing
     * starting 100,000 after timelineStart give true.
     */
    fun isStartingSoon(airing: Airing): Boolean {
        return airing.startTime.time - timelineStart < startOffset
    }

    fun isCurrentStation(stationKey: Int): Boolean {
        return MediaSourceKeys.stationIdOf(currentMedia) == stationKey
    }

    fun getTimelineLength(): Long {
        return timelineEnd - timelineStart
    }

    /**
     * -1 when there is nothing to restore.
     */
    fun getResumePosition(): Long {
        return resumePosition
    }

    fun seekToLive(): Unit? {
        return playbackHandler?.seekToLive()
    }

    fun findAiringAtOffset(position: Long): Airing {
        return getAiringAtOffset(position, true)
    }

    fun findAiringAtTime(time: Long): Airing {
        return getAiringAtTime(time, false)
    }

    fun getMuteAction(): PlaybackStateCompat.CustomAction {
        return muteAction
    }

    fun getUnmuteAction(): PlaybackStateCompat.CustomAction {
        return unmuteAction
    }

    /** The names Java callers and views use for members above. */
    fun getLiveAiring(position: Long): Airing = findAiringAtOffset(position)

    /**
     * Aliases with the names other callers use; each forwards to a member above without adding
     * anything.
     */
    fun getPreStartOffset(): Long = startOffset

    fun onPlaybackStateChanged(playbackState: PlaybackStateCompat) = updatePlaybackState(playbackState)

    fun getAiringWithoutFetch(time: Long): Airing = findAiringAtTime(time)

    /** The cast player's names: the ends of a recording and of an airing, as the local player handles them. */
    fun onRecordingEnded() = checkPipMode()

    fun onAiringEnded() = onExitPictureInPicture()

    fun getCustomDataJson(): JSONObject? = buildCastCustomData()

    /** Updates the playlist item with its playback info, then hands the info to the player. */
    private class AiringPlaybackCallback(private val airing: Airing) : ResponseHandler<AiringPlaybackResponse> {
        // The info is looked up by the airing id as a string; the item is updated only when found
        // in the playlist, and the player receives the info, possibly null, in every case.
        override fun onResponse(response: AiringPlaybackResponse) {
            val info = response.solrarel?.get(airing.id.toString())
            val index = playlist.indexOf(airing)
            if (info != null && index != -1) {
                playlist[index] = airing.setPlaybackInfo(info)
            }
            playbackHandler?.loadPlaybackInfo(info)
        }

        // The player gets null, so it can leave its loading state.
        override fun onFailure(error: CallException) {
            Log.e(TAG, "Error loading playback info", error)
            playbackHandler?.loadPlaybackInfo(null)
        }
    }

    private class RecordingUrlCallback(private val recording: RecordedSchedule) : ResponseHandler<RecordingUrl> {
        /**
         * The URL is passed on as the response gives it.
         */
        override fun onResponse(response: RecordingUrl) {
            playbackHandler?.loadUrl(response.videoUrl)
        }

        override fun onFailure(error: CallException) {
            Log.e(TAG, "Error loading url of recording ${recording.recordingId}", error)
            playbackHandler?.loadUrl(null)
        }
    }

    /** Puts the solrarel that end by the first playlist item in front of it. */
    private class PreviousSolrarelCallback(private val startTime: Long, private val stationId: Int) : ResponseHandler<AiringListResponse> {
        /**
         * Only airings of this station ending by the old first start are put in front, and
         * playlistIndex moves by their count. Example: index 0 with three earlier items becomes 3.
         */
        override fun onResponse(response: AiringListResponse) {
            fetchingPrevious = false
            val previous = response.solrarel.filter { it.stationId == stationId && it.endTime.time <= startTime }
            playlist.addAll(0, previous)
            playlistIndex += previous.size
            onSolrarelLoaded(previous)
        }

        override fun onFailure(error: CallException) {
            Log.e(TAG, "Error fetching previous solrarel", error)
            fetchingPrevious = false
        }
    }

    /** Appends the solrarel that start from the end of the playlist, and fetches on while short. */
    private class NextSolrarelCallback : ResponseHandler<AiringListResponse> {
        /**
         * The end is read again because the playlist may have grown since the request; an emptied
         * playlist means the media changed, so the response is dropped.
         */
        override fun onResponse(response: AiringListResponse) {
            fetchingNext = false
            if (playlist.isEmpty()) {
                return
            }
            val endTime = playlist[playlist.size - 1].endTime.time
            val stationId = MediaSourceKeys.stationIdOf(currentMedia)
            val next = response.solrarel.filter { it.stationId == stationId && it.startTime.time >= endTime }
            playlist.addAll(next)
            onSolrarelLoaded(next)
            // Another fetch follows each non-empty batch; fetchNextSolrarel itself stops once the
            // playlist reaches timelineEnd.
            if (next.isNotEmpty()) {
                fetchNextSolrarel()
            }
        }

        override fun onFailure(error: CallException) {
            Log.e(TAG, "Error fetching next solrarel", error)
            fetchingNext = false
        }
    }

    /** Offers the first airing after the timeline end. */
    private class NextAiringCallback : ResponseHandler<AiringListResponse> {
        /**
         * An empty list passes null, which takes the unavailable path in showAiringDialog.
         */
        override fun onResponse(response: AiringListResponse) {
            showAiringDialog(response.solrarel.firstOrNull())
        }

        override fun onFailure(error: CallException) {
            Log.e(TAG, "Error fetching next airing", error)
        }
    }

    private class RecordingPositionCallback(private val recording: RecordedSchedule) : ResponseHandler<Recording> {
        override fun onResponse(response: Recording) {
            // The updated copy goes out as an event, so onRecordingUpdated stores it as
            // currentMedia or lastMedia.
            EventBusConfig.config.post(RecordingUpdatedEvent(recording.setRecording(response)))
        }

        override fun onFailure(error: CallException) {
            Log.e(TAG, "Error saving recording position", error)
        }
    }

    /** Saves the recording position every 60 s while playing. */
    private class RecordingPositionTask : Runnable {
        /**
         * It reposts itself; updatePlaybackState and resetState stop the loop by removing the task
         * kept in recordingTask.
         */
        override fun run() {
            updateRecordingPosition()
            handler.postDelayed(this, 60000L)
        }
    }

    /** Runs when the airing at the play position ends: the player pushes its progress and state again. */
    private class AiringEndTask : Runnable {
        /**
         * updateTask is cleared before the stop, so the next PLAYING report can schedule a new end
         * task.
         */
        override fun run() {
            Log.i(TAG, "Airing ended")
            updateTask = null
            playbackHandler?.stop()
        }
    }

    /** Asks before leaving a recording that is close to its end; otherwise the recording resumes. */
    private class ConfirmWatchCallback(private val item: PlaybackSource) : (Any?) -> Unit {
        /**
         * Continue switches to the chosen item; cancel restarts the recording that watchMedia
         * stopped before asking.
         */
        override fun invoke(activity: Any?) {
            dialog = AlertDialog.Builder(activity as Activity)
                    .setMessage(R.string.confirm_leave_recording)
                    .setPositiveButton(R.string.continue_label) { _, _ -> changeMedia(item) }
                    .setNegativeButton(R.string.cancel) { _, _ -> transportControls?.play() }
                    .setOnDismissListener { if (it === dialog) dialog = null }
                    .show()
        }
    }

    /** At the end of the timeline: continue with the next airing, or go live when it is not available. */
    private class DialogCallback(private val showedBlackout: Boolean, private val nextAiring: Airing?) : (Any?) -> Unit {
        /**
         * The dialog is kept in the dialog field so showAiringDialog won't stack another, and its
         * dismiss listener clears the field only if it still holds this dialog.
         */
        override fun invoke(activity: Any?) {
            val builder = AlertDialog.Builder(activity as Activity)
            if (showedBlackout) {
                builder.setMessage(R.string.next_unavailable)
                        .setPositiveButton(R.string.watch_live) { _, _ -> resetToLive() }
                        .setNegativeButton(R.string.cancel, null)
            } else {
                builder.setMessage(BtvApplication.appResources.getString(R.string.up_next, nextAiring?.program?.title))
                        .setPositiveButton(R.string.continue_label) { _, _ -> playNextAiring(nextAiring) }
                        .setNegativeButton(R.string.watch_live) { _, _ -> resetToLive() }
            }
            dialog = builder.setOnDismissListener { if (it === dialog) dialog = null }.show()
        }
    }

    /** A recording that ended outside picture-in-picture gives way to the last media or the first station. */
    private object PipStatusCheck : (Any?) -> Unit {
        /**
         * Runs only with a session, a media to go to and the activity not in picture-in-picture;
         * changeMedia is called directly, without the near-end check in watchMedia.
         */
        override fun invoke(activity: Any?) {
            val media = lastMedia ?: AiringManager.firstStation
            if (mediaSession != null && media != null && !(activity as Activity).isInPictureInPictureMode) {
                changeMedia(media)
            }
        }
    }
}
