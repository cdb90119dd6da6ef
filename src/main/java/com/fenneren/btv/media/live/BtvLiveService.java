/*
 * Runs a TV input service whose sessions tune live channels: each tune looks up the channel's row
 * through the content resolver on a background thread and reads a channel id and, on Android O and
 * newer, its locked flag. It then either plays that id through LivePlayer or stops playback and
 * holds the channel locked. The service owns one HandlerThread that every session shares for these
 * lookups; results are posted back to the main looper and applied only if they still match the
 * session's current channel URI. When the airing lineup is not initialized yet, a session waits on
 * the event bus for AiringManager's success or error event before the lookup. On O and newer a
 * content observer on the tuned URI rechecks the lock state, and raising the volume on a locked
 * channel plays it anyway.
 */
package com.fenneren.btv.media.live;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.PlaybackParams;
import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenneren.btv.util.EventBusConfig;
import com.fenneren.btv.util.AppUtils;

import com.fenneren.btv.R;
import com.fenneren.btv.activity.live.LiveEopActivity;
import com.fenneren.btv.api.model.Airing;
import app.auth.AuthManager;
import app.solrarel.AiringManager;
import com.fenneren.btv.application.BtvApplication;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;

public final class BtvLiveService extends TvInputService {
  @NonNull
  private static final String TAG = AppUtils.tagFor(BtvLiveService.class);
  /**
   * Static flag set in onCreate and cleared in onDestroy, read through isRunning without holding a
   * service reference.
   */
  private static boolean running = false;
  /**
   * Background looper for every session's channel lookups; each LiveSession builds its handler
   * from it at construction, so sessions can exist only between onCreate and onDestroy.
   */
  @Nullable
  private HandlerThread handlerThread;

  @NonNull
  private static TvContentRating createMovieRating(@NonNull final String rating) {
    return TvContentRating.createRating("com.android.tv", "US_MV", rating);
  }

  @NonNull
  private static TvContentRating createTvRating(@NonNull final String rating) {
    return TvContentRating.createRating("com.android.tv", "US_TV", rating);
  }

  @Nullable
  private static String flattenRating(@Nullable final TvContentRating rating) {
    return rating != null ? rating.flattenToString() : null;
  }

  @Nullable
  static String getRatingString(@NonNull final Airing schedule) {
    return flattenRating(getRating(schedule));
  }

  /**
   * Checks the program's TV rating first and the movie rating only if the TV rating is empty or
   * matches none of the known values, so a program with both gets its TV rating; matching ignores
   * case, e.g. "tv-pg" becomes the US_TV_PG rating, and an unknown value such as "TV-Z" with no
   * movie rating gives null.
   */
  @Nullable
  static TvContentRating getRating(@NonNull final Airing schedule) {
    if (!TextUtils.isEmpty(schedule.getProgram().getTvRating())) {
      final String tvRating = schedule.getProgram().getTvRating();
      if (tvRating.equalsIgnoreCase("TV-Y")) {
        return createTvRating("US_TV_Y");
      } else if (tvRating.equalsIgnoreCase("TV-Y7")) {
        return createTvRating("US_TV_Y7");
      } else if (tvRating.equalsIgnoreCase("TV-G")) {
        return createTvRating("US_TV_G");
      } else if (tvRating.equalsIgnoreCase("TV-PG")) {
        return createTvRating("US_TV_PG");
      } else if (tvRating.equalsIgnoreCase("TV-14")) {
        return createTvRating("US_TV_14");
      } else if (tvRating.equalsIgnoreCase("TV-MA")) {
        return createTvRating("US_TV_MA");
      }
    }

    if (!TextUtils.isEmpty(schedule.getProgram().getMovieRating())) {
      final String movieRating = schedule.getProgram().getMovieRating();
      if (movieRating.equalsIgnoreCase("G")) {
        return createMovieRating("US_MV_G");
      } else if (movieRating.equalsIgnoreCase("PG")) {
        return createMovieRating("US_MV_PG");
      } else if (movieRating.equalsIgnoreCase("PG-13")) {
        return createMovieRating("US_MV_PG13");
      } else if (movieRating.equalsIgnoreCase("R")) {
        return createMovieRating("US_MV_R");
      } else if (movieRating.equalsIgnoreCase("NC-17")) {
        return createMovieRating("US_MV_NC17");
      }
    }

    return null;
  }

  public static boolean isRunning() {
    return running;
  }

  @Override
  public void onCreate() {
    Log.i(TAG, "Create");
    super.onCreate();
    running = true;
    handlerThread = new HandlerThread(TAG);
    handlerThread.start();
  }

