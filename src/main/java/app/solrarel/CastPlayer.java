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
import com.google.android.gms.cast.framework.media.h_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import location.LocationStatusEvent;
import location.LocationStatusManager;

import org.json.JSONException;
import org.json.JSONObject;

import res.R;

import u5.i_2;

import mileria.b_2;
import mileria.e_2;

public final class CastPlayer extends PlayerMediaSessionCallback {

    public final static Companion Companion = new Companion();

    private final e_2 castSession;
    private final int mode;
    private final CastStatusCallback statusCallback;
    private final CastProgressListener progressCallback;

    private boolean initialized;
    private int idleReason;
    private int playerState;

    private h_2 remoteMediaClient;

    /**
     * Registers with the event bus and attaches the status and progress listeners right away;
     * release() must undo all three, or a released player keeps receiving events. The progress
     * listener asks for updates every 60000 ms.
     */
    public CastPlayer(e_2 castSession, int mode) {
        this.castSession = castSession;
        this.mode = mode;
        this.statusCallback = new CastStatusCallback();
        this.progressCallback = new CastProgressListener();
        EventBusConfig.instance.getConfig().o(this);
        h_2 cli = castSession.q();
        this.remoteMediaClient = cli;
        if (cli != null) {
            cli.A(this.statusCallback);
        }
        if (cli != null) {
            cli.c(this.progressCallback, 60000L);
        }
    }

    /**
     * Builds the sender-info message passed with every load. A JSON failure is only logged, so the
     * caller may get a partly filled or empty object, never null.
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

            // A signed-out user is reported as UserId "0" rather than omitted.
            String sb = String.valueOf(valueOf != null ? valueOf : 0);
            info.put("UserId", sb);
            String sb2;
            Market market = AiringManager.instance.getMarket();
            if (market != null) {
                sb2 = market.getName();
            } else {
                sb2 = null;
            }
            info.put("Lineup", sb2);
            senderInfo.put("what", "POST_SENDER_INFO");
            senderInfo.put("data", info);
        } catch (JSONException jsonException) {
            Log.e(CastUtils.getTag(), "Error creating debug json", jsonException);
        }
        return senderInfo;
    }

    /**
     * Every seek goes through here. After requesting the seek, stop() pushes the current remote
     * position to the controller and refreshes the session state, so the UI reflects the request
     * without waiting for a status callback.
     */
    private final void seekToPosition(long j) {
        Log.i(CastUtils.getTag(), "Seek to: " + j);
        i_2 seekOpts = new i_2.a_2()
                .c(j)
                    .d(
                        1
                        )
                .a();
        h_2 seekMedia = this.remoteMediaClient;
        if (seekMedia != null) {
            seekMedia.G(seekOpts);
        }
        stop();
    }

    /**
     * Recordings default to the current value of getCurrentPosition(); live solrarel default to the
     * live-edge offset. This value also caps forward seeks.
     */
    private final long getDefaultPosition() {
        boolean isRec = MediaPlaybackController.instance.isRecording();
        return isRec ? getCurrentPosition() : MediaPlaybackController.instance.getLiveEdgeOffset();
    }

    /**
     * Records the new state and always resets the local player state to 1 before refreshing. A
     * remote stop is only sent for state 1 when the receiver was in neither state 0 nor state 1.
     * State 6 also ends the cast session with b(true).
     */
    private final void changeState(int i2) {
        setState(i2);
        if (i2 == 1) {
            int i3 = this.playerState;
            if (i3 != 1 && i3 != 0) {
                h_2 stop = this.remoteMediaClient;
                if (stop != null) {
                    stop.K();
                }
            }
        }
        this.playerState = 1;
        refreshState();

        int state = getState();
        if (state == 6) {
            b_2.g(BtvApplication.Companion.getAppContext())
                            .e()
                .b(
                        true);
        }
    }

