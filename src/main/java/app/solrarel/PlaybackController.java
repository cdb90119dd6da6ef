/*
 * Drives an ExoPlayer for HLS live airings and recordings and maps what it does onto integer media
 * session states. Session callbacks and event-bus messages for airing updates and location status
 * call prepare(), which runs the recording, location and airing checks. Each check either asks
 * MediaPlaybackController or AiringManager for missing data and records a waiting state, or hands
 * a URL to preparePlayer(). The inner listener copies the player's state, play-when-ready flag and
 * window duration into fields. updateState() combines those fields with the session state to
 * choose which session setter to call. Player errors only set the session state, and the idle
 * callback that ExoPlayer issues after an error renders it.
 */
package app.solrarel;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.fenneren.btv.api.model.Airing;
import com.fenneren.btv.api.model.Market;
import com.fenneren.btv.api.model.PlaybackInfo;
import com.fenneren.btv.api.model.RecordedSchedule;
import com.fenneren.btv.application.BtvApplication;
import com.fenneren.btv.util.EventBusConfig;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.SubtitleView;

import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker;

import app.resids.StringIds;

import java.net.HttpURLConnection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;

import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import app.location.LocationTracker;
import app.location.LocationStatusEvent;

import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.CueGroup;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.Subscribe;

public final class PlaybackController extends PlayerMediaSessionCallback {
  /**
   * One listener instance, so release() removes the same object that the constructor added.
   */
  private final PlayerListener playerListener = new PlayerListener();

  /**
   * Set to null by release(); the callbacks below test it before acting.
   */
  private ExoPlayer player;
  /**
   * Receives cues from onCues; setSubtitleView ignores new views once the player is released.
   */
  private SubtitleView subtitleView;

  /**
   * Starts idle so the first updateState() call takes the idle branch before the player has
   * reported anything.
   */
  private int playbackState = Player.STATE_IDLE;

  /**
   * Duration in ms of the first timeline window, set by onTimelineChanged and reset to 0 by the
   * idle branches for states 0, 1 and errors; for live streams it can be C.TIME_UNSET, a negative
   * value, which is why progress calls clamp it at 0.
   */
  private long windowDuration;

  /**
   * Copy of the player's play-when-ready flag from onPlayWhenReadyChanged; it decides between
   * playing, buffering and paused rendering.
   */
  private boolean playWhenReady;

  public PlaybackController() {
    // Registers this object for the @Subscribe handlers below; release() unregisters it, so every
    // registration must be paired with that call.
    EventBusConfig.INSTANCE.getConfig().register(this);
    // The listener is attached at once, so state callbacks reach updateState() from the first
    // prepare onward.
    player = new ExoPlayer.Builder(BtvApplication.Companion.getContext()).build();
    if (player != null) {
      player.addListener(playerListener);
    }
  }

  /**
   * Seeks to an absolute player position in ms and resumes playback unless the application keeps
   * paused on seek. It then calls stop(), which leaves the player running: it reports the current
   * position to MediaPlaybackController and re-renders the session.
   */
  private final void seekInternal(long offset) {
    if (player != null) {
      player.seekTo(offset);
    }
    if (!BtvApplication.Companion.keepsPausedOnSeek()) {
      if (player != null) {
        player.setPlayWhenReady(true);
      }
    }
    stop();
  }

  /**
   * Sets the session state, and if the player is not idle it stops the player and forces
   * playbackState back to idle. That way the idle branch of updateState() is the one that renders the
   * new session state.
   */
  private final void changeState(int state) {
    setState(state);

    // Any active player state drops back to idle
    if (playbackState != Player.STATE_IDLE) {
      if (player != null) {
        player.stop();
      }
      playbackState = Player.STATE_IDLE;
    }
    // Runs even when the player was already idle, so the new session state is rendered in every
    // case.
    updateState();
  }

  /**
   * Runs from the 30 second delayed post in onLiveSolrarelChanged. It re-prepares only if the
   * session is still in state 7, so a state change during the delay cancels the retry.
   */
  private static final void retryPrepare(PlaybackController playbackController) {
    Intrinsics.checkNotNullParameter(playbackController, "this$0");
    if (playbackController.getState() == 7) {
      playbackController.prepare();
    }
  }

