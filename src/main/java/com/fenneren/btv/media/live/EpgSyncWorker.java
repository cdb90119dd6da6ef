/*
 * Keeps the system TV provider's channels and programs for one TV input in step with the app's
 * station lineup and airing schedules, run as a WorkManager job. doWork runs on a worker thread
 * and hands each step that needs the main thread (system status, lineup init, station list, one
 * schedule page) to a Runnable posted on mainHandler. It then blocks on a one-count CountDownLatch
 * for up to a minute and reads the Runnable's public field. Those Runnables finish from a Volley
 * callback or from an EventBus event they registered for, and count the latch down on each path
 * that ends the wait. Channels are matched to stations by the station id stored in internal
 * provider data, then programs are merged page by page in 8-hour windows; on success, logo
 * downloads and, for a live sync, the daily full sync are started back on the main thread.
 */
package com.fenneren.btv.media.live;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import common.core.base.api.request.SystemStatusRequest;
import common.core.base.api.request.UserStatusRequest;
import com.fenneren.btv.util.AppUtils;
import com.fenneren.btv.util.EventBusConfig;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.fenneren.btv.api.model.Airing;
import com.fenneren.btv.api.model.Station;
import com.fenneren.btv.api.model.SystemStatus;
import com.fenneren.btv.api.model.UserStatus;
import app.auth.AuthManager;
import app.solrarel.AiringManager;
import com.fenneren.btv.application.BtvApplication;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.io.InterruptedIOException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

public class EpgSyncWorker extends Worker {
    private static final String TAG = AppUtils.tagFor(EpgSyncWorker.class);
    /**
     * True from API 24; chooses between the display-number and recording-prohibited program
     * columns and the older integer episode and season columns, in scheduleColumns,
     * buildProgramValues, isSameProgram and the program cursor read in doWork.
     */
    private static final boolean isNougatOrLater =
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
    /**
     * Every loader and checker is posted here, so lineup calls, EventBus registration and Volley
     * requests start on the main thread while doWork waits on its latch on the worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so it is shared by every worker instance, the checkers and LogoDownloadTask; reach
     * it only through getRequestQueue.
     */
    @Nullable
    private static RequestQueue requestQueue;

    /**
     * The Volley queue for the status requests and logo downloads, made on first use: no cache,
     * HttpURLConnection (what Volley.newRequestQueue picks on every supported API level).
     */
    @NonNull
    private static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The method is synchronized on the class, so only one queue is made even when the
            // main thread and the logo task's background thread ask at once; start() launches
            // Volley's dispatcher threads, without which added requests would never run.
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    /** Airing times are Dates; the stored programs are compared in whole seconds. */
    private static int toSeconds(@NonNull Date date) {
        // Integer division drops the milliseconds, so 1,700,000,000,999 ms becomes 1,700,000,000
        // s; the int cast holds values up to 2,147,483,647 seconds.
        return (int) (date.getTime() / 1000L);
    }

    /**
     * Loads one station's airings for one 8-hour page and reports through the latch. After
     * countDown, schedules is null when loading failed, the shared instance from
     * Collections.emptyList() when there are no more pages, or whatever getSolrarelBetween
     * returned.
     */
    public static final class ScheduleLoader implements Runnable {
        private final String tag = AppUtils.tagFor(ScheduleLoader.class);
        private final CountDownLatch latch;
        private final long startMillis;
        private final int stationId;
        /**
         * Zero means the page was already loaded; any other value is the key that later load
         * events must carry, and onPageLoaded also uses it as the window start.
         */
        private long loadStatus = 0;
        /**
         * Allows one retry after an InterruptedIOException; a second such failure ends the wait
         * with schedules still null.
         */
        private boolean retried = false;
        /**
         * Read by loadSchedules after the latch is released or the wait times out.
         */
        public List<Airing> schedules;

        ScheduleLoader(CountDownLatch latch, long startMillis, int stationId) {
            this.latch = latch;
            this.startMillis = startMillis;
            this.stationId = stationId;
        }

        @Override
        public void run() {
            AiringManager lineupManager = AiringManager.INSTANCE;
            loadStatus = lineupManager.fetchSolrarelAt(startMillis);
            // When the page is already there the result is read at once; otherwise the loader
            // waits on the EventBus, and both handlers below ignore events whose time differs from
            // loadStatus, so loads for other pages can't release this latch.
            if (loadStatus == 0) {
                // The window ends 28800000 ms (8 hours) after the start.
                schedules = lineupManager.getSolrarelBetween(stationId,
                        startMillis,
                        startMillis + 28800000L);
                latch.countDown();
            } else {
                Log.i(tag, "Waiting on load");
                EventBusConfig.getConfig().register(this);
            }
        }

        @Subscribe
        public void onPageLoaded(AiringManager.SolrarelLoadedEvent e) {
            if (e.getTime() == loadStatus) {
                Log.i(tag, "Load");
                // Unregistering first keeps this loader from reacting to any later event carrying
                // the same time.
                EventBusConfig.getConfig().unregister(this);
                AiringManager lineupManager = AiringManager.INSTANCE;
                // The value returned by fetchSolrarelAt serves here as the window start, so
                // the window is that value plus 28800000 ms (8 hours), the same span that run() asks
                // for.
                schedules = lineupManager.getSolrarelBetween(stationId, loadStatus, loadStatus + 28800000L);
                latch.countDown();
            }
        }