    /**
     * Marks the player initialized first, so status callbacks after this point are handled.
     * Recordings wait for a URL in state 11. Unrestricted lineups start at once. Otherwise
     * location status 2 starts playback, statuses -1, 0 and 1 fall into state 6, and any other
     * status returns and waits.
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
        if (AiringManager.instance.getLineupFor(SessionManagerProxy.getStation(playable.getCurrentMedia())).isUnrestricted()) {
            prepareAiring();
            return;
        }
        int locStatus = LocationStatusManager.instance.getStatus();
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
        SessionManager currentAiring = MediaPlaybackController.instance.getCurrentAiring();

        if (currentAiring == null) {
            Log.w(CastUtils.getTag(), "No airing on prepare");
            AiringManager.instance.loadWindow();
            changeState(8);
            return;
        }
        if (TextUtils.isEmpty(currentAiring.getVideoUrl())) {
            Log.w(CastUtils.getTag(), "No url on prepare");
            MediaPlaybackController.instance.loadAiringPlayback(ListingItemUtilsKt.asAiring(currentAiring));
            changeState(9);
            return;
        }
        loadMedia(currentAiring);
    }

    /**
     * Builds the media info and load options and sends the load. The result goes to
     * LoadResultCallback, which checks that the airing is still current.
     */
    private final void loadMedia(SessionManager sessionCallbackBase) {
        u5.h_2 mdata;
        b6.f_2 loadRemoteMedia;
        long position;
        Log.i(CastUtils.getTag(), "Prepare player");
        setState(0);
        MediaPlaybackController controller = MediaPlaybackController.instance;
        Station station = SessionManagerProxy.getStation(controller.getCurrentMedia());
        mdata = new u5.h_2(
                2
                        );
        mdata.r("com.google.android.gms.cast.metadata.TITLE", sessionCallbackBase.getProgram().getTitle());
        String castImage;
        Uri imageUri;
        // The station logo is used first, falling back to the market logo. The market splash
        // image, when present, is added as a second image.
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
            mdata.j(
                new d6.a_2(imageUri));
        }
        Market market = AiringManager.instance.getMarket();
        if (market != null) {
            castImage = market.getSplashUrl();
        } else {
            castImage = null;
        }
        if (castImage != null) {
            imageUri = Uri.parse(castImage);
            mdata.j(
                new d6.a_2(imageUri));
        }
        // A single CEA-608 caption track with id 1. Both the load options and setCaptioningEnabled
        // turn captions on by that id.
        MediaTrack track = new MediaTrack.a_2(1L, 1)
        .c("text/cea-608")
                .f(1)
                    .d(Locale.US)
                        .b(
                    "eia608/1")
        .e("Closed Captions").a();
        List tracks = new ArrayList(1);
        tracks.add(track);
        String str1 = sessionCallbackBase.getVideoUrl();
        Objects.requireNonNull(str1);
        String videoUrl = decorateUrl(str1);
        JSONObject customData = controller.getCustomDataJson();
        MediaInfo mediaInfo = new MediaInfo.a_2(videoUrl)
        .b("application/x-mpegurl")
                .f(1).e(
                        mdata)
        .c(customData == null ? new JSONObject() : customData).d(tracks).a();
        if (controller.isRecording()) {
            RecordedSchedule schedule = SessionManagerProxy.getRecordedSchedule(controller.getCurrentMedia());
            Objects.requireNonNull(schedule);
            // Playback progress is stored in seconds and converted to ms. For example, progress 90
            // gives 90000 ms, which is checked against the recording length (end minus start).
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
        u5.g_2 mediaOpts = new u5.g_2.a_2()
        .c(
                true)
                .e(
                        position)
        .b(controller.isCaptionsEnabled() ? new long[]{
                1L} : new long[0])
                        .d(createSenderInfoJson())
        .a();
        h_2 loadMedia = this.remoteMediaClient;
        if (loadMedia != null) {
            loadRemoteMedia = loadMedia.s(mediaInfo, mediaOpts);
        } else {
            loadRemoteMedia = null;
        }
        if (loadRemoteMedia != null) {
            loadRemoteMedia.b(new LoadResultCallback(station, this, sessionCallbackBase));
        }
    }

