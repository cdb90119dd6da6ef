/*
 * Drives playback on a Cast receiver as a media-session callback, turning session commands such as
 * play, seek, stop and caption toggles into RemoteMediaClient calls. A start goes from
 * startPlayback to prepareAiring or a recording URL request, then to loadMedia. Until the missing
 * URL, playback info or airing arrives through loadUrl, loadPlaybackInfo or a live-solrarel event,
 * it waits in a session state. CastStatusCallback and CastProgressListener copy the receiver's
 * player state and idle reason into playerState and idleReason, and refreshState maps them onto
 * the session state. Most commands do nothing once release has cleared remoteMediaClient, and all
 * media details come from the shared MediaPlaybackController and AiringManager instances.
 */
package app.solrarel;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.auth.AuthManager;

import com.fenneren.btv.api.model.Airing;
import com.fenneren.btv.api.model.Market;
import com.fenneren.btv.api.model.PlaybackInfo;
import com.fenneren.btv.api.model.RecordedSchedule;
import com.fenneren.btv.api.model.Station;
import com.fenneren.btv.api.model.User;
import com.fenneren.btv.application.BtvApplication;
import com.fenneren.btv.media.CastCustomData;
import com.fenneren.btv.util.ComparableUtils;
import com.fenneren.btv.util.EventBusConfig;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.location.LocationStatusEvent;
import app.location.LocationTracker;

import org.json.JSONException;
import org.json.JSONObject;

import com.fenneren.btv.R;

import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.images.WebImage;
import org.greenrobot.eventbus.Subscribe;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * Serves one CastSession for its whole life; the constructor registers it on the event bus, so
 * release must be called to unsubscribe it and detach the receiver listeners.
 */
public final class CastPlayer extends PlayerMediaSessionCallback {

    public final static Companion Companion = new Companion();

    private final CastSession castSession;
    /**
     * Decides what onMetadataUpdated does when the receiver is not already playing this client's
     * media: 0 starts playback, 1 ends the session, and any other value does neither.
     */
    private final int mode;
    private final CastStatusCallback statusCallback;
    private final CastProgressListener progressCallback;

    /**
     * Set by startPlayback and restoreFromCastData. Before it is set only onMetadataUpdated acts;
     * afterwards only onStatusUpdated and the progress listener do.
     */
    private boolean initialized;
    /**
     * Last idle reason read from the receiver, as a MediaStatus idle-reason constant where 1 means
     * the item finished.
     */
    private int idleReason;
    /**
     * Last receiver player state as a MediaStatus constant (0 unknown, 1 idle, 2 playing, 3
     * paused, 4 buffering, 5 loading), kept apart from the session state handled by setState and
     * getState.
     */
    private int playerState;

    /**
     * Cleared by release; commands check it so they do nothing after release.
     */
    private RemoteMediaClient remoteMediaClient;

    public CastPlayer(CastSession castSession, int mode) {
        this.castSession = castSession;
        this.mode = mode;
        this.statusCallback = new CastStatusCallback();
        this.progressCallback = new CastProgressListener();
        // Lets the @Subscribe methods receive live-solrarel and location events until release
        // unregisters this player.
        EventBusConfig.instance.getConfig().register(this);
        RemoteMediaClient cli = castSession.getRemoteMediaClient();
        this.remoteMediaClient = cli;
        // The session may have no client yet; then no listener is attached and remoteMediaClient
        // stays null for this player's life.
        if (cli != null) {
            cli.registerCallback(this.statusCallback);
        }
        if (cli != null) {
            // Progress updates arrive every 60000 ms.
            cli.addProgressListener(this.progressCallback, 60000L);
        }
    }