        @Subscribe
        public void onPageLoadFailed(AiringManager.SolrarelUnavailableEvent e) {
            if (e.getTime() == loadStatus) {
                Log.w(tag, "Fail", e.getError());
                EventBusConfig.getConfig().unregister(this);
                // Only a failure whose cause is an InterruptedIOException is retried, and only
                // once; run() calls fetchSolrarelAt again and may register this loader anew with a
                // new loadStatus.
                if ((e.getError() != null && e.getError().getCause() instanceof InterruptedIOException) && !retried) {
                    Log.i(tag, "Retry");
                    retried = true;
                    run();
                } else {
                    // A failure with no error object means there are no more pages; doWork checks
                    // for this exact emptyList instance by identity, while any other failure
                    // leaves schedules null so doWork returns a retry.
                    if (e.getError() == null) {
                        Log.i(tag, "No more schedules");
                        schedules = Collections.emptyList();
                    }
                    latch.countDown();
                }
            }
        }
    }

    /**
     * Asks the server for system status and sets ready only when no app update is required and the
     * status code is 0; both the response and the error callback count the latch down, so
     * waitForSystem returns as soon as either arrives.
     */
    private static final class SystemStatusChecker implements Runnable {
        private final String tag = AppUtils.tagFor(SystemStatusChecker.class);
        private final CountDownLatch latch;
        public boolean ready = false;

        SystemStatusChecker(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            Log.i(tag, "Check system");
            // Volley delivers both callbacks on the main thread, the same thread this Runnable
            // runs on.
            getRequestQueue().add(new SystemStatusRequest(
                    this::handleSystemStatus, this::onSystemError));
        }

        private void handleSystemStatus(@NonNull SystemStatus systemStatus) {
            if (!AppUtils.isUpdateRequired(systemStatus)) {
                if (systemStatus.getStatus().getCode() == 0) {
                    ready = true;
                } else {
                    Log.i(tag, "Fail");
                }
            } else {
                Log.i(tag, "Fail");
            }
            latch.countDown();
        }

        private void onSystemError(@Nullable VolleyError error) {
            Log.e(tag, "Error", error);
            latch.countDown();
        }
    }

    /**
     * Makes sure the lineup is loaded and agrees with the server's user status before programs are
     * written. ready is set only when the server's lineup version is not newer than the local one
     * and the lineup ids are equal; every failure path counts the latch down with ready still
     * false, which doWork turns into a retry.
     */
    public static final class LineupChecker implements Runnable {
        private final String tag = AppUtils.tagFor(LineupChecker.class);
        private final CountDownLatch latch;
        /**
         * 0 for a live sync, any other value (1 from enqueueFullSync) for a full sync.
         */
        private final int duration;
        public boolean ready = false;

        LineupChecker(CountDownLatch latch, int duration) {
            this.latch = latch;
            this.duration = duration;
        }

        @Override
        public void run() {
            AiringManager lineupManager = AiringManager.INSTANCE;
            // A full sync skips the refresh while the app has active activities; a live sync
            // always refreshes.
            if (duration != 0 && BtvApplication.getInstance().getHasActiveActivities()) {
                Log.w(tag, "Current");
            } else {
                lineupManager.refresh();
            }
            // If the lineup is not yet initialized, the status request waits for
            // SolrarelInitializedEvent or ErrorEvent in the handlers below.
            if (lineupManager.isInitialized()) {
                requestUserStatus();
            } else {
                Log.i(tag, "Waiting for init");
                EventBusConfig.getConfig().register(this);
            }
        }

        private void requestUserStatus() {
            Log.i(tag, "Check user");
            getRequestQueue().add(new UserStatusRequest(
                    this::handleUserStatus, this::onUserError));
        }

        private void handleUserStatus(@NonNull UserStatus userStatus) {
            AiringManager lineupManager = AiringManager.INSTANCE;
            // The version test is greater-than, so a server version older than the local one is
            // not a change; any difference in lineup id is.
            boolean versionChange = userStatus.getLineup().getVersion() > lineupManager.getLineupVersion();
            boolean lineupIdChange = userStatus.getUser().getLineupId() != lineupManager.getLineupId();
            if (versionChange || lineupIdChange) {
                Log.i(tag, "Lineup change");
                // Same active-activities rule as run(): a full sync gives up here with ready
                // false, so doWork returns Result.retry and WorkManager runs it again later.
                if (duration != 0 && BtvApplication.getInstance().getHasActiveActivities()) {
                    Log.i(tag, "Current");
                    latch.countDown();
                } else {
                    EventBusConfig.getConfig().post(new AiringManager.LineupResetEvent());
                    // Registering before refresh means an init event posted during that call is
                    // still caught. After init, the user status is checked again until version and
                    // lineup id agree.
                    EventBusConfig.getConfig().register(this);
                    lineupManager.refresh();
                }
            } else {
                ready = true;
                latch.countDown();
            }
        }

        private void onUserError(@Nullable VolleyError error) {
            Log.e(tag, "Error", error);
            latch.countDown();
        }