    /**
     * Maps the receiver's player state onto the media session state. States 3, 4 and 5 show as
     * connecting until playback has actually begun.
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
     * Idle handling depends on why the session stopped. A finished item (idleReason 1) in state 1
     * skips setPlaying(false). Waiting states 8, 10 and 11 show as connecting, and the other
     * states produce an error message and type.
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
            // Load failures use error type 1, location errors type 7, blackouts keep type 2 and
            // may carry a server message, and any other state uses type 0.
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
                SessionCallbackBase arg1 = controller.getCurrentAiring();
                if ((arg1 != null ? arg1.getBlackoutMessage() : null) != null) {
                    SessionCallbackBase blackedOut = controller.getCurrentAiring();
                    Objects.requireNonNull(blackedOut);
                    errMsg = blackedOut.getBlackoutMessage();
                }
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
    public void skipPrevious() {
        Log.i(CastUtils.getTag(), "Previous");
        h_2 seekTo = this.remoteMediaClient;
        if (seekTo != null) {
            seekToPosition(MediaPlaybackController.instance.getOffsetForTime(CastUtils.getRemotePosition(seekTo)));
        }
    }

    @Override
    public void stop2() {
        Log.i(CastUtils.getTag(), "Stop");
        if (this.remoteMediaClient != null) {
            changeState(1);
        }
    }

    /**
     * Returns -1 if there is no client or playback has not begun. When the receiver reports -1, it
     * falls back to the controller's timeline length.
     */
    @Override
    public long getCurrentPosition() {
        h_2 hClient = this.remoteMediaClient;

        long result = -1L;
        if (hClient != null && isPlaying()) {
            h_2 client = this.remoteMediaClient;
            long duration = client != null ? client.k() : -1L;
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
    public long getDuration() {

        long result;
        h_2 aStr = this.remoteMediaClient;

        // Once a finished item is idle, getCurrentPosition() is returned instead of the remote
        // position.
        if (aStr != null && isPlaying()) {
            if (this.playerState == 1 && this.idleReason == 1) {
                result = getCurrentPosition();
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
        // Only applies while waiting in state 9. A null result goes to state 5.
        if (getState() == 9) {
            Log.i(CastUtils.getTag(), "Playback info updated");
            if (playbackInfo != null) {
                Airing airing = ListingItemUtilsKt.asAiring(MediaPlaybackController.instance.getCurrentAiring());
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
        int state1 = getState();
        // Only applies while waiting in state 11 for a recording URL.
        if (state1 == 11) {
            Log.i(CastUtils.getTag(), "Recording Url updated");
            if (url != null) {
                PlaybackSource current = MediaPlaybackController.instance.getCurrentMedia();
                RecordedSchedule as = SessionManagerProxy.getRecordedSchedule(current);
                RecordedSchedule update;
                if (as != null) {
                    update = as.setRecordingUrl(url);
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

    /**
     * After release the client is null, so every control method becomes a no-op.
     */
    @Override
    public void release() {
        Log.i(CastUtils.getTag(), "Release");
        EventBusConfig.instance.getConfig().q(this);
        h_2 rm = this.remoteMediaClient;
        if (rm != null) {
            rm.C(this.progressCallback);
        }

        rm = this.remoteMediaClient;
        if (rm != null) {
            rm.N(this.statusCallback);
        }
        this.remoteMediaClient = null;
        this.playerState = 0;
        this.idleReason = 0;
    }

    @Override
    public void play() {
        Log.i(CastUtils.getTag(), "Reset");
        h_2 aPlay = this.remoteMediaClient;
        if (aPlay != null) {
            changeState(0);
        }
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        Log.i(CastUtils.getTag(), "CustomAction");
        h_2 aCusA = this.remoteMediaClient;
        if (aCusA != null) {
            // Any action other than the mute action unmutes.
            boolean muted = Objects.equals(action, "com.fenneren.btv.media.MUTE");
            h_2 cusAction = this.remoteMediaClient;
            if (cusAction != null) {
                cusAction.I(muted);
            }
            MediaPlaybackController.instance.setMuted(muted);
            refreshPlaybackState();
        }
    }

    @Override
    public void fastForward() {
        Log.i(CastUtils.getTag(), "Forward");
        h_2 fwd = this.remoteMediaClient;
        if (fwd != null) {
            // A 20 s step, capped at the default position. For example, remote 50000 with a live
            // edge of 60000 seeks to 60000.
            seekToPosition(Math.min(CastUtils.getRemotePosition(fwd) + 20000L, getDefaultPosition()));
        }
    }

    @Override
    public void stop() {
        h_2 aStop = this.remoteMediaClient;
        if (aStop != null) {
            MediaPlaybackController.instance.updateProgress(
                    CastUtils.getRemotePosition(aStop),
                    MediaPlaybackController.instance.isRecording() ? Math.max(getCurrentPosition(), 0L) : 0L);
            refreshState();
        }
    }

    @Override
    public void pause2() {
        Log.i(CastUtils.getTag(), "Pause");
        h_2 aPause = this.remoteMediaClient;
        if (aPause != null) {
            aPause.u();
        }
    }

    @Override
    public void play2() {
        Log.i(CastUtils.getTag(), "Play");
        h_2 aPlay = this.remoteMediaClient;
        if (aPlay != null) {
            int aState = this.playerState;
            // From none or idle a full load is needed; otherwise the receiver just resumes.
            if (aState == 0 || aState == 1) {
                startPlayback();
            } else {
                aPlay.w();
            }
        }
    }

    @Override
    public void prepare() {
        h_2 aPrepare = this.remoteMediaClient;
        if (aPrepare != null) {
            startPlayback();
        }
    }

    @t9.m_2
    public final void onLiveSolrarelChanged(AiringManager.LiveUpdatedEvent aLU) {
        if (this.remoteMediaClient != null) {
            MediaPlaybackController aCu = MediaPlaybackController.instance;
            if (!aCu.isRecording()) {
                int i = this.playerState;
                if (i == 1) {
                    int as = getState();
                    // A live-solrarel update retries a start that was waiting on state 8, 3 or 7.
                    // If there is still no airing while in state 8, it goes to state 3.
                    if (as == 8 || as == 3 || as == 7) {
                        if (aCu.getCurrentAiring() != null) {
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

    @t9.m_2
    public final void onLocationStatus(LocationStatusEvent se) {
        if (this.remoteMediaClient != null) {
            MediaPlaybackController aCu = MediaPlaybackController.instance;
            if (!aCu.isRecording() && !AiringManager.instance.getLineupFor(SessionManagerProxy.getStation(aCu.getCurrentMedia())).isUnrestricted()) {
                Log.i(CastUtils.getTag(), "Location changed " + se.getStatus());
                // Only status 1 stops a running cast. Other changes are only logged here.
                if (se.getStatus() == 1) {
                    changeState(6);
                }
            }
        }
    }

    @Override
    public void rewind() {
        Log.i(CastUtils.getTag(), "Rewind");
        h_2 rwd = this.remoteMediaClient;
        if (rwd != null) {
            // Steps back 20 s, clamped at 0.
            seekToPosition(Math.max(CastUtils.getRemotePosition(rwd) - 20000L, 0L));
        }
    }

    @Override
    public void seekTo(long seek2Pos) {
        Log.i(CastUtils.getTag(), "SeekTo");
        if (this.remoteMediaClient != null) {
            MediaPlaybackController aCu = MediaPlaybackController.instance;
            if (aCu.isRecording()) {
                seekToPosition(seek2Pos);
                return;
            }
            // For live content the requested position is relative to the airing. It is shifted by
            // the airing's start offset, then capped by the airing end (or the pre-start offset
            // when starting soon) and by the default position.
            Airing arg2 = aCu.getLiveAiring(CastUtils.getRemotePosition(this.remoteMediaClient));
            boolean starting = aCu.isStartingSoon(arg2);
            long arg11 = starting ? 0L : aCu.getStartOffset(arg2);
            seekToPosition(Math.min(seek2Pos + arg11, Math.min(starting ? aCu.getPreStartOffset() : aCu.getEndOffset(arg2), getDefaultPosition())));
        }
    }

    @Override
    public void setCaptioningEnabled(boolean captEnabled) {

        Log.i(CastUtils.getTag(), "SetCaptioningEnabled " + captEnabled);
        if (this.remoteMediaClient != null) {
            h_2 rm = this.remoteMediaClient;
            if (rm != null) {
                rm.H(
                        captEnabled ? new long[]{
                                1L
                        } : new long[0]);
            }
            MediaPlaybackController.instance.setCaptionsEnabled(captEnabled);
        }
    }

    /**
     * Takes over a session already playing this media on the receiver without reloading. It then
     * handles the current status immediately.
     */
    public final void restoreFromCastData(CastCustomData castCustomData) {

        this.initialized = true;
        setPlaying(true);
        MediaPlaybackController aCu = MediaPlaybackController.instance;
        aCu.restoreFromCastData(castCustomData);
        aCu.updateProgress(CastUtils.getRemotePosition(this.remoteMediaClient),
                aCu.isRecording() ? Math.max(getCurrentPosition(), 0L) : 0L);
        this.statusCallback.g();
    }

    @Override
    public void skipNext() {
        Log.i(CastUtils.getTag(), "Next");
        h_2 nxt = this.remoteMediaClient;
        if (nxt != null) {
            seekToPosition(MediaPlaybackController.instance.getPlaybackPosition(CastUtils.getRemotePosition(nxt), getDefaultPosition()));
        }
    }

    // Accessors used by LoadResultCallback
    public static final h_2 getRemoteMediaClient(CastPlayer castPlayer) {
        return castPlayer.remoteMediaClient;
    }

    public static final void changeStateFor(CastPlayer castPlayer, int state) {
        castPlayer.changeState(state);
    }

    // Rendering happens on the receiver, so there is nothing to attach locally
    @Override
    public void releaseVideoViews() {}

    @Override
    public void attachVideoSurface(View videoSurface) {
    }

    @Override
    public void attachSubtitleView(SubtitleView subtitleView) {
    }

    @Override
    public void detachVideoSurface(View videoSurface) {
    }

    private final class CastStatusCallback extends h_2.a_2 {

        @Override
        public void c() {
            Log.i(CastUtils.getTag(), "Metadata update");
            if (!initialized) {
                MediaPlaybackController aCu = MediaPlaybackController.instance;
                CastCustomData im = aCu.getCastCustomData(castSession);
                PlaybackSource aCM = aCu.getCurrentMedia();
                boolean sameMedia = false;
                if (im != null && Objects.equals(aCu.getCastClientId(), im.getUserId())
                        && SessionManagerProxy.isRecordedMedia(aCM) == im.getRecording()) {
                    Boolean recEqual;
                    RecordedSchedule cm;
                    if (aCM != null && (cm = SessionManagerProxy.getRecordedSchedule(aCM)) != null) {
                        recEqual = Integer.valueOf(cm.getRecordingId()).equals(im.getRecordingId());
                    } else {
                        Station as = im.getStation();
                        recEqual = as != null ? Boolean.valueOf(as.equals(SessionManagerProxy.getStation(aCu.getCurrentMedia()))) : null;
                    }

                    if (Objects.equals(recEqual, Boolean.TRUE)) {
                        sameMedia = true;
                    }
                }
                if (mode == 0) {
                    if (sameMedia) {
                        restoreFromCastData(im);
                    } else {
                        startPlayback();
                    }
                } else if (mode == 1) {
                    if (sameMedia) {
                        restoreFromCastData(im);
                    } else {
                        b_2.g(BtvApplication.Companion.getAppContext())
                                .e()
                    .b(false);
                    }
                }
            } else {
                Log.i(CastUtils.getTag(), "Already initialized");
            }
        }

        @Override
        public void g() {
            Log.i(CastUtils.getTag(), "Status update");
            if (initialized) {
                Log.i(CastUtils.getTag(), "Cast status " + Objects.requireNonNull(remoteMediaClient).j()
                        + ", " + Objects.requireNonNull(remoteMediaClient).e());
                MediaPlaybackController aCu = MediaPlaybackController.instance;
                SessionManager aAir = aCu.getCurrentAiring();
                CastCustomData im = aCu.getCastCustomData(castSession);
                // Status is applied only if the receiver is playing this client's root schedule.
                // The previous state and reason are kept so an end-of-item event is handled only
                // once.
                if (im != null && aAir != null && Objects.equals(aCu.getCastClientId(), im.getUserId())) {
                    List sch = im.getSchedules();
                    if (ComparableUtils.isGreaterThan(sch != null ? Integer.valueOf(sch.size()) : null, im.getRootScheduleIndex())
                            && SessionManagerProxy.isRecordedMedia(aCu.getCurrentMedia()) == im.getRecording()
                            && Objects.equals(aAir, im.schedulesToPlayables().get(im.getRootScheduleIndex()))) {
                        int pState = playerState;
                        int iReason = idleReason;
                        h_2 remoteMediaClient1 = remoteMediaClient;
                        playerState = remoteMediaClient1 != null ? remoteMediaClient1.j() : 0;
                        h_2 remoteMediaClient2 = remoteMediaClient;
                        idleReason = remoteMediaClient2 != null ? remoteMediaClient2.e() : 0;

                        if (playerState == 1) {
                            int reason = idleReason;
                            if (reason == 1) {
                                if (pState != 1 && iReason != 1) {
                                    setState(1);
                                    refreshState();
                                    if (aCu.isRecording()) {
                                        aCu.onRecordingEnded();
                                        return;
                                    }
                                    aCu.onAiringEnded();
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
                                SessionCallbackBase aCurrent = aCu.getCurrentAiring();
                                setState(aCurrent != null && aCurrent.getBlackout() ? 7 : 2);
                                refreshState();
                            }
                            return;
                        }
                        refreshState();
                        return;
                    }
                }
                Log.e(CastUtils.getTag(), "Update not ours");
                h_2 loadingClient = remoteMediaClient;
                // When another client's load is buffering, this session is ended with b(false).
                boolean buffering = loadingClient != null && loadingClient.j() == 5;
                if (buffering && im != null && !Objects.equals(aCu.getCastClientId(), im.getUserId())) {
                    Log.i(CastUtils.getTag(), "Another client loading");
                    b_2.g(BtvApplication.Companion.getAppContext())
                                    .e()
                        .b(false);
                }
            } else {
                Log.i(CastUtils.getTag(), "Not initialized");
            }
        }
    }

    private final class CastProgressListener implements h_2.e_2 {

        @Override
        public void a(long progress, long duration) {
            // Ignores ticks until the remote position is past 0, which avoids refreshing during a
            // load.
            if (initialized && isPlaying() && CastUtils.getRemotePosition(remoteMediaClient) > 0L) {
                refreshState();
            }
        }
    }

    public final static class Companion {
        private Companion() {}
    }

}