  /**
   * Chooses what to load next for the current media and records the waiting state through
   * changeState(). Recordings go straight to a URL request. Live media first passes a location
   * gate unless its lineup skips that check.
   */
  private final void prepare() {
    Log.i(LogTag.getTag(), "Prepare");
    MediaPlaybackController playbackController = MediaPlaybackController.INSTANCE;

    if (playbackController.isRecording()) {
      Log.i(LogTag.getTag(), "Getting recording url");
      playbackController.loadRecordingUrl();
      // State 11 is what loadUrl() checks before it accepts the recording URL.
      changeState(11);
    } else {
      AiringManager airingManager = AiringManager.INSTANCE;
      boolean skipsLocationCheck = airingManager.getLineupFor(MediaSourceKeys.stationFor(playbackController.getCurrentMedia())).skipsLocationCheck();

      if (skipsLocationCheck) {
        prepareAiring();
      } else {
        // Statuses -1 and 0 wait in state 10 until onLocationStatus reports 2 and calls prepare()
        // again, and 1 renders the location error in state 6. Any other status falls through with
        // no state change.
        switch (LocationTracker.INSTANCE.getStatus()) {
          case -1:
          case 0:
            Log.i(LogTag.getTag(), "Getting location");
            changeState(10);
            break;

          case 2:
            prepareAiring();
            break;

          case 1:
            Log.w(LogTag.getTag(), "Location prohibited");
            changeState(6);
            break;
        }
      }
    }
  }

  /**
   * Resolves the current playlist item. No item loads the window and waits in state 8 for
   * onLiveSolrarelChanged. A blackout item either fetches missing details in state 4, resumed by
   * onSolrarelChanged, or settles in state 7. An item without a URL requests playback info in
   * state 9, resumed by loadPlaybackInfo. Any other item prepares the player.
   */
  private final void prepareAiring() {
    Log.i(LogTag.getTag(), "Prepare airing");
    MediaPlaybackController playbackController = MediaPlaybackController.INSTANCE;
    Broadcast broadcast = playbackController.getCurrentPlaylistItem();

    if (broadcast == null) {
      Log.w(LogTag.getTag(), "No airing on prepare");
      AiringManager.INSTANCE.loadWindow();
      changeState(8);
    } else if (broadcast.getBlackout()) {
      Airing airing = ListingItemUtilsKt.toAiring(broadcast);
      // A null airing counts as having details, so it goes to state 7 rather than to a details
      // fetch.
      boolean hasDetails = airing == null || airing.getHaveDetails();

      if (!hasDetails) {
        Log.i(LogTag.getTag(), "Fetch details");
        AiringManager.INSTANCE.loadDetails(ListingItemUtilsKt.toAiring(broadcast));
        changeState(4);
      } else {
        changeState(7);
      }
    } else {
      CharSequence videoUrl = broadcast.getVideoUrl();
      if (videoUrl == null || videoUrl.length() == 0) {
        Log.w(LogTag.getTag(), "No url on prepare");
        playbackController.loadAiringPlayback(ListingItemUtilsKt.toAiring(broadcast));
        changeState(9);
      } else {
        preparePlayer(broadcast.getVideoUrl());
      }
    }
  }

  private final void preparePlayer(String videoUrl) {
    Log.i(LogTag.getTag(), "Prepare player");
    // State 0 is set without rendering; from here the player's own state callbacks drive
    // updateState().
    setState(0);

    long startOffset;
    // The start offset in ms comes, in order, from a pending seek position, the recording's saved
    // progress, or the controller's resume position.
    if (getLastSeekPosition() != -1) {
      startOffset = getLastSeekPosition();
    } else {
      MediaPlaybackController playbackController = MediaPlaybackController.INSTANCE;
      if (playbackController.isRecording()) {
        RecordedSchedule schedule = MediaSourceKeys.recordedScheduleFor(playbackController.getCurrentMedia());
        Intrinsics.checkNotNull(schedule);

        // Progress is multiplied by 1000 to give ms. For a 30 minute recording (1800000 ms), a
        // saved progress of 1800 gives 1800000, which is not below the duration and so restarts at
        // 0.
        startOffset = schedule.getRecording().getPlaybackProgress() * 1000L;

        long durationMs = (schedule.getEndTime().getTime() - schedule.getStartTime().getTime());
        if (startOffset >= durationMs) {
          startOffset = 0;
        }
      } else {
        startOffset = playbackController.getResumePosition();
      }
    }

    // A new data source and HLS source are built on every prepare, from the URL after it passes
    // through decorateUrl.
    DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(BtvApplication.Companion.getContext());

    HlsMediaSource source = new HlsMediaSource.Factory(dataSourceFactory)
      .createMediaSource(MediaItem.fromUri(decorateUrl(videoUrl)));

    Intrinsics.checkNotNullExpressionValue(source, "Factory(factory).createM\u2026i(decorateUrl(videoUrl)))");

    if (player != null) {
      MediaPlaybackController play = MediaPlaybackController.INSTANCE;
      // requestAudioFocus() is evaluated first, so focus is requested on every prepare. The player
      // starts by itself only when focus is granted and isResumed() is false; otherwise it
      // prepares paused.
      player.setPlayWhenReady(play.requestAudioFocus() && !play.isResumed());
    }

    if (player != null) {
      // The source must be set before prepare(), and the seek below follows prepare() so that it
      // targets the new media.
      player.setMediaSource(source);
    }

    if (player != null) {
      player.prepare();
    }

    // -1 means start at the live edge
    if (startOffset != -1) {
      Log.i(LogTag.getTag(), "Init player to " + startOffset);
      if (player != null) {
        player.seekTo(startOffset);
      }
    } else {
      Log.i(LogTag.getTag(), "Init player to live");
      if (player != null) {
        player.seekToDefaultPosition();
      }
    }
  }