        @Subscribe
        public void onLineupInitializeFailed(AiringManager.ErrorEvent e) {
            Log.e(tag, "Fail");
            EventBusConfig.getConfig().unregister(this);
            latch.countDown();
        }

        @Subscribe
        public void onLineupInitialized(AiringManager.SolrarelInitializedEvent e) {
            Log.i(tag, "Init");
            EventBusConfig.getConfig().unregister(this);
            requestUserStatus();
        }
    }

    /**
     * Copies the lineup's stations into a new list on the main thread, so doWork iterates its own
     * copy on the worker thread; stations stays null if the wait times out.
     */
    private static final class StationLoader implements Runnable {
        private final CountDownLatch latch;
        ArrayList<Station> stations;

        StationLoader(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            AiringManager lineupManager = AiringManager.INSTANCE;
            stations = new ArrayList<>(lineupManager.getStations());
            latch.countDown();
        }
    }

    /**
     * Snapshot of one stored program row in the window being merged, with start and end cut to
     * whole seconds to match toSeconds. episode and season hold the display strings on API 24 and
     * later and the integer columns turned to text before that; canRecord is false before API 24,
     * where isSameProgram ignores it.
     */
    private static final class ProgramRecord {
        final long id;
        final int startSec;
        final int endSec;
        final String title;
        final String episodeTitle;
        final String shortDescription;
        final String longDescription;
        final String genre;
        final String contentRating;
        final String episode;
        final String season;
        final boolean canRecord;

        ProgramRecord(long _id, int start, int end, String title, String eTitle, String sDescription,
                      String lDescription, String g, String rating, String episode, String season, boolean canRecord) {
            id = _id;
            startSec = start;
            endSec = end;
            this.title = title;
            episodeTitle = eTitle;
            shortDescription = sDescription;
            longDescription = lDescription;
            genre = g;
            contentRating = rating;
            this.episode = episode;
            this.season = season;
            this.canRecord = canRecord;
        }
    }

    /**
     * Downloads each channel logo and writes the bytes to the provider's logo Uri, one at a time:
     * each request is added to the shared queue and future.get() blocks this background thread,
     * with no timeout, until it succeeds or fails. A failed or empty download is logged and the
     * loop goes on; pairs whose URL is empty or null are skipped.
     */
    private static final class LogoDownloadTask extends AsyncTask<Pair<Uri, String>, Void, Void> {
        @Override
        @SafeVarargs
        protected final Void doInBackground(Pair<Uri, String> ... args) {
            Log.i(TAG, "Sync logos");
            for (Pair<Uri, String> logo : args) {
                if (!TextUtils.isEmpty(logo.second)) {
                    RequestFuture<Void> future = RequestFuture.newFuture();
                    Request<Void> r =
                            new Request<Void>(Request.Method.GET, logo.second, future) {
                                @Override
                                protected Response<Void> parseNetworkResponse(NetworkResponse response) {
                                    // parseNetworkResponse runs on a Volley network thread, so the
                                    // write happens there; an empty body becomes a ParseError so
                                    // the future fails instead of writing nothing.
                                    if (response.data != null && response.data.length > 0) {
                                        try (OutputStream os = BtvApplication.getAppContext()
                                                .getContentResolver().openOutputStream(logo.first)) {
                                            // openOutputStream may return null; requireNonNull
                                            // turns that into a NullPointerException, which the
                                            // catch below reports as a ParseError.
                                            Objects.requireNonNull(os).write(response.data);
                                            os.flush();
                                            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                                        } catch (IOException | NullPointerException e) {
                                            Log.e(TAG, "Error writing logo " + logo.first, e);
                                            return Response.error(new ParseError(e));
                                        }
                                    } else {
                                        Log.w(TAG, "No logo data " + logo.first);
                                        return Response.error(new ParseError());
                                    }
                                }

                                @Override
                                protected void deliverResponse(Void o) {
                                    // The future is also the error listener given to the
                                    // constructor; forwarding the success here is what lets
                                    // future.get() return.
                                    future.onResponse(o);
                                }
                            };
                    future.setRequest(r);
                    getRequestQueue().add(r);
                    try {
                        future.get();
                    } catch (InterruptedException | ExecutionException | AssertionError e) {
                        Log.e(TAG, "Error loading logo " + logo.first, e);
                    }
                }
            }
            Log.i(TAG, "Sync logos complete");
            return null;
        }
    }

    /**
     * Runs on the main thread after a successful doWork: announces completion, starts the logo
     * downloads on AsyncTask's executor, and when queueFull is set schedules the periodic full
     * sync.
     */
    private static final class SyncFinishRunnable implements Runnable {
        private final ArrayList<Pair<Uri, String>> logos;
        private final boolean queueFull;
        private final String inputId;

        SyncFinishRunnable(ArrayList<Pair<Uri, String>> l, boolean q, String id) {
            logos = l;
            queueFull = q;
            inputId = id;
        }

        @Override
        public void run() {
            EventBusConfig.getConfig().post(new SyncCompleteEvent());
            if (!logos.isEmpty()) {
                // execute takes varargs of a generic type, so a raw array is built and the
                // unchecked warning suppressed.
                Pair[] pairs = new Pair[logos.size()];
                //noinspection unchecked
                new LogoDownloadTask().execute(logos.toArray(pairs));
            }
            // doWork sets queueFull only for a live sync (duration 0).
            if (queueFull) {
                enqueueFullSync(inputId);
            }
        }
    }