    /**
     * Builds the POST_SENDER_INFO message that loadMedia sends as load-option custom data,
     * describing this device, user and lineup. On a JSON error it logs the error and returns
     * whatever was built so far, possibly an empty object.
     */
    private final JSONObject createSenderInfoJson() {
        JSONObject senderInfo = new JSONObject();
        try {
            JSONObject info = new JSONObject();
            info.put("Operation System", "Android");
            info.put("OS Version", Build.VERSION.RELEASE);
            info.put("App Version", "2.44.91.238");
            info.put("Device", Build.MODEL);
            Integer valueOf;
            User currentUser = AuthManager.instance.getCurrentUser();
            if (currentUser != null) {
                valueOf = Integer.valueOf(currentUser.getId());
            } else {
                valueOf = null;
            }

            // A missing user is sent as UserId "0".
            String userId = String.valueOf(valueOf != null ? valueOf : 0);
            info.put("UserId", userId);
            String marketName;
            Market market = AiringManager.instance.getMarket();
            if (market != null) {
                marketName = market.getName();
            } else {
                marketName = null;
            }
            // A null market name is passed to put, which in org.json removes the Lineup key
            // instead of storing null.
            info.put("Lineup", marketName);
            senderInfo.put("what", "POST_SENDER_INFO");
            senderInfo.put("data", info);
        } catch (JSONException jsonException) {
            Log.e(CastUtils.getTag(), "Error creating debug json", jsonException);
        }
        return senderInfo;
    }

    /**
     * Seeks the receiver to a millisecond position and resumes playing there; every skip, rewind,
     * fast-forward and seek command ends up here.
     */
    private final void seekToPosition(long position) {
        Log.i(CastUtils.getTag(), "Seek to: " + position);
        MediaSeekOptions seekOpts = new MediaSeekOptions.Builder()
                .setPosition(position)
                    .setResumeState(
                        MediaSeekOptions.RESUME_STATE_PLAY
                        )
                .build();
        RemoteMediaClient seekMedia = this.remoteMediaClient;
        if (seekMedia != null) {
            seekMedia.seek(seekOpts);
        }
        // stop() here does not stop the receiver: it only pushes the remote position into the
        // controller and refreshes the session state.
        stop();
    }

    /**
     * Recordings default to the current value of getDuration(); live solrarel default to the
     * live-edge offset. This value also caps forward seeks.
     */
    private final long getDefaultPosition() {
        boolean isRec = MediaPlaybackController.instance.isRecording();
        return isRec ? getDuration() : MediaPlaybackController.instance.getLiveEdgeOffset();
    }

    /**
     * Records the new state and always resets the local player state to 1 before refreshing. A
     * remote stop is only sent for state 1 when the receiver was in neither state 0 nor state 1.
     * State 6 also ends the cast session with endCurrentSession(true).
     */
    private final void changeState(int newState) {
        setState(newState);
        if (newState == 1) {
            if (this.playerState != 1 && this.playerState != 0) {
                RemoteMediaClient stop = this.remoteMediaClient;
                if (stop != null) {
                    stop.stop();
                }
            }
        }
        this.playerState = 1;
        refreshState();

        int state = getState();
        if (state == 6) {
            // Passing true also stops the media on the receiver as the session ends.
            CastContext.getSharedInstance(BtvApplication.Companion.getAppContext())
                            .getSessionManager()
                .endCurrentSession(
                        true);
        }
    }

    /**
     * Marks the player initialized and picks a path. Recordings request their URL and wait in
     * state 11 for loadUrl, unrestricted lineups go straight to prepareAiring, and restricted ones
     * depend on the LocationTracker status.
     */
    private final void startPlayback() {
        Log.i(CastUtils.getTag(), "Prepare");
        this.initialized = true;
        MediaPlaybackController playable = MediaPlaybackController.instance;
        if (playable.isRecording()) {
            Log.i(CastUtils.getTag(), "Getting recording url");
            playable.loadRecordingUrl();
            changeState(11);
            return;

        }
        if (AiringManager.instance.getLineupFor(MediaSourceKeys.stationOf(playable.getCurrentMedia())).isUnrestricted()) {
            prepareAiring();
            return;
        }
        // Status -1, 0 and 1 fall through to state 6. Status 2 prepares the airing, and any other
        // status returns without changing state; status 3, for example, leaves the player as it
        // was.
        int locStatus = LocationTracker.INSTANCE.getStatus();
        if (locStatus != -1 && locStatus != 0 && locStatus != 1) {
            if (locStatus == 2) {
                prepareAiring();
            }
            return;

        }
        Log.w(CastUtils.getTag(), "Location prohibited");
        changeState(6);
    }