  /**
   * Mutes by disabling the audio track type in the track selection parameters instead of changing
   * volume. When the requested state already matches, it returns without changes, so repeated
   * calls from the buffering branch of updateState() do not notify the controller again.
   */
  private final void setMuted(boolean muted) {
    if (player != null) {
      Intrinsics.checkNotNull(player);

      TrackSelectionParameters current = player.getTrackSelectionParameters();
      Intrinsics.checkNotNullExpressionValue(current, "exoPlayer!!.trackSelectionParameters");

      // For example, muted=true while audio is already disabled compares equal, and nothing
      // happens.
      if (muted != current.disabledTrackTypes.contains(Integer.valueOf(C.TRACK_TYPE_AUDIO))) {
        TrackSelectionParameters updated = current
          .buildUpon()
          .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, muted)
          .build();
        Intrinsics.checkNotNullExpressionValue(updated, "currentParameters\n      \u2026                 .build()");

        Intrinsics.checkNotNull(player);
        player.setTrackSelectionParameters(updated);

        MediaPlaybackController.INSTANCE.setMuted(muted);
        refreshPlaybackState();
      }
    }
  }

  /**
   * Enabling selects the first supported track in the first text group that has one, then returns.
   * If no supported text track exists, nothing changes and the controller's captions flag is not
   * set. Disabling clears every text override, which returns text selection to the player's
   * defaults.
   */
  private final void setCaptionsEnabled(boolean enabled) {
    Tracks tracks;

    if (enabled) {
      // Null when there is no player, so enabling without a player does nothing.
      com.google.common.collect.ImmutableList<Tracks.Group> groups = (player == null || (tracks = player.getCurrentTracks()) == null)
        ? null
        : tracks.getGroups();

      if (groups != null) {
        for (Tracks.Group group : groups) {
          if (group.getType() == C.TRACK_TYPE_TEXT) {
            TrackGroup trackGroup = group.getMediaTrackGroup();
            Intrinsics.checkNotNullExpressionValue(trackGroup, "trackGroup.mediaTrackGroup");
            int length = trackGroup.length;

            for (int index = 0; index < length; index++) {
              if (group.isTrackSupported(index)) {
                Intrinsics.checkNotNull(player);

                TrackSelectionParameters parameters = player
                  .getTrackSelectionParameters()
                  .buildUpon()
                  .addOverride(new TrackSelectionOverride(trackGroup, index))
                  .build();
                Intrinsics.checkNotNullExpressionValue(parameters, "exoPlayer!!.trackSelecti\u2026                 .build()");

                Intrinsics.checkNotNull(player);
                player.setTrackSelectionParameters(parameters);

                MediaPlaybackController.INSTANCE.setCaptionsEnabled(true);
                return;
              }
            }
          }
        }
      }
    } else if (player != null) {
      Intrinsics.checkNotNull(player);

      TrackSelectionParameters parameters = player
        .getTrackSelectionParameters()
        .buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        .build();

      Intrinsics.checkNotNullExpressionValue(parameters, "exoPlayer!!.trackSelecti\u2026\n                .build()");

      Intrinsics.checkNotNull(player);
      player.setTrackSelectionParameters(parameters);

      MediaPlaybackController.INSTANCE.setCaptionsEnabled(false);
    }
  }

  /**
   * Renders the session from playbackState, playWhenReady, isPlaying() and the session state code.
   * While the player is idle, the session state chooses the rendering; the other player states
   * render playback progress.
   */
  private final void updateState() {
    long positionOrZero;

    switch (playbackState) {
      case Player.STATE_IDLE:
        switch (getState()) {
          // States 0 and 1 also clear the pending seek position and window duration. The next
          // preparePlayer() then starts from the recording or resume position.
          case 0:
            setNoneState();
            setPlaying(false);
            setLastSeekPosition(-1L);
            windowDuration = 0;
            break;

          case 1:
            setStoppedState();
            setPlaying(false);
            setLastSeekPosition(-1L);
            windowDuration = 0;
            break;

          // These are the waiting states set by prepare() and prepareAiring() while a fetch is
          // outstanding.
          case 4:
          case 8:
          case 9:
          case 10:
          case 11:
            setConnectingState();
            break;

          // State 12 is set by onPlayerError for a stuck playlist. It shows buffering at the last
          // known position while the idle callback re-prepares.
          case 12:
            positionOrZero = (getLastSeekPosition() > 0)
              ? getLastSeekPosition()
              : PlaybackPositions.getPositionOrZero(player);
            setBufferingState(positionOrZero, windowDuration);
            return;

          // Every other session state is rendered as an error. The message defaults to the video
          // failure text, and the code passed to setErrorState starts at 2.
          default:
            setPlaying(false);
            windowDuration = 0;

            int state = 2;
            Resources res = BtvApplication.Companion.getResources();
            String message = res.getString(StringIds.alert_video_load_failed);
            Intrinsics.checkNotNullExpressionValue(message, "res.getString(R.string.alert_video_load_failed)");

            switch (getState()) {
              // States 2, 3 and 5 pass code 1 and use the recording failure text when a recording
              // is playing.
              case 2:
              case 3:
              case 5:
                if (MediaPlaybackController.INSTANCE.isRecording()) {
                  message = res.getString(StringIds.alert_recording_load_failed);
                  Intrinsics.checkNotNullExpressionValue(message, "res.getString(R.string.a\u2026rt_recording_load_failed)");
                }
                state = 1;
                break;

              // The market name and location are filled into the message; both are null when no
              // market is loaded.
              case 6: {
                Market market = AiringManager.INSTANCE.getMarket();
                String marketName;

                if (market != null) {
                  marketName = market.getName();
                } else {
                  marketName = null;
                }

                String marketLocation;
                if (market != null) {
                  marketLocation = market.getLocation();
                } else {
                  marketLocation = null;
                }

                message = res.getString(StringIds.alert_location_prohibited, marketName, marketLocation);
                Intrinsics.checkNotNullExpressionValue(message, "res.getString(R.string.a\u2026?.name, market?.location)");
                state = 7;
                break;
              }

              // State 7 keeps code 2, prefers the playlist item's blackout message, and zeroes the
              // progress.
              case 7: {
                MediaPlaybackController playbackController = MediaPlaybackController.INSTANCE;
                DialogState item = playbackController.getCurrentPlaylistItem();
                if ((item != null ? item.getBlackoutMessage() : null) != null) {
                  DialogState blackoutItem = playbackController.getCurrentPlaylistItem();
                  Intrinsics.checkNotNull(blackoutItem);
                  message = blackoutItem.getBlackoutMessage();
                }
                playbackController.updateProgress(0L, 0L);
                break;
              }

              // Unlisted states pass code 0.
              default:
                state = 0;
                break;
            }

            setErrorState(message, state);
            return;
        }
        break;

      // Before the first ready state isPlaying() is false, so buffering shows as connecting and
      // the stored mute preference is applied to the new tracks. After that, buffering shows
      // progress as buffering or paused according to playWhenReady. A pending seek position takes
      // precedence, so the shown position is the seek target while the seek loads.
      case Player.STATE_BUFFERING:
        if (!isPlaying()) {
          setConnectingState();
          setMuted(MediaPlaybackController.INSTANCE.isMuted());
        } else if (playWhenReady) {
          long progress = (getLastSeekPosition() > 0)
            ? getLastSeekPosition()
            : PlaybackPositions.getPositionOrZero(player);
          setBufferingState(progress, windowDuration);
        } else {
          setPausedState(
            (getLastSeekPosition() > 0) ? getLastSeekPosition() : PlaybackPositions.getPositionOrZero(player),
            windowDuration
          );
        }
        break;

      case Player.STATE_ENDED:
        setStoppedState();
        break;

      // The first ready state marks the session as playing and sends an initial progress update;
      // the total is the window duration, clamped at 0, only for recordings. Clearing the seek
      // position makes later positions come from the player.
      case Player.STATE_READY:
        if (!isPlaying()) {
          setPlaying(true);
          MediaPlaybackController.INSTANCE.updateProgress(
            PlaybackPositions.getPositionOrZero(player),
            MediaPlaybackController.INSTANCE.isRecording() ? Math.max(windowDuration, 0) : 0L
          );
        }
        setLastSeekPosition(-1);
        if (playWhenReady) {
          setPlayingState(PlaybackPositions.getPositionOrZero(player), windowDuration);
        } else {
          setPausedState(PlaybackPositions.getPositionOrZero(player), windowDuration);
        }
        break;
    }
  }

  /**
   * Seeks to the offset that MediaPlaybackController maps from the current position; nothing
   * happens without audio focus.
   */
  @Override
  public void onSkipToPrevious() {
    Log.i(LogTag.getTag(), "Previous");
    if (player != null) {
      MediaPlaybackController playbackController = MediaPlaybackController.INSTANCE;
      if (playbackController.requestAudioFocus()) {
        long playbackPosition = playbackController.getOffsetForTime(PlaybackPositions.getPositionOrZero(player));
        seekInternal(playbackPosition);
      }
    }
  }

  /**
   * Goes through changeState, which stops a non-idle player and renders state 1, clearing the seek
   * position and window duration.
   */
  @Override
  public void onStop() {
    Log.i(LogTag.getTag(), "Stop");
    if (player != null) {
      changeState(1);
    }
  }

  /**
   * Only the subtitle view reference is dropped; video surfaces are cleared through
   * setVideoSurface.
   */
  @Override
  public void releaseVideoViews() {
    if (player != null) {
      subtitleView = null;
    }
  }

  /**
   * Views that are neither a SurfaceView nor a TextureView are ignored.
   */
  @Override
  public void attachView(View videoSurface) {
    Intrinsics.checkNotNullParameter(videoSurface, "videoSurface");

    if (player != null) {
      if (videoSurface instanceof SurfaceView) {
        if (player != null) {
          player.setVideoSurfaceView((SurfaceView) videoSurface);
        }
      } else if (videoSurface instanceof TextureView) {
        if (player != null) {
          player.setVideoTextureView((TextureView) videoSurface);
        }
      }
    }
  }

  /**
   * Returns the player's duration. It returns -1 when not playing.
   */
  @Override
  public long getDuration() {
    long duration;
    if (player != null && isPlaying()) {
      duration = PlaybackPositions.getDurationOrZero(player);
    } else {
      Log.w(LogTag.getTag(), "Can't get duration");
      duration = -1L;
    }
    return duration;
  }

  /**
   * While not yet playing, a pending seek position stands in for the player position; -1 means no
   * position is known.
   */
  @Override
  public long getCurrentPosition() {
    if (player != null) {
      if (isPlaying()) {
        return PlaybackPositions.getPositionOrZero(player);
      } else if (getLastSeekPosition() != -1) {
        return getLastSeekPosition();
      }
    }

    Log.w(LogTag.getTag(), "Can't get position");
    return -1;
  }

  /**
   * Accepted only while waiting in state 9 from prepareAiring(), so late or unrequested results
   * are ignored. A null result renders state 5, an error with code 1.
   */
  @Override
  public void loadPlaybackInfo(PlaybackInfo playbackInfo) {
    if (getState() == 9) {
      Log.i(LogTag.getTag(), "Playback info updated");
      if (playbackInfo != null) {
        preparePlayer(playbackInfo.getUrl());
      } else {
        changeState(5);
      }
    }
  }

  /**
   * The recording counterpart: accepted only in state 11, and a null URL becomes state 5.
   */
  @Override
  public void loadUrl(String videoUrl) {
    if (getState() == 11) {
      Log.i(LogTag.getTag(), "Recording Url updated");
      if (videoUrl != null) {
        preparePlayer(videoUrl);
      } else {
        changeState(5);
      }
    }
  }

  /**
   * Unregisters from the event bus first, so no handler reaches the player during teardown.
   * pause() must run while player is still set, because it does nothing once player is null.
   */
  @Override
  public void release() {
    Log.i(LogTag.getTag(), "Release");
    EventBusConfig.INSTANCE.getConfig().unregister(this);
    pause();

    if (player != null) {
      player.clearMediaItems();
    }

    if (player != null) {
      player.removeListener(playerListener);
    }

    if (player != null) {
      player.release();
    }

    player = null;
    subtitleView = null;
  }

  /**
   * Resets rather than pauses: changeState(0) stops a non-idle player and renders the none state,
   * clearing the seek position. onPause() is the call that only clears play-when-ready.
   */
  @Override
  public void pause() {
    Log.i(LogTag.getTag(), "Reset");
    if (player != null) {
      changeState(0);
    }
  }

  @Override
  public void setSubtitleView(SubtitleView subtitleView) {
    Intrinsics.checkNotNullParameter(subtitleView, "subtitleView");
    if (player != null) {
      this.subtitleView = subtitleView;
    }
  }

  /**
   * Detaches the given surface or texture view from the player; attachView() is the attaching
   * counterpart.
   */
  @Override
  public void setVideoSurface(View videoSurface) {
    Intrinsics.checkNotNullParameter(videoSurface, "videoSurface");

    if (player != null) {
      if (videoSurface instanceof SurfaceView) {
        if (player != null) {
          player.clearVideoSurfaceView((SurfaceView) videoSurface);
        }
      } else if (videoSurface instanceof TextureView) {
        if (player != null) {
          player.clearVideoTextureView((TextureView) videoSurface);
        }
      }
    }
  }

  /**
   * Jumps to the player's default position, the same target preparePlayer uses when the offset is
   * -1; the session state follows from the player callbacks.
   */
  @Override
  public void seekToLive() {
    if (player != null) {
      player.seekToDefaultPosition();
    }
  }

  /**
   * Any action other than the mute string unmutes, because muted is only whether the action equals
   * that string.
   */
  @Override
  public void onCustomAction(String action, Bundle extras) {
    Intrinsics.checkNotNullParameter(action, "action");
    Log.i(LogTag.getTag(), "CustomAction");

    if (player != null) {
      boolean muted = Intrinsics.areEqual(action, "com.fenneren.btv.media.MUTE");

      setMuted(muted);
    }
  }

  /**
   * Jumps 20 s ahead but no later than 10 s before the window end. With a 600000 ms window at
   * 585000 ms, min(605000, 590000) gives 590000.
   */
  @Override
  public void onFastForward() {
    Log.i(LogTag.getTag(), "Forward");

    if (player != null) {
      if (MediaPlaybackController.INSTANCE.requestAudioFocus()) {
        long end = (windowDuration - 10000);

        long newTime = PlaybackPositions.getPositionOrZero(player) + 20000;
        long seekTo = Math.min(newTime, end);

        seekInternal(seekTo);
      }
    }
  }

  /**
   * Publishes the current position, with the window duration as the total only for recordings,
   * then re-renders. The player keeps running, and seekInternal() relies on this to refresh the
   * session after a seek.
   */
  @Override
  public void stop() {
    if (player != null) {
      MediaPlaybackController playbackController = MediaPlaybackController.INSTANCE;

      playbackController.updateProgress(
        PlaybackPositions.getPositionOrZero(player),
        playbackController.isRecording() ? kotlin.ranges.RangesKt.coerceAtLeast(windowDuration, 0L) : 0L
      );

      updateState();
    }
  }

  /**
   * Only clears play-when-ready; onPlayWhenReadyChanged then re-renders the session as paused.
   */
  @Override
  public void onPause() {
    Log.i(LogTag.getTag(), "Pause");

    if (player != null) {
      if (player != null) {
        player.setPlayWhenReady(false);
      }
    }
  }

  /**
   * An idle or ended player needs a full prepare() with all its checks. Otherwise play resumes
   * only if audio focus is granted.
   */
  @Override
  public void onPlay() {
    Log.i(LogTag.getTag(), "Play");

    if (player != null) {
      if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
        prepare();
      } else {
        MediaPlaybackController playbackController = MediaPlaybackController.INSTANCE;
        if (playbackController.requestAudioFocus()) {
          if (player != null) {
            player.setPlayWhenReady(true);
          }
        }
      }
    }
  }

  @Override
  public void onPrepare() {
    if (player != null) {
      prepare();
    }
  }

  /**
   * Resumes a prepare that waited in state 4 for airing details; ignored while the player is
   * active.
   */
  @Subscribe
  public final void onSolrarelChanged(AiringManager.SolrarelUpdatedEvent event) {
    Intrinsics.checkNotNullParameter(event, "event");

    if (player != null && playbackState == Player.STATE_IDLE) {
      if (getState() == 4) {
        prepare();
      }
    }
  }

  /**
   * Reacts only for idle live playback in states 8, 3 or 7. With a current item, state 7 retries
   * through retryPrepare after 30 s, and states 8 and 3 prepare at once. Without an item, state 8
   * becomes error state 3, and a later update that brings an item retries from 3.
   */
  @Subscribe
  public final void onLiveSolrarelChanged(AiringManager.LiveUpdatedEvent event) {
    Intrinsics.checkNotNullParameter(event, "event");

    if (player != null) {
      MediaPlaybackController playbackController = MediaPlaybackController.INSTANCE;
      if (!playbackController.isRecording() && playbackState == Player.STATE_IDLE) {
        if (getState() == 8
          || getState() == 3
          || getState() == 7
        ) {
          if (playbackController.getCurrentPlaylistItem() != null) {
            Log.i(LogTag.getTag(), "Updated root");
            if (getState() == 7) {
              Log.i(LogTag.getTag(), "Delay");

              PlaybackController playbackController2 = this;
              new Handler(Looper.getMainLooper()).postDelayed(() -> PlaybackController.retryPrepare(playbackController2), 30000);
            } else {
              prepare();
            }
          } else if (getState() == 8) {
            Log.w(LogTag.getTag(), "Load root failed");
            changeState(3);
          }
        }
      }
    }
  }

  /**
   * Applies location changes only to live media whose lineup does not skip the location check.
   */
  @Subscribe
  public final void onLocationStatus(LocationStatusEvent event) {
    Intrinsics.checkNotNullParameter(event, "event");

    if (player != null) {
      MediaPlaybackController playbackController = MediaPlaybackController.INSTANCE;
      if (!playbackController.isRecording()) {
        AiringManager airingManager = AiringManager.INSTANCE;
        boolean skipsLocationCheck = airingManager.getLineupFor(MediaSourceKeys.stationFor(playbackController.getCurrentMedia())).skipsLocationCheck();

        if (!skipsLocationCheck) {
          Log.i(LogTag.getTag(), "Location changed " + event.getStatus());
          switch (event.getStatus()) {
            case -1:
            case 0:
              // Lost or unknown status moves to waiting state 10 when the player is active, or
              // when it is idle in any state but 0 or 1; an ended player is left alone. For
              // example, idle in error state 2 still moves to 10.
              if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED
                || playbackState == Player.STATE_IDLE && getState() != 1 && getState() != 0
              ) {
                changeState(10);
              }
              break;

            // Approval re-prepares only while idle, and only a session that was waiting for
            // location (10) or refused (6).
            case 2:
              if (playbackState == Player.STATE_IDLE) {
                if (getState() == 10 || getState() == 6) {
                  prepare();
                }
              }
              break;

            // Refusal stops any active player through changeState and renders the location error.
            case 1:
              changeState(6);
              break;
          }
        }
      }
    }
  }

  /**
   * Jumps 20 s back, floored at 0: from 12000 ms, max(-8000, 0) gives 0.
   */
  @Override
  public void onRewind() {
    Log.i(LogTag.getTag(), "Rewind");

    if (player != null) {
      if (MediaPlaybackController.INSTANCE.requestAudioFocus()) {
        long newTime = PlaybackPositions.getPositionOrZero(player) - 20000;
        long seekTo = Math.max(newTime, 0);

        seekInternal(seekTo);
      }
    }
  }

  /**
   * For recordings the offset is used as is. For live media the offset is relative to the live
   * airing at the current position: its start offset is added, or 0 when the airing is starting
   * soon. The result is capped 10 s before the window end and at the airing's end offset, or at
   * the pre-start offset when the airing is starting soon. For example, 60000 plus a start offset
   * of 300000 in a 3600000 window gives 360000, under the 3590000 cap.
   */
  @Override
  public void onSeekTo(long offset) {
    Log.i(LogTag.getTag(), "SeekTo");
    if (player != null) {
      if (MediaPlaybackController.INSTANCE.requestAudioFocus()) {
        MediaPlaybackController playbackController = MediaPlaybackController.INSTANCE;

        if (playbackController.isRecording()) {
          seekInternal(offset);
        } else {
          Airing airing = playbackController.getLiveAiring(PlaybackPositions.getPositionOrZero(player));

          boolean startingSoon = playbackController.isStartingSoon(airing);
          long startOffset = (startingSoon)
            ? 0
            : playbackController.getStartOffset(airing);

          offset += startOffset;
          offset = Math.min(offset, windowDuration - 10000);
          offset = Math.min(offset, startingSoon
            ? playbackController.getPreStartOffset()
            : playbackController.getEndOffset(airing)
          );

          seekInternal(offset);
        }
      } else {
        updateState();
      }
    }
  }

  @Override
  public void onSetCaptioningEnabled(boolean enabled) {
    Log.i(LogTag.getTag(), "SetCaptioningEnabled " + enabled);
    if (player != null) {
      setCaptionsEnabled(enabled);
    }
  }

  /**
   * Seeks to the position that MediaPlaybackController computes from the current position and
   * window, capped 10 s before the window end.
   */
  @Override
  public void onSkipToNext() {
    Log.i(LogTag.getTag(), "Next");

    if (player != null) {
      if (MediaPlaybackController.INSTANCE.requestAudioFocus()) {
        long duration = windowDuration - 10000;

        MediaPlaybackController playbackController = MediaPlaybackController.INSTANCE;
        long newOffset = playbackController.getPlaybackPosition(PlaybackPositions.getPositionOrZero(player), windowDuration);
        long startOffset = Math.min(newOffset, duration);

        seekInternal(startOffset);
      }
    }
  }

  private final class PlayerListener implements Player.Listener {
    /**
     * One reused window, so onTimelineChanged does not allocate on each change.
     */
    private final Timeline.Window window = new Timeline.Window();

    @Override
    public void onTracksChanged(Tracks tracks) {
      Intrinsics.checkNotNullParameter(tracks, "tracks");
      setCaptionsEnabled(MediaPlaybackController.INSTANCE.isCaptionsEnabled());
    }

    @Override
    public void onPlaybackStateChanged(int state) {
      Log.i(LogTag.getTag(), "Playback state " + state);

      // The field must be updated before updateState(), which reads it.
      playbackState = state;
      updateState();

      if (state == Player.STATE_ENDED) {
        MediaPlaybackController playbackController = MediaPlaybackController.INSTANCE;
        if (playbackController.isRecording()) {
          playbackController.checkPipMode();
        } else {
          playbackController.onExitPictureInPicture();
        }
      } else if (state == Player.STATE_IDLE) {
        if (getState() == 12) {
          prepare();
        }
      }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
      Log.i(LogTag.getTag(), "PWR state " + playWhenReady);

      PlaybackController.this.playWhenReady = playWhenReady;
      updateState();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
      Intrinsics.checkNotNullParameter(timeline, "timeline");

      // Empty timelines are skipped, so windowDuration keeps its last value.
      if (!timeline.isEmpty()) {
        timeline.getWindow(0, window);
        windowDuration = this.window.getDurationMs();
        updateState();
      }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
      Intrinsics.checkNotNullParameter(error, "error");

      Log.e(LogTag.getTag(), "Player error", error);

      // Saving the position lets the next preparePlayer() resume there instead of at the resume or
      // recording position.
      if (isPlaying()) {
        setLastSeekPosition(PlaybackPositions.getPositionOrZero(player));
      }

      // States are only set here; they are rendered when ExoPlayer next reports the idle state.
      if (error.getCause() instanceof HlsPlaylistTracker.PlaylistStuckException) {
        setState(12);
      } else {
        setState(2);

        // For live media an HTTP 403 from the stream is reported as location refusal state 6
        // instead of generic error 2.
        if (!MediaPlaybackController.INSTANCE.isRecording()) {
          Throwable throwable = error.getCause();
          if (throwable instanceof HttpDataSource.InvalidResponseCodeException
            && ((HttpDataSource.InvalidResponseCodeException) throwable).responseCode == HttpURLConnection.HTTP_FORBIDDEN
          ) {
            setState(6);
          }
        }
      }
    }

    @Override
    public void onMetadata(Metadata metadata) {
      Intrinsics.checkNotNullParameter(metadata, "metadata");
      MediaPlaybackController.INSTANCE.sendMetadata(metadata);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
      Intrinsics.checkNotNullParameter(videoSize, "videoSize");
      // The display ratio includes the pixel aspect: 720x576 with a ratio of 1.4222 gives
      // 1024/576, about 1.78.
      float aspectRatio = ((float) videoSize.width) * videoSize.pixelWidthHeightRatio / ((float) videoSize.height);

      setAspectRatio(aspectRatio);
    }

    @Override
    public void onCues(CueGroup cueGroup) {
      Intrinsics.checkNotNullParameter(cueGroup, "cueGroup");

      // Cues are dropped when no subtitle view is set, for example after releaseVideoViews().
      SubtitleView view = subtitleView;
      if (view != null) {
        view.setCues(cueGroup.cues);
      }
    }
  }
}