    public static final class SyncCompleteEvent {}

    /**
     * Posted by finishSync on every early exit; stopped is true only on the exits taken because
     * isStopped() returned true.
     */
    public static final class SyncFailedEvent {
        public final boolean stopped;

        SyncFailedEvent(boolean stopped) {
            this.stopped = stopped;
        }
    }

    public EpgSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Blocks up to one minute for SystemStatusChecker; after a timeout or interruption it returns
     * whatever ready holds at that moment.
     */
    private boolean waitForSystem() {
        CountDownLatch latch = new CountDownLatch(1);
        SystemStatusChecker checker = new SystemStatusChecker(latch);
        mainHandler.post(checker);
        try {
            if (!latch.await(1L, TimeUnit.MINUTES)) {
                Log.w(TAG, "System timeout");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "System interrupt", e);
        }
        return checker.ready;
    }

    @SuppressLint("InlinedApi")
    private String[] scheduleColumns() {
        if (isNougatOrLater) {
            return new String[]{
                    TvContract.Programs._ID,
                    TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS,
                    TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS,
                    TvContract.Programs.COLUMN_TITLE,
                    TvContract.Programs.COLUMN_EPISODE_TITLE,
                    TvContract.Programs.COLUMN_SHORT_DESCRIPTION,
                    TvContract.Programs.COLUMN_LONG_DESCRIPTION,
                    TvContract.Programs.COLUMN_CANONICAL_GENRE,
                    TvContract.Programs.COLUMN_CONTENT_RATING,
                    TvContract.Programs.COLUMN_EPISODE_DISPLAY_NUMBER,
                    TvContract.Programs.COLUMN_SEASON_DISPLAY_NUMBER,
                    TvContract.Programs.COLUMN_RECORDING_PROHIBITED
            };
        } else {
            return new String[]{
                    TvContract.Programs._ID,
                    TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS,
                    TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS,
                    TvContract.Programs.COLUMN_TITLE,
                    TvContract.Programs.COLUMN_EPISODE_TITLE,
                    TvContract.Programs.COLUMN_SHORT_DESCRIPTION,
                    TvContract.Programs.COLUMN_LONG_DESCRIPTION,
                    TvContract.Programs.COLUMN_CANONICAL_GENRE,
                    TvContract.Programs.COLUMN_CONTENT_RATING,
                    TvContract.Programs.COLUMN_EPISODE_NUMBER,
                    TvContract.Programs.COLUMN_SEASON_NUMBER,
            };
        }
    }

    /**
     * Maps a category name, ignoring case, to a TvContract genre constant; a name not listed here,
     * and an empty or null name, give null.
     */
    private String mapGenre(String genre) {
        if (!TextUtils.isEmpty(genre)) {
            if (genre.equalsIgnoreCase("movie")) {
                return TvContract.Programs.Genres.MOVIES;
            } else if (genre.equalsIgnoreCase("drama")) {
                return TvContract.Programs.Genres.DRAMA;
            } else if (genre.equalsIgnoreCase("shopping")) {
                return TvContract.Programs.Genres.SHOPPING;
            } else if (genre.equalsIgnoreCase("children's")) {
                return TvContract.Programs.Genres.FAMILY_KIDS;
            } else if (genre.equalsIgnoreCase("educational")) {
                return TvContract.Programs.Genres.EDUCATION;
            } else if (genre.equalsIgnoreCase("news")) {
                return TvContract.Programs.Genres.NEWS;
            } else if (genre.equalsIgnoreCase("comedy")) {
                return TvContract.Programs.Genres.COMEDY;
            } else if (genre.equalsIgnoreCase("travel")) {
                return TvContract.Programs.Genres.TRAVEL;
            } else if (genre.equalsIgnoreCase("sports")) {
                return TvContract.Programs.Genres.SPORTS;
            } else if (genre.equalsIgnoreCase("lifestyle")) {
                return TvContract.Programs.Genres.LIFE_STYLE;
            } else if (genre.equalsIgnoreCase("music")) {
                return TvContract.Programs.Genres.MUSIC;
            } else if (genre.equalsIgnoreCase("arts & literature")) {
                return TvContract.Programs.Genres.ARTS;
            } else if (genre.equalsIgnoreCase("entertainment")) {
                return TvContract.Programs.Genres.ENTERTAINMENT;
            }
        }
        return null;
    }

    /**
     * Builds the canonical genre string from category and subcategory, dropping unmapped names and
     * duplicates. For example "Movie" and "Drama" encode MOVIES and DRAMA together, "News" and
     * "news" encode NEWS once, and two unknown names give null so no genre column is written.
     */
    private String canonicalGenre(Airing schedule) {
        String category = mapGenre(schedule.getProgram().getCategory());
        String subcategory = mapGenre(schedule.getProgram().getSubcategory());
        if (category != null && subcategory != null && !category.equals(subcategory)) {
            return TvContract.Programs.Genres.encode(category, subcategory);
        } else if (category != null) {
            return TvContract.Programs.Genres.encode(category);
        } else if (subcategory != null) {
            return TvContract.Programs.Genres.encode(subcategory);
        } else {
            return null;
        }
    }