    /**
     * Each missing piece is requested, with a waiting state set: no airing gives state 8, no URL
     * gives state 9. The player resumes when the live-solrarel event or loadPlaybackInfo arrives.
     */
    private final void prepareAiring() {
        Log.i(CastUtils.getTag(), "Prepare airing");
        Broadcast currentAiring = MediaPlaybackController.instance.getCurrentPlaylistItem();

        if (currentAiring == null) {
            Log.w(CastUtils.getTag(), "No airing on prepare");
            AiringManager.instance.loadWindow();
            changeState(8);
            return;
        }
        if (TextUtils.isEmpty(currentAiring.getVideoUrl())) {
            Log.w(CastUtils.getTag(), "No url on prepare");
            // The broadcast is turned into an Airing for the playback-info request, and
            // loadPlaybackInfo later acts only while the state is still 9.
            MediaPlaybackController.instance.loadAiringPlayback(ListingItemUtilsKt.asAiring(currentAiring));
            changeState(9);
            return;
        }
        loadMedia(currentAiring);
    }

    /**
     * Builds the Cast MediaInfo and load options for one broadcast or recording and sends them to
     * the receiver. The item must carry a video URL, or requireNonNull throws. Session state 0 is
     * set before loading, and the result goes to a LoadResultCallback that acts only if this item
     * is still current.
     */
    private final void loadMedia(Broadcast sessionCallbackBase) {
        MediaMetadata mdata;
        PendingResult<RemoteMediaClient.MediaChannelResult> loadRemoteMedia;
        long position;
        Log.i(CastUtils.getTag(), "Prepare player");
        setState(0);
        MediaPlaybackController controller = MediaPlaybackController.instance;
        Station station = MediaSourceKeys.stationOf(controller.getCurrentMedia());
        mdata = new MediaMetadata(
                MediaMetadata.MEDIA_TYPE_TV_SHOW
                        );
        mdata.putString(MediaMetadata.KEY_TITLE, sessionCallbackBase.getProgram().getTitle());
        String castImage;
        Uri imageUri;
        // The station logo comes first, and the market logo is used when there is no station or no
        // station logo. The market splash is then added as a second image when present, giving at
        // most two images.
        if (station == null || (castImage = station.getLogoImage()) == null) {
            Market m = AiringManager.instance.getMarket();
            if (m != null) {
                castImage = m.getLogoImage();
            } else {
                castImage = null;
            }
        }
        if (castImage != null) {
            imageUri = Uri.parse(castImage);
            mdata.addImage(
                new WebImage(imageUri));
        }
        Market market = AiringManager.instance.getMarket();
        if (market != null) {
            castImage = market.getSplashUrl();
        } else {
            castImage = null;
        }
        if (castImage != null) {
            imageUri = Uri.parse(castImage);
            mdata.addImage(
                new WebImage(imageUri));
        }
        // Track id 1 is the only text track; the load options below and onSetCaptioningEnabled
        // switch the same id, so the three must stay in step.
        MediaTrack track = new MediaTrack.Builder(1L, MediaTrack.TYPE_TEXT)
        .setContentType("text/cea-608")
                .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                    .setLanguage(Locale.US)
                        .setContentId(
                    "eia608/1")
        .setName("Closed Captions").build();
        List tracks = new ArrayList(1);
        tracks.add(track);
        String url = sessionCallbackBase.getVideoUrl();
        Objects.requireNonNull(url);
        String videoUrl = decorateUrl(url);
        JSONObject customData = controller.getCustomDataJson();
        MediaInfo mediaInfo = new MediaInfo.Builder(videoUrl)
        .setContentType("application/x-mpegurl")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(
                        mdata)
        .setCustomData(customData == null ? new JSONObject() : customData).setMediaTracks(tracks).build();
        if (controller.isRecording()) {
            RecordedSchedule schedule = MediaSourceKeys.recordedScheduleFor(controller.getCurrentMedia());
            Objects.requireNonNull(schedule);
            // Progress is scaled by 1000 to compare with the millisecond schedule length. Progress
            // 1800 gives 1,800,000, which in a 3,600,000 ms schedule starts there; progress 3600
            // equals the length and restarts at 0.
            position = schedule.getRecording().getPlaybackProgress() * 1000L;
            long time = schedule.getEndTime().getTime() - schedule.getStartTime().getTime();
            // A finished recording starts over from the beginning
            if (position >= time) {
                position = 0L;
            }
        } else if (controller.getResumePosition() != -1L) {
            position = controller.getResumePosition();
        } else {
            position = getDefaultPosition();
        }
        Log.i(CastUtils.getTag(), "Init cast to " + position);
        MediaLoadOptions mediaOpts = new MediaLoadOptions.Builder()
        .setAutoplay(
                true)
                .setPlayPosition(
                        position)
        .setActiveTrackIds(controller.isCaptionsEnabled() ? new long[]{
                1L} : new long[0])
                        .setCustomData(createSenderInfoJson())
        .build();
        RemoteMediaClient loadMedia = this.remoteMediaClient;
        if (loadMedia != null) {
            loadRemoteMedia = loadMedia.load(mediaInfo, mediaOpts);
        } else {
            loadRemoteMedia = null;
        }
        // The result is null only when there is no client, and then no callback is attached.
        if (loadRemoteMedia != null) {
            loadRemoteMedia.setResultCallback(new LoadResultCallback(station, this, sessionCallbackBase));
        }
    }