  @Override
  @Nullable
  public Session onCreateSession(@NonNull final String id) {
    Log.i(TAG, "Create session");
    if (!AuthManager.INSTANCE.isSignedIn()) {
      Log.w(TAG, "Not activated");
      return null;
    }

    AiringManager.INSTANCE.refresh();
    return new LiveSession(this);
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "Destroy");
    super.onDestroy();
    running = false;
    handlerThread.quit();
    handlerThread = null;
  }

  /**
   * One tuning session; its fields are read and written on the main looper, while channel queries
   * run on the shared background handler and hand their results back through mainHandler.
   */
  public final class LiveSession extends Session {
    @NonNull
    private final String tag = AppUtils.tagFor(LiveSession.class);
    @NonNull
    private final Context context;
    @NonNull
    private final ContentResolver resolver;
    @NonNull
    private final LivePlayer player;
    /**
     * Gates both the content observer and the locked column, which this code reads only on O and
     * newer.
     */
    private final boolean oreoOrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    @NonNull
    private final Handler backgroundHandler = new Handler(handlerThread.getLooper());
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final ContentObserver observer = new UriObserver(mainHandler);
    /**
     * Zero means no lookup has finished for the current URI yet; onTune resets it and the volume
     * unlock requires a nonzero value.
     */
    private int channelId = 0;
    private boolean locked = false;
    // Set when a locked channel was played after the volume was raised
    private boolean tempUnlocked = false;
    @NonNull
    private String advertisingId = new UUID(0, 0).toString();
    @Nullable
    private Uri currentUri;

    LiveSession(@NonNull final Context context) {
      super(context);
      this.context = context;
      resolver = context.getContentResolver();
      setOverlayViewEnabled(true);
      player = new LivePlayer(this);
      initAdvertisingId();
    }

    /**
     * On devices reported by isAmazonDevice the identifier comes synchronously from secure
     * settings, used only when limit_ad_tracking reads 0; a nonzero value or a failed read keeps
     * the default. Other devices query AdvertisingIdClient on the background thread, since that
     * call blocks.
     */
    private void initAdvertisingId() {
      if (BtvApplication.getInstance().isAmazonDevice()) {
        try {
          final ContentResolver contentResolver = getContentResolver();
          final int limitAdTracking = Settings.Secure.getInt(contentResolver, "limit_ad_tracking");
          if (limitAdTracking == 0) {
            advertisingId = Settings.Secure.getString(contentResolver, "advertising_id");
            return;
          }
        } catch (final Exception e) {
          Log.e(tag, "Error fetching ifa", e);
        }

        advertisingId = new UUID(0, 0).toString();
      } else {
        backgroundHandler.post(this::fetchAdvertisingIdAsync);
      }
    }

    private void fetchAdvertisingIdAsync() {
      try {
        final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(BtvApplication.getContext());
        // The result is handed to the main looper so advertisingId is written there, whether it is
        // the real id or the fallback.
        if (!info.isLimitAdTrackingEnabled()) {
          final String id = info.getId();
          mainHandler.post(() -> applyAdvertisingId(id));
          return;
        }
      } catch (final Exception e) {
        Log.e(tag, "Error fetching ifa", e);
      }

      final String fallback = new UUID(0, 0).toString();
      mainHandler.post(() -> applyFallbackAdvertisingId(fallback));
    }

    private void applyAdvertisingId(@NonNull final String id) {
      advertisingId = id;
    }

    private void applyFallbackAdvertisingId(@NonNull final String id) {
      advertisingId = id;
    }

    /**
     * Ignored unless the URI is still the current one, so a lookup for a channel the user has
     * tuned away from, or for a released session, changes nothing. Clearing tempUnlocked lets a
     * later volume change unlock again.
     */
    private void lockChannel(@NonNull final Uri uri, final int channelId) {
      if (uri.equals(currentUri)) {
        Log.i(tag, "Lock");
        this.channelId = channelId;
        locked = true;
        tempUnlocked = false;
        player.stop();
        notifyVideoAvailable();
      }
    }

    /**
     * fromStatus is true only when the observer saw the channel go from locked to unlocked; that
     * clears the lock flags, and if the channel was already playing through a temporary unlock,
     * starting it again is skipped.
     */
    private void playChannel(@NonNull final Uri uri, final int channelId, final boolean fromStatus) {
      if (uri.equals(currentUri)) {
        if (fromStatus) {
          final boolean tempUnlocked = this.tempUnlocked;
          locked = false;
          this.tempUnlocked = false;

          // Already playing after a temporary unlock
          if (tempUnlocked) {
            return;
          }
        }

        Log.i(tag, "Play");
        this.channelId = channelId;
        // Video is reported as tuning until the player starts the stream for channelId.
        notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);
        player.play(channelId);
      }
    }

    @NonNull
    String getAdvertisingId() {
      return advertisingId;
    }

    /**
     * Builds the caption overlay in the user's system caption style, scaling the default text
     * fraction by the font scale (a scale of 1.5 gives 1.5 times the default size), and gives the
     * view to the player; with no inflater it returns null.
     */
    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateOverlayView() {
      @Nullable final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      @Nullable SubtitleView view = null;
      if (inflater != null) {
        view = (SubtitleView) inflater.inflate(R.layout.view_live_subtitles, null);
        @Nullable final CaptioningManager captioningManager = (CaptioningManager) getSystemService(CAPTIONING_SERVICE);
        if (captioningManager != null) {
          final CaptionStyleCompat style = CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
          final float fontScale = captioningManager.getFontScale();
          view.setStyle(style);
          view.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * fontScale);
        }

        player.setSubtitleView(view);
      }

      return view;
    }

    /**
     * Fires once per wait: the session unregisters itself, then reports the video as unavailable
     * for an unknown reason.
     */
    @Subscribe
    public void onLineupInitializeFailed(@NonNull final AiringManager.ErrorEvent event) {
      Log.e(tag, "Fail");
      EventBusConfig.getConfig().unregister(this);
      notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
    }

    @Subscribe
    public void onLineupInitialized(@NonNull final AiringManager.SolrarelInitializedEvent event) {
      Log.i(tag, "Init");
      EventBusConfig.getConfig().unregister(this);
      // Clears any older queued lookup before looking up the channel that is current when the
      // lineup finishes.
      backgroundHandler.removeCallbacksAndMessages(null);
      backgroundHandler.post(new StationFetchTask(currentUri));
    }

    /**
     * Removing queued callbacks stops pending lookups, and clearing currentUri makes results that
     * were already posted fail the URI check in lockChannel and playChannel.
     */
    @Override
    public void onRelease() {
      Log.i(tag, "Release");
      backgroundHandler.removeCallbacksAndMessages(null);
      // A lock or play posted by a lookup that already ran matches no channel now.
      currentUri = null;
      if (oreoOrNewer) {
        resolver.unregisterContentObserver(observer);
      }

      if (EventBusConfig.getConfig().isRegistered(this)) {
        EventBusConfig.getConfig().unregister(this);
      }

      player.release();
    }

    @Override
    public void onSetCaptionEnabled(final boolean enabled) {
      Log.i(tag, "CC " + enabled);
      player.setCaptionEnabled(enabled);
    }

    /**
     * A temporary unlock needs a locked channel whose id has been looked up, a nonzero volume, and
     * no unlock already in effect; e.g. raising the volume from 0 to 1.0 on a locked channel
     * starts it once, and later volume changes only adjust the player volume.
     */
    @Override
    public void onSetStreamVolume(final float volume) {
      Log.i(tag, "Volume " + volume);

      // Raising the volume on a locked channel plays it temporarily
      if (locked && (!tempUnlocked) && (currentUri != null) && (channelId != 0) && (volume != 0.0f)) {
        Log.i(tag, "Temp unlock");
        tempUnlocked = true;
        playChannel(currentUri, channelId, false);
      }

      player.setVolume(volume);
    }

    @Override
    public boolean onSetSurface(@Nullable final Surface surface) {
      return player.setSurface(surface);
    }

    @Override
    public long onTimeShiftGetCurrentPosition() {
      return player.getCurrentPosition();
    }

    @Override
    public long onTimeShiftGetStartPosition() {
      return player.getStartPosition();
    }

    @Override
    public void onTimeShiftPause() {
      Log.i(tag, "Pause");
      player.pause();
    }

    @Override
    public void onTimeShiftPlay(@NonNull final Uri recordedProgramUri) {
    }

    @Override
    public void onTimeShiftResume() {
      Log.i(tag, "Resume");
      player.resume();
    }

    @Override
    public void onTimeShiftSeekTo(final long timeMs) {
      Log.i(tag, "Seek " + timeMs);
      player.seekTo(timeMs);
    }

    @Override
    public void onTimeShiftSetPlaybackParams(@NonNull final PlaybackParams params) {
      player.setPlaybackParams(params);
    }

    /**
     * Resets all per-channel state before the lookup, so nothing from the previous channel
     * survives the tune.
     */
    @Override
    public boolean onTune(@NonNull final Uri channelUri) {
      Log.i(tag, "Tune " + channelUri);
      notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);
      // Drops lookups still queued for the previous channel; ones that already posted their result
      // are filtered by the URI check.
      backgroundHandler.removeCallbacksAndMessages(null);
      player.stop();
      currentUri = channelUri;
      channelId = 0;
      locked = false;
      tempUnlocked = false;

      // The observer follows only the tuned URI, so it is unregistered from the old one first.
      if (oreoOrNewer) {
        resolver.unregisterContentObserver(observer);
        resolver.registerContentObserver(channelUri, false, observer);
      }

      final AiringManager lineupManager = AiringManager.INSTANCE;
      // When the lineup is ready the lookup starts at once; otherwise the session registers once
      // for the init events and starts a refresh unless one is already running, and
      // onLineupInitialized posts the lookup later.
      if (lineupManager.isInitialized()) {
        backgroundHandler.post(new StationFetchTask(channelUri));
      } else {
        Log.i(tag, "Waiting for init");
        if (!EventBusConfig.getConfig().isRegistered(this)) {
          EventBusConfig.getConfig().register(this);
        }

        if (!lineupManager.isRefreshing()) {
          Log.i(tag, "Refresh");
          lineupManager.refresh();
        }
      }

      return true;
    }

    @Override
    public void onUnblockContent(@NonNull final TvContentRating unblockedRating) {
      Log.i(tag, "Unblock");
      player.unblockContent(unblockedRating);
    }

    void openEop() {
      final Intent intent = new Intent(BtvLiveService.this, LiveEopActivity.class);
      // NEW_TASK is required to start an activity from a service context, and NO_HISTORY keeps it
      // out of the back stack once the user leaves it.
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }

    /**
     * Initial lookup after a tune: reads the channel's first row and either locks or plays it.
     */
    private final class StationFetchTask implements Runnable {
      @NonNull
      private final Uri uri;

      StationFetchTask(@NonNull final Uri uri) {
        this.uri = uri;
      }

      private void applyLockState(final boolean locked, final int channelId) {
        if (locked) {
          lockChannel(uri, channelId);
        } else {
          playChannel(uri, channelId, false);
        }
      }

      @Override
      @SuppressLint("InlinedApi")
      public void run() {
        // Before O only the provider data column is queried; the short-circuit check below then
        // never reads column 1.
        final String[] projection = oreoOrNewer ? new String[]{TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA, TvContract.Channels.COLUMN_LOCKED} : new String[]{TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA};
        try (final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
          if (cursor != null) {
            if (cursor.moveToFirst()) {
              final int channelId;
              // The channel id is stored either as an integer or as a blob whose first four bytes
              // form a big-endian int, e.g. bytes 00 00 01 2C give 300.
              if (cursor.getType(0) == Cursor.FIELD_TYPE_INTEGER) {
                channelId = cursor.getInt(0);
              } else {
                channelId = ByteBuffer.wrap(cursor.getBlob(0)).getInt();
              }

              final boolean locked = oreoOrNewer && (cursor.getInt(1) == 1);
              // The cursor is read on the background thread but the state change is applied on the
              // main looper.
              mainHandler.post(() -> applyLockState(locked, channelId));
            }
          }
        } catch (final Exception e) {
          Log.e(tag, "Can't get station", e);
          notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
        }
      }
    }

    // Re-reads the channel after a change and reacts only if its lock state changed
    private final class StationStatusTask implements Runnable {
      @NonNull
      private final Uri uri;
      /**
       * Lock state of the session when the change was observed, compared with the freshly read
       * value.
       */
      private final boolean locked;

      StationStatusTask(@NonNull final Uri uri, final boolean locked) {
        this.uri = uri;
        this.locked = locked;
      }

      private void lockOnStatus(final int channelId) {
        lockChannel(uri, channelId);
      }

      private void playOnStatus(final int channelId) {
        playChannel(uri, channelId, true);
      }

      /**
       * Posts work only on a transition: newly locked stops playback, newly unlocked plays; an
       * unchanged lock state does nothing.
       */
      @Override
      public void run() {
        final String[] projection = {TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA, TvContract.Channels.COLUMN_LOCKED};
        try (final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
          if (cursor != null) {
            if (cursor.moveToFirst()) {
              final int channelId;
              if (cursor.getType(0) == Cursor.FIELD_TYPE_INTEGER) {
                channelId = cursor.getInt(0);
              } else {
                channelId = ByteBuffer.wrap(cursor.getBlob(0)).getInt();
              }

              final boolean lock = oreoOrNewer && cursor.getInt(1) == 1;
              if (lock && !locked) {
                mainHandler.post(() -> lockOnStatus(channelId));
              } else if (!lock && locked) {
                mainHandler.post(() -> playOnStatus(channelId));
              }
            }
          }
        } catch (final Exception e) {
          Log.e(tag, "Can't get station", e);
        }
      }
    }

    /**
     * Created with mainHandler, so onChange runs on the main looper and can read currentUri and
     * locked directly.
     */
    private final class UriObserver extends ContentObserver {
      UriObserver(@NonNull final Handler handler) {
        super(handler);
      }

      @Override
      public void onChange(final boolean selfChange, @NonNull final Uri uri) {
        if (!oreoOrNewer) {
          return;
        }

        Log.i(tag, "Observe " + uri);
        // The check uses currentUri rather than the changed URI, together with the lock state as
        // it stands now.
        if (currentUri != null) {
          backgroundHandler.post(new StationStatusTask(currentUri, locked));
        }
      }
    }
  }
}