    @SuppressLint("InlinedApi")
    private ContentValues buildProgramValues(Airing schedule, long channelId) {
        ContentValues values = new ContentValues();
        values.put(TvContract.Programs.COLUMN_CHANNEL_ID, channelId);
        // Airing times are Dates and the provider expects milliseconds.
        values.put(TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS, schedule.getStartTime().getTime());
        values.put(TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS, schedule.getEndTime().getTime());
        values.put(TvContract.Programs.COLUMN_TITLE, schedule.getProgram().getTitle());
        if (isNougatOrLater) {
            // dvrEnabled true writes 0, meaning recording is allowed.
            values.put(TvContract.Programs.COLUMN_RECORDING_PROHIBITED, schedule.getDvrEnabled() ? 0 : 1);
        }
        if (!TextUtils.isEmpty(schedule.getProgram().getEpisode())) {
            if (isNougatOrLater) {
                values.put(TvContract.Programs.COLUMN_EPISODE_DISPLAY_NUMBER, schedule.getProgram().getEpisode());
            } else {
                // Before API 24 only integer episode numbers fit; text such as "12a" is logged and
                // the column left out.
                try {
                    values.put(TvContract.Programs.COLUMN_EPISODE_NUMBER,
                            Integer.parseInt(schedule.getProgram().getEpisode()));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Bad episode");
                }
            }
        }
        if (!TextUtils.isEmpty(schedule.getProgram().getSeason())) {
            if (isNougatOrLater) {
                values.put(TvContract.Programs.COLUMN_SEASON_DISPLAY_NUMBER, schedule.getProgram().getSeason());
            } else {
                try {
                    values.put(TvContract.Programs.COLUMN_SEASON_NUMBER,
                            Integer.parseInt(schedule.getProgram().getSeason()));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Bad season");
                }
            }
        }
        if (!TextUtils.isEmpty(schedule.getProgram().getEpisodeTitle())) {
            values.put(TvContract.Programs.COLUMN_EPISODE_TITLE, schedule.getProgram().getEpisodeTitle());
        }
        if (!TextUtils.isEmpty(schedule.getProgram().getDescription())) {
            // A description of up to 256 characters goes to the short column and a longer one to
            // the long column, never both; a 300-character text lands in COLUMN_LONG_DESCRIPTION.
            String colName = schedule.getProgram().getDescription().length() <= 256 ?
                    TvContract.Programs.COLUMN_SHORT_DESCRIPTION : TvContract.Programs.COLUMN_LONG_DESCRIPTION;
            values.put(colName, schedule.getProgram().getDescription());
        }
        String genre = canonicalGenre(schedule);
        if (genre != null) {
            values.put(TvContract.Programs.COLUMN_CANONICAL_GENRE, genre);
        }
        String contentRating = BtvLiveService.getRatingString(schedule);
        // A null rating leaves the column out.
        if (contentRating != null) {
            values.put(TvContract.Programs.COLUMN_CONTENT_RATING, contentRating);
        }
        return values;
    }