    /**
     * Maps the receiver player state onto the session state. Idle goes through refreshIdleState
     * and unknown shows none. Playing marks the player as playing, and paused, buffering and
     * loading show connecting while isPlaying() is false. Once it is true they report the remote
     * position against the default position. Other values change nothing.
     */
    private final void refreshState() {
        switch (this.playerState) {
            case 0:
                setNoneState();
                break;
            case 1:
                refreshIdleState();
                break;
            case 2:
                if (!isPlaying()) {
                    setPlaying(true);
                }
                setPlayingState(CastUtils.getRemotePosition(this.remoteMediaClient), getDefaultPosition());
                break;
            case 3:
                if (!isPlaying()) {
                    setConnectingState();
                } else {
                    setPausedState(CastUtils.getRemotePosition(this.remoteMediaClient), getDefaultPosition());
                }
                break;
            case 4:
            case 5:
                if (!isPlaying()) {
                    setConnectingState();
                } else {
                    setBufferingState(CastUtils.getRemotePosition(this.remoteMediaClient), getDefaultPosition());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses what an idle receiver shows from the session state: 0 shows none, 1 stopped, and 8,
     * 10 and 11 connecting, while any other state shows an error. A finished item in state 1
     * returns before setPlaying(false), so isPlaying stays true and getCurrentPosition keeps
     * answering with the final duration.
     */
    private final void refreshIdleState() {
        int currState = getState();
        if (currState == 0) {
            setNoneState();
        } else if (currState == 1) {
            setStoppedState();
            if (this.idleReason == 1) {
                return;
            }
        } else if (currState != 8 && currState != 10 && currState != 11) {
            Resources resources = BtvApplication.Companion.getAppResources();
            String errMsg = resources.getString(R.string.alert_video_load_failed);
            int errorType = 2;
            int state = getState();
            // States 2, 3 and 5 give error type 1, with a recording message for recordings. State
            // 6 gives type 7 with the market name and location, and state 7 keeps type 2 but shows
            // the item's blackout message when it has one. Any other state, for example 4, shows
            // the generic message with type 0.
            if (state == 2 || state == 3 || state == 5) {
                if (MediaPlaybackController.instance.isRecording()) {
                    errMsg = resources.getString(R.string.alert_recording_load_failed);
                }
                errorType = 1;
            } else if (state == 6) {
                Market m = AiringManager.instance.getMarket();
                errMsg = resources.getString(R.string.alert_location_not_allowed,
                        m != null ? m.getName() : null,
                        m != null ? m.getLocation() : null);
                errorType = 7;
            } else if (state == 7) {
                MediaPlaybackController controller = MediaPlaybackController.instance;
                Broadcast current = controller.getCurrentPlaylistItem();
                if ((current != null ? current.getBlackoutMessage() : null) != null) {
                    Broadcast blackedOut = controller.getCurrentPlaylistItem();
                    Objects.requireNonNull(blackedOut);
                    errMsg = blackedOut.getBlackoutMessage();
                }
                // State 7 also resets the controller progress to 0 of 0.
                controller.updateProgress(0L, 0L);
            } else {
                errorType = 0;
            }
            setErrorState(errMsg, errorType);
        } else {
            setConnectingState();
        }
        setPlaying(false);
    }

    @Override
    public void onSkipToPrevious() {
        Log.i(CastUtils.getTag(), "Previous");
        RemoteMediaClient seekTo = this.remoteMediaClient;
        if (seekTo != null) {
            seekToPosition(MediaPlaybackController.instance.getOffsetForTime(CastUtils.getRemotePosition(seekTo)));
        }
    }

    @Override
    public void onStop() {
        Log.i(CastUtils.getTag(), "Stop");
        if (this.remoteMediaClient != null) {
            changeState(1);
        }
    }

    @Override
    public long getDuration() {
        RemoteMediaClient remoteClient = this.remoteMediaClient;

        long result = -1L;
        if (remoteClient != null && isPlaying()) {
            RemoteMediaClient client = this.remoteMediaClient;
            long duration = client != null ? client.getStreamDuration() : -1L;
            if (duration == -1L) {
                result = isPlaying() ? MediaPlaybackController.instance.getTimelineLength() : 0L;
            } else {
                result = duration;
            }
        } else {
            Log.w(CastUtils.getTag(), "Can't get duration");
        }

        return result;
    }

    @Override
    public long getCurrentPosition() {

        long result;
        RemoteMediaClient client = this.remoteMediaClient;

        // Once a finished item is idle, getDuration() is returned instead of the remote
        // position.
        if (client != null && isPlaying()) {
            if (this.playerState == 1 && this.idleReason == 1) {
                result = getDuration();
            } else {
                result = CastUtils.getRemotePosition(this.remoteMediaClient);
            }
        } else {
            Log.w(CastUtils.getTag(), "Can't get position");
            result = -1L;
        }

        return result;
    }

    @Override
    public void loadPlaybackInfo(PlaybackInfo playbackInfo) {
        if (getState() == 9) {
            Log.i(CastUtils.getTag(), "Playback info updated");
            if (playbackInfo != null) {
                Airing airing = ListingItemUtilsKt.toAiring(MediaPlaybackController.instance.getCurrentPlaylistItem());
                Airing update;
                if (airing != null) {
                    update = airing.setPlaybackInfo(playbackInfo);
                } else {
                    update = null;
                }
                if (update != null) {
                    loadMedia(update);
                }
            } else {
                changeState(5);
            }
        }
    }

    @Override
    public void loadUrl(String url) {
        int state = getState();
        if (state == 11) {
            Log.i(CastUtils.getTag(), "Recording Url updated");
            if (url != null) {
                PlaybackSource current = MediaPlaybackController.instance.getCurrentMedia();
                RecordedSchedule schedule = MediaSourceKeys.recordedScheduleFor(current);
                RecordedSchedule update;
                if (schedule != null) {
                    update = schedule.setRecordingUrl(url);
                } else {
                    update = null;
                }

                if (update != null) {
                    loadMedia(update);
                }
            } else {
                changeState(5);
            }
        }
    }

    @Override
    public void release() {
        Log.i(CastUtils.getTag(), "Release");
        EventBusConfig.instance.getConfig().unregister(this);
        RemoteMediaClient rm = this.remoteMediaClient;
        if (rm != null) {
            rm.removeProgressListener(this.progressCallback);
        }

        rm = this.remoteMediaClient;
        if (rm != null) {
            rm.unregisterCallback(this.statusCallback);
        }
        this.remoteMediaClient = null;
        this.playerState = 0;
        this.idleReason = 0;
    }

    @Override
    public void pause() {
        Log.i(CastUtils.getTag(), "Reset");
        RemoteMediaClient client = this.remoteMediaClient;
        if (client != null) {
            changeState(0);
        }
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        Log.i(CastUtils.getTag(), "CustomAction");
        RemoteMediaClient client = this.remoteMediaClient;
        if (client != null) {
            boolean muted = Objects.equals(action, "com.fenneren.btv.media.MUTE");
            RemoteMediaClient cusAction = this.remoteMediaClient;
            if (cusAction != null) {
                cusAction.setStreamMute(muted);
            }
            MediaPlaybackController.instance.setMuted(muted);
            refreshPlaybackState();
        }
    }

    @Override
    public void onFastForward() {
        Log.i(CastUtils.getTag(), "Forward");
        RemoteMediaClient fwd = this.remoteMediaClient;
        if (fwd != null) {
            seekToPosition(Math.min(CastUtils.getRemotePosition(fwd) + 20000L, getDefaultPosition()));
        }
    }

    @Override
    public void stop() {
        RemoteMediaClient client = this.remoteMediaClient;
        if (client != null) {
            MediaPlaybackController.instance.updateProgress(
                    CastUtils.getRemotePosition(client),
                    MediaPlaybackController.instance.isRecording() ? Math.max(getDuration(), 0L) : 0L);
            refreshState();
        }
    }

    @Override
    public void onPause() {
        Log.i(CastUtils.getTag(), "Pause");
        RemoteMediaClient client = this.remoteMediaClient;
        if (client != null) {
            client.pause();
        }
    }

    @Override
    public void onPlay() {
        Log.i(CastUtils.getTag(), "Play");
        RemoteMediaClient client = this.remoteMediaClient;
        if (client != null) {
            int state = this.playerState;
            if (state == 0 || state == 1) {
                startPlayback();
            } else {
                client.play();
            }
        }
    }

    @Override
    public void onPrepare() {
        RemoteMediaClient client = this.remoteMediaClient;
        if (client != null) {
            startPlayback();
        }
    }

    @Subscribe
    public final void onLiveSolrarelChanged(AiringManager.LiveUpdatedEvent event) {
        if (this.remoteMediaClient != null) {
            MediaPlaybackController controller = MediaPlaybackController.instance;
            // Recordings, and a receiver that is not idle, ignore the event.
            if (!controller.isRecording()) {
                int i = this.playerState;
                if (i == 1) {
                    int state = getState();
                    // A live-solrarel update retries a start that was waiting on state 8, 3 or 7.
                    // If there is still no airing while in state 8, it goes to state 3.
                    if (state == 8 || state == 3 || state == 7) {
                        if (controller.getCurrentPlaylistItem() != null) {
                            Log.i(CastUtils.getTag(), "Updated root");
                            startPlayback();
                        } else if (getState() == 8) {
                            Log.w(CastUtils.getTag(), "Load root failed");
                            changeState(3);
                        }
                    }
                }
            }
        }
    }

    @Subscribe
    public final void onLocationStatus(LocationStatusEvent se) {
        if (this.remoteMediaClient != null) {
            MediaPlaybackController controller = MediaPlaybackController.instance;
            if (!controller.isRecording() && !AiringManager.instance.getLineupFor(MediaSourceKeys.stationOf(controller.getCurrentMedia())).isUnrestricted()) {
                Log.i(CastUtils.getTag(), "Location changed " + se.getStatus());
                if (se.getStatus() == 1) {
                    changeState(6);
                }
            }
        }
    }

    @Override
    public void onRewind() {
        Log.i(CastUtils.getTag(), "Rewind");
        RemoteMediaClient rwd = this.remoteMediaClient;
        if (rwd != null) {
            seekToPosition(Math.max(CastUtils.getRemotePosition(rwd) - 20000L, 0L));
        }
    }

    @Override
    public void onSeekTo(long seek2Pos) {
        Log.i(CastUtils.getTag(), "SeekTo");
        if (this.remoteMediaClient != null) {
            MediaPlaybackController controller = MediaPlaybackController.instance;
            if (controller.isRecording()) {
                seekToPosition(seek2Pos);
                return;
            }
            Airing airing = controller.getLiveAiring(CastUtils.getRemotePosition(this.remoteMediaClient));
            boolean starting = controller.isStartingSoon(airing);
            long startOffset = starting ? 0L : controller.getStartOffset(airing);
            seekToPosition(Math.min(seek2Pos + startOffset, Math.min(starting ? controller.getPreStartOffset() : controller.getEndOffset(airing), getDefaultPosition())));
        }
    }

    @Override
    public void onSetCaptioningEnabled(boolean captEnabled) {

        Log.i(CastUtils.getTag(), "SetCaptioningEnabled " + captEnabled);
        if (this.remoteMediaClient != null) {
            RemoteMediaClient rm = this.remoteMediaClient;
            if (rm != null) {
                rm.setActiveMediaTracks(
                        captEnabled ? new long[]{
                                1L
                        } : new long[0]);
            }
            MediaPlaybackController.instance.setCaptionsEnabled(captEnabled);
        }
    }

    /**
     * Adopts media the receiver already plays for this client instead of loading it again. Setting
     * initialized keeps later metadata updates from starting playback. The direct onStatusUpdated
     * call fills playerState and idleReason at once rather than waiting for the next receiver
     * update.
     */
    public final void restoreFromCastData(CastCustomData castCustomData) {

        this.initialized = true;
        setPlaying(true);
        MediaPlaybackController controller = MediaPlaybackController.instance;
        controller.restoreFromCastData(castCustomData);
        controller.updateProgress(CastUtils.getRemotePosition(this.remoteMediaClient),
                controller.isRecording() ? Math.max(getDuration(), 0L) : 0L);
        this.statusCallback.onStatusUpdated();
    }

    @Override
    public void onSkipToNext() {
        Log.i(CastUtils.getTag(), "Next");
        RemoteMediaClient nxt = this.remoteMediaClient;
        if (nxt != null) {
            seekToPosition(MediaPlaybackController.instance.getPlaybackPosition(CastUtils.getRemotePosition(nxt), getDefaultPosition()));
        }
    }

    // Accessors used by LoadResultCallback
    public static final RemoteMediaClient getRemoteMediaClient(CastPlayer castPlayer) {
        return castPlayer.remoteMediaClient;
    }

    public static final void changeStateFor(CastPlayer castPlayer, int state) {
        castPlayer.changeState(state);
    }

    // Rendering happens on the receiver, so there is nothing to attach locally
    @Override
    public void releaseVideoViews() {}

    @Override
    public void attachView(View videoSurface) {
    }

    @Override
    public void setSubtitleView(SubtitleView subtitleView) {
    }

    @Override
    public void setVideoSurface(View videoSurface) {
    }

    /**
     * Receives receiver events for this player and reads and writes the outer player's
     * initialized, playerState and idleReason.
     */
    private final class CastStatusCallback extends RemoteMediaClient.Callback {

        @Override
        public void onMetadataUpdated() {
            Log.i(CastUtils.getTag(), "Metadata update");
            if (!initialized) {
                MediaPlaybackController controller = MediaPlaybackController.instance;
                CastCustomData customData = controller.getCastCustomData(castSession);
                PlaybackSource currentMedia = controller.getCurrentMedia();
                boolean sameMedia = false;
                if (customData != null && Objects.equals(controller.getCastClientId(), customData.getUserId())
                        && MediaSourceKeys.isRecording(currentMedia) == customData.getRecording()) {
                    Boolean recEqual;
                    RecordedSchedule schedule;
                    if (currentMedia != null && (schedule = MediaSourceKeys.recordedScheduleFor(currentMedia)) != null) {
                        recEqual = Integer.valueOf(schedule.getRecordingId()).equals(customData.getRecordingId());
                    } else {
                        Station station = customData.getStation();
                        recEqual = station != null ? Boolean.valueOf(station.equals(MediaSourceKeys.stationOf(controller.getCurrentMedia()))) : null;
                    }

                    if (Objects.equals(recEqual, Boolean.TRUE)) {
                        sameMedia = true;
                    }
                }
                if (mode == 0) {
                    if (sameMedia) {
                        restoreFromCastData(customData);
                    } else {
                        startPlayback();
                    }
                } else if (mode == 1) {
                    if (sameMedia) {
                        restoreFromCastData(customData);
                    } else {
                        // Passing false ends the session but leaves the receiver playing whatever
                        // it has.
                        CastContext.getSharedInstance(BtvApplication.Companion.getAppContext())
                                .getSessionManager()
                    .endCurrentSession(false);
                    }
                }
            } else {
                Log.i(CastUtils.getTag(), "Already initialized");
            }
        }

        @Override
        public void onStatusUpdated() {
            Log.i(CastUtils.getTag(), "Status update");
            if (initialized) {
                Log.i(CastUtils.getTag(), "Cast status " + Objects.requireNonNull(remoteMediaClient).getPlayerState()
                        + ", " + Objects.requireNonNull(remoteMediaClient).getIdleReason());
                MediaPlaybackController controller = MediaPlaybackController.instance;
                Broadcast currentItem = controller.getCurrentPlaylistItem();
                CastCustomData customData = controller.getCastCustomData(castSession);
                if (customData != null && currentItem != null && Objects.equals(controller.getCastClientId(), customData.getUserId())) {
                    List schedules = customData.getSchedules();
                    if (ComparableUtils.isGreaterThan(schedules != null ? Integer.valueOf(schedules.size()) : null, customData.getRootScheduleIndex())
                            && MediaSourceKeys.isRecording(controller.getCurrentMedia()) == customData.getRecording()
                            && Objects.equals(currentItem, customData.schedulesToPlayables().get(customData.getRootScheduleIndex()))) {
                        // The previous state and reason are kept so a finished item is reported
                        // once; repeated idle-and-finished updates only log.
                        int pState = playerState;
                        int iReason = idleReason;
                        playerState = remoteMediaClient != null ? remoteMediaClient.getPlayerState() : 0;
                        idleReason = remoteMediaClient != null ? remoteMediaClient.getIdleReason() : 0;

                        // For an idle receiver the idle reason picks the session state. Finished
                        // sets 1 and tells the controller the recording or airing ended, while
                        // none, canceled and interrupted set 0. Error sets 7 for a blacked-out
                        // item and 2 otherwise, and other reasons change nothing; non-idle states
                        // only refresh.
                        if (playerState == 1) {
                            int reason = idleReason;
                            if (reason == 1) {
                                if (pState != 1 || iReason != 1) {
                                    setState(1);
                                    refreshState();
                                    if (controller.isRecording()) {
                                        controller.onRecordingEnded();
                                        return;
                                    }
                                    controller.onAiringEnded();
                                    return;
                                }
                                Log.i(CastUtils.getTag(), "Already finished");
                                return;
                            }
                            if (reason == 0 || reason == 2 || reason == 3) {
                                setState(0);
                                refreshState();
                                return;
                            }
                            if (reason == 4) {
                                Broadcast current = controller.getCurrentPlaylistItem();
                                setState(current != null && current.getBlackout() ? 7 : 2);
                                refreshState();
                            }
                            return;
                        }
                        refreshState();
                        return;
                    }
                }
                Log.e(CastUtils.getTag(), "Update not ours");
                RemoteMediaClient loadingClient = remoteMediaClient;
                // When another client's load is buffering, this session is ended with endCurrentSession(false).
                boolean buffering = loadingClient != null && loadingClient.getPlayerState() == 5;
                if (buffering && customData != null && !Objects.equals(controller.getCastClientId(), customData.getUserId())) {
                    Log.i(CastUtils.getTag(), "Another client loading");
                    CastContext.getSharedInstance(BtvApplication.Companion.getAppContext())
                                    .getSessionManager()
                        .endCurrentSession(false);
                }
            } else {
                Log.i(CastUtils.getTag(), "Not initialized");
            }
        }
    }

    /**
     * Refreshes the session state on a progress tick only once the player is initialized, marked
     * playing and past position 0.
     */
    private final class CastProgressListener implements RemoteMediaClient.ProgressListener {

        @Override
        public void onProgressUpdated(long progress, long duration) {
            if (initialized && isPlaying() && CastUtils.getRemotePosition(remoteMediaClient) > 0L) {
                refreshState();
            }
        }
    }

    public final static class Companion {
        private Companion() {}
    }

}