    /**
     * Posts a ScheduleLoader and waits up to a minute; the finally block unregisters the loader if
     * it is still waiting on load events after a timeout or interruption. In that case schedules
     * is normally still null, which doWork treats as a retry.
     */
    private List<Airing> loadSchedules(long startMillis, int stationId) {
        CountDownLatch latch = new CountDownLatch(1);
        ScheduleLoader loader = new ScheduleLoader(latch, startMillis, stationId);
        mainHandler.post(loader);
        try {
            if (!latch.await(1L, TimeUnit.MINUTES)) {
                Log.w(TAG, "Schedule timeout");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Schedule interrupt", e);
        } finally {
            if (EventBusConfig.getConfig().isRegistered(loader)) {
                EventBusConfig.getConfig().unregister(loader);
            }
        }
        return loader.schedules;
    }

    /**
     * Returns null when the station list isn't ready within a minute; doWork treats that like an
     * empty list.
     */
    private ArrayList<Station> loadStations() {
        CountDownLatch latch = new CountDownLatch(1);
        StationLoader loader = new StationLoader(latch);
        mainHandler.post(loader);
        try {
            if (!latch.await(1L, TimeUnit.MINUTES)) {
                Log.w(TAG, "Station timeout");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Station interrupt", e);
        }
        return loader.stations;
    }

    /**
     * Decides whether a stored row already matches an airing field by field, with times compared
     * in whole seconds. Descriptions match when all three are empty, or when the airing's text
     * equals the stored short or long description, matching how buildProgramValues picks one
     * column. canRecord is compared only on API 24 and later, where it is read from the cursor.
     */
    private boolean isSameProgram(ProgramRecord programRecord, Airing schedule) {
        return programRecord.startSec == toSeconds(schedule.getStartTime())
                && programRecord.endSec == toSeconds(schedule.getEndTime())
                && Objects.equals(programRecord.title, schedule.getProgram().getTitle())
                && Objects.equals(programRecord.episodeTitle, schedule.getProgram().getEpisodeTitle())
                && ((TextUtils.isEmpty(programRecord.shortDescription)
                && TextUtils.isEmpty(programRecord.longDescription)
                && TextUtils.isEmpty(schedule.getProgram().getDescription()))
                || (!TextUtils.isEmpty(programRecord.shortDescription)
                && programRecord.shortDescription.equals(
                schedule.getProgram().getDescription()))
                || (!TextUtils.isEmpty(programRecord.longDescription)
                && programRecord.longDescription.equals(
                schedule.getProgram().getDescription())))
                && Objects.equals(programRecord.genre, canonicalGenre(schedule))
                && Objects.equals(programRecord.contentRating,
                BtvLiveService.getRatingString(schedule))
                && Objects.equals(programRecord.episode, schedule.getProgram().getEpisode())
                && Objects.equals(programRecord.season, schedule.getProgram().getSeason())
                && (!isNougatOrLater
                || programRecord.canRecord == schedule.getDvrEnabled());
    }

    /**
     * Posts a LineupChecker and returns its ready flag after at most a minute; the finally block
     * removes its EventBus registration if it was still waiting for an init event.
     */
    private boolean initLineup(int duration) {
        CountDownLatch latch = new CountDownLatch(1);
        LineupChecker checker = new LineupChecker(latch, duration);
        mainHandler.post(checker);
        try {
            if (!latch.await(1L, TimeUnit.MINUTES)) {
                Log.w(TAG, "Init timeout");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Init interrupt", e);
        } finally {
            if (EventBusConfig.getConfig().isRegistered(checker)) {
                EventBusConfig.getConfig().unregister(checker);
            }
        }
        return checker.ready;
    }

    /**
     * Every early exit goes through here so listeners get a SyncFailedEvent; retry asks
     * WorkManager to run the work again under its backoff policy, otherwise the run ends as a
     * failure.
     */
    private Result finishSync(boolean stopped, boolean retry) {
        Log.i(TAG, "Sync stopped " + stopped + " " + retry);
        EventBusConfig.getConfig().post(new SyncFailedEvent(stopped));
        return retry ? Result.retry() : Result.failure();
    }

    /**
     * Schedules the daily full sync (duration 1) under the unique name "btv_sync", needing a
     * network connection; REPLACE cancels whatever work already holds that name.
     */
    public static Operation enqueueFullSync(String inputId) {
        Log.i(TAG, "Queue Full");
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("input_id", inputId);
        dataBuilder.putInt("duration", 1);
        Data data = dataBuilder.build();

        PeriodicWorkRequest syncWorkRequest = new PeriodicWorkRequest.Builder(
                EpgSyncWorker.class, 24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInputData(data)
                .build();
        return WorkManager.getInstance(BtvApplication.getAppContext())
                .enqueueUniquePeriodicWork("btv_sync", ExistingPeriodicWorkPolicy.REPLACE, syncWorkRequest);
    }

    /**
     * Schedules a one-time live sync (duration 0) under the same unique name, so it takes the
     * place of the periodic full sync; a successful live run queues the full sync again through
     * SyncFinishRunnable.
     */
    public static Operation enqueueLiveSync(String inputId) {
        Log.i(TAG, "Queue Live");
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("input_id", inputId);
        dataBuilder.putInt("duration", 0);
        Data data = dataBuilder.build();

        OneTimeWorkRequest syncWorkRequest = new OneTimeWorkRequest.Builder(EpgSyncWorker.class)
                .setConstraints(constraints)
                .setInputData(data)
                .build();
        return WorkManager.getInstance(BtvApplication.getAppContext())
                .enqueueUniqueWork("btv_sync", ExistingWorkPolicy.REPLACE, syncWorkRequest);
    }

    /**
     * Checks in order input data, sign-in, system status and lineup, then reconciles channels with
     * stations and merges programs page by page, checking isStopped between steps. Missing input,
     * no sign-in, a down system, no stations or an unreadable channel list end as failure; a
     * failed lineup check or an unloaded schedule page ends with Result.retry.
     */
    @NonNull
    @Override
    public Result doWork() {
        Log.i(TAG, "Sync");
        if (isStopped()) {
            return finishSync(true, false);
        }
        Data data = getInputData();
        String inputId = data.getString("input_id");
        if (inputId == null) {
            Log.e(TAG, "No input id");
            return finishSync(false, false);
        }
        // -1 is the default for a missing key; both enqueue methods put 0 or 1.
        int duration = data.getInt("duration", -1);
        if (duration == -1) {
            Log.e(TAG, "No duration");
            return finishSync(false, false);
        } else {
            Log.i(TAG, "Duration " + duration);
        }
        if (!AuthManager.INSTANCE.isSignedIn()) {
            Log.w(TAG, "Not activated");
            return finishSync(false, false);
        }
        if (!waitForSystem()) {
            Log.w(TAG, "System down");
            return finishSync(false, false);
        }
        if (!initLineup(duration)) {
            Log.e(TAG, "Init failed");
            return finishSync(false, true);
        }
        if (isStopped()) {
            return finishSync(true, false);
        }
        ArrayList<Station> stations = loadStations();
        if (stations == null || stations.isEmpty()) {
            Log.e(TAG, "No stations");
            return finishSync(false, false);
        }
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        int stationCount = stations.size();
        // Maps station id to channel row id for channels already stored for this input; entries
        // still here after the station loop belong to stations no longer in the lineup.
        SparseArray<Long> oldStations = new SparseArray<>(stationCount);
        Uri uri = TvContract.buildChannelsUriForInput(inputId);
        String[] projection = new String[]{
                TvContract.Channels._ID,
                TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA
        };
        try (Cursor cursor = contentResolver.query(uri, projection, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long rowId = cursor.getLong(0);
                    int id;
                    // Channels written by this worker hold the id as a 4-byte big-endian blob; an
                    // integer-typed value is read directly as well.
                    if (cursor.getType(1) == Cursor.FIELD_TYPE_INTEGER) {
                        id = cursor.getInt(1);
                    } else {
                        id = ByteBuffer.wrap(cursor.getBlob(1)).getInt();
                    }
                    oldStations.put(id, rowId);
                }
            }
        } catch (Exception e) {
            // Without this map every station would be inserted as a new channel, so the run stops
            // here instead.
            Log.e(TAG, "Can't get old stations", e);
            return finishSync(false, false);
        }
        if (isStopped()) {
            return finishSync(true, false);
        }
        ArrayList<Pair<Uri, String>> logos = new ArrayList<>(stationCount);
        SparseArray<Long> stationRowIds = new SparseArray<>(stationCount);
        // One ContentValues is reused: the four fixed columns are set once and the three
        // per-station columns are overwritten on each pass.
        ContentValues values = new ContentValues(8);
        values.put(TvContract.Channels.COLUMN_INPUT_ID, inputId);
        values.put(TvContract.Channels.COLUMN_PACKAGE_NAME, getApplicationContext().getPackageName());
        values.put(TvContract.Channels.COLUMN_SERVICE_TYPE, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO);
        values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_OTHER);
        for (Station station : stations) {
            // ByteBuffer writes big-endian, so station id 258 is stored as the bytes 00 00 01 02,
            // which the getInt in the channel query reads back as 258.
            values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA,
                    ByteBuffer.allocate(4).putInt(station.getId()).array());
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, station.getCallsign());
            values.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, station.getChannel());
            Long rowId = oldStations.get(station.getId());
            // A new station gets an inserted channel and its row id recorded; a known one is
            // updated in place and removed from oldStations so it isn't deleted below.
            if (rowId == null) {
                Uri newUri = contentResolver.insert(TvContract.Channels.CONTENT_URI, values);
                if (newUri != null) {
                    stationRowIds.put(station.getId(), ContentUris.parseId(newUri));
                    Uri logoBuildUri = TvContract.buildChannelLogoUri(newUri);
                    String logoUrl = station.getLogoUrl();
                    // Logos are queued for new and updated channels alike, so each successful pass
                    // fetches the logo again.
                    logos.add(new Pair<>(logoBuildUri, logoUrl));
                } else {
                    Log.e(TAG, "Add station failed " + station.getId());
                }
            } else {
                Uri updateUri = TvContract.buildChannelUri(rowId);
                // Only an update touching exactly one row counts; otherwise the station gets no
                // programs this run, but its channel is still removed from oldStations and so
                // kept.
                if (contentResolver.update(updateUri, values, null, null) == 1) {
                    stationRowIds.put(station.getId(), rowId);
                    Uri logoBuildUri = TvContract.buildChannelLogoUri(updateUri);
                    String logoUrl = station.getLogoUrl();
                    logos.add(new Pair<>(logoBuildUri, logoUrl));
                } else {
                    Log.e(TAG, "Update station failed " + station.getId());
                }
                oldStations.remove(station.getId());
            }
        }
        int oldLength = oldStations.size();
        // Deletes channels whose station is gone; a failed delete is only logged.
        for (int i = 0; i < oldLength; i++) {
            if (contentResolver.delete(
                    TvContract.buildChannelUri(oldStations.valueAt(i)), null, null) != 1) {
                Log.e(TAG, "Delete station failed " + oldStations.keyAt(i));
            }
        }
        oldStations.clear();
        if (isStopped()) {
            return finishSync(true, false);
        }
        long now = System.currentTimeMillis();
        // getLastSyncTime gives the start of the first 8-hour page; each outer pass below adds
        // 28800000 ms.
        long startMillis = AiringManager.INSTANCE.getLastSyncTime(now);
        int pageCount;
        //Live sync: current page, plus the next one when the current ends within the hour
        if (duration == 0) {
            // Example: with the page starting 7.5 hours ago its end is 30 minutes away, 1800000 ≤
            // 3600000, so two pages load; a start 2 hours ago leaves 6 hours and one page.
            pageCount = startMillis + 28800000L - now <= 3600000L ?
                    2 :
                    1;
        } else {
            // 42 pages of 8 hours cover 336 hours, 14 days, unless a page reports no more
            // schedules first.
            pageCount = 42; //Full sync
        }
        // Only stations whose channel row was written take part; keyAt gives the station id and
        // valueAt the channel row id at the same index.
        int programStations = stationRowIds.size();
        String[] scheduleColumns = scheduleColumns();
        for (int currentPage = 0; currentPage < pageCount; startMillis += 28800000L, currentPage++) {
            for (int stationIndex = 0; stationIndex < programStations; stationIndex++) {
                List<Airing> schedules = loadSchedules(startMillis, stationRowIds.keyAt(stationIndex));
                //Still have pages to check but failed to load
                if (schedules == null) {
                    Log.e(TAG, "Can't get schedules");
                    return finishSync(false, true);
                }
                if (isStopped()) {
                    return finishSync(true, false);
                }
                //No more pages
                if (schedules == Collections.EMPTY_LIST) {
                    pageCount = currentPage;
                    stationIndex = programStations;
                    continue;
                }
                //Station not available in this page
                if (schedules.isEmpty()) {
                    // This station's stored programs in this window are left untouched.
                    continue;
                }
                long endMillis = startMillis + 28800000L;
                Uri programsUri = TvContract.buildProgramsUriForChannel(
                        stationRowIds.valueAt(stationIndex), startMillis, endMillis);
                ArrayList<ProgramRecord> existingPrograms = new ArrayList<>();
                // Rows for this channel within the window, read in the order the provider returns
                // them, which is the order the merge below walks.
                try (Cursor cursor = contentResolver.query(programsUri, scheduleColumns, null, null, null)) {
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(0);
                            long start = cursor.getLong(1);
                            long end = cursor.getLong(2);
                            String title = cursor.getString(3);
                            String eTitle = cursor.getString(4);
                            String sDescription = cursor.getString(5);
                            String lDescription = cursor.getString(6);
                            String genre = cursor.getString(7);
                            String contentRating = cursor.getString(8);
                            // Before API 24 the integer columns are turned into text so
                            // ProgramRecord compares them as strings.
                            String episodeNumber = isNougatOrLater ? cursor.getString(9) :
                                    Integer.toString(cursor.getInt(9));
                            String seasonNumber = isNougatOrLater ? cursor.getString(10) :
                                    Integer.toString(cursor.getInt(10));
                            // Index 11 exists only on API 24 and later; the && keeps it from being
                            // read before that.
                            boolean canRecord = isNougatOrLater && cursor.getInt(11) == 0;
                            // Rows ending at or before the window start are skipped, so a program
                            // ending exactly at startMillis is left to the previous page.
                            if (end > startMillis) {
                                existingPrograms.add(
                                        new ProgramRecord(id, (int) (start / 1000L), (int) (end / 1000L),
                                                title, eTitle, sDescription, lDescription, genre,
                                                contentRating, episodeNumber, seasonNumber, canRecord));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Schedule query failed " + stationRowIds.valueAt(stationIndex), e);
                }
                if (isStopped()) {
                    return finishSync(true, false);
                }
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                int programCount = existingPrograms.size();
                int scheduleCount = schedules.size();
                int recordIndex = 0;
                ProgramRecord record;
                Airing schedule;
                // Walk stored programs and new schedules side by side, keeping, updating, inserting or deleting
                for (int scheduleIndex = 0; scheduleIndex < scheduleCount; ) {
                    boolean insert = false;
                    if (recordIndex < programCount) {
                        record = existingPrograms.get(recordIndex);
                    } else {
                        record = null;
                    }
                    schedule = schedules.get(scheduleIndex);
                    if (record != null) {
                        if (isSameProgram(record, schedule)) {
                            recordIndex++;
                            scheduleIndex++;
                        } else if (record.title.equals(schedule.getProgram().getTitle())
                                && record.startSec <= toSeconds(schedule.getEndTime())
                                && toSeconds(schedule.getStartTime()) <= record.endSec) {
                            operations.add(ContentProviderOperation.newUpdate(
                                    TvContract.buildProgramUri(record.id))
                                    .withValues(buildProgramValues(schedule, stationRowIds.valueAt(stationIndex)))
                                    .build());
                            recordIndex++;
                            scheduleIndex++;
                        } else if (record.endSec >= toSeconds(schedule.getEndTime())) {
                            insert = true;
                            scheduleIndex++;
                        } else {
                            operations.add(ContentProviderOperation.newDelete(
                                    TvContract.buildProgramUri(record.id))
                                    .build());
                            recordIndex++;
                        }
                    } else {
                        // Stored rows are used up, so each remaining airing is inserted; rows
                        // still left when the airings run out stay in the provider.
                        insert = true;
                        scheduleIndex++;
                    }
                    if (insert) {
                        operations.add(ContentProviderOperation.newInsert(
                                TvContract.Programs.CONTENT_URI)
                                .withValues(buildProgramValues(schedule, stationRowIds.valueAt(stationIndex)))
                                .build());

                    }
                }
                // All changes for one station and page go in one batch; a failure is logged and
                // the sync moves on to the next station.
                if (!operations.isEmpty()) {
                    try {
                        contentResolver.applyBatch(TvContract.AUTHORITY, operations);
                    } catch (OperationApplicationException | RemoteException e) {
                        Log.e(TAG, "Fail", e);
                    }
                }
                if (isStopped()) {
                    return finishSync(true, false);
                }
            }
            if (isStopped()) {
                return finishSync(true, false);
            }
        }
        Log.i(TAG, "Sync complete");
        // duration is read again from the input data, so queueFull is true only for a live sync;
        // Result.success is returned without waiting for the posted runnable or the logo
        // downloads.
        mainHandler.post(new SyncFinishRunnable(logos, data.getInt("duration", -1) == 0, inputId));
        return Result.success();
    }
}
