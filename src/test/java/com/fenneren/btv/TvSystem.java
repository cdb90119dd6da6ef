package com.fenneren.btv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.tv.ITvInputSessionCallback;
import android.media.tv.TvContract;
import android.media.tv.TvInputService;
import android.net.Uri;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import com.fenneren.btv.activity.live.LiveSetupActivity;
import com.fenneren.btv.media.live.BtvLiveService;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import stubs.tv.StandInTvProvider;

/**
 * Plays the system's part for the app's live channels input: the system TV provider (the
 * stand-in, under android.media.tv), the process's WorkManager (which the merged manifest's
 * startup provider would start) and the TV app, which starts the input's setup screen and opens,
 * tunes and controls a session of its TvInputService. Used by the tv tests and the start command.
 */
public final class TvSystem {
    /** The input id the system gives the app's TvInputService: its component's short name. */
    public static final String INPUT_ID = "com.fenneren.btv/.media.live.BtvLiveService";
    /** What the session told the TV app, oldest first, e.g. "onVideoUnavailable [1]". */
    public static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * One service and session per JVM, shared across tests until release() clears them.
     */
    private static ServiceController<BtvLiveService> service;
    private static TvInputService.Session session;

    private TvSystem() {
    }

    /** The TV provider of this run, registered under android.media.tv on first use. */
    public static ContentProvider provider() {
        // Looked up by URI, so the provider is built and registered under the TV authority only on
        // first use in a run.
        ContentProvider p = ShadowContentResolver.getProvider(TvContract.Channels.CONTENT_URI);
        if (p == null) {
            ProviderInfo info = new ProviderInfo();
            info.authority = TvContract.AUTHORITY;
            p = Robolectric.buildContentProvider(StandInTvProvider.class).create(info).get();
        }
        return p;
    }

    /** Starts the app process's WorkManager, as androidx.startup does, once per application. */
    public static void workManager(AppDriver app) {
        // Rebuilt when none exists or when it belongs to an earlier test's application.
        if (!WorkManager.isInitialized() || WorkManagerImpl.getInstance().getApplicationContext() != app.app()) {
            // the app runs in its default process (named after the package), where WorkManager's schedulers run work
            app.app().getApplicationInfo().processName = app.app().getPackageName();
            org.robolectric.shadows.ShadowApplication.setProcessName(app.app().getPackageName());
            // and the device's network is up and validated, as work that needs a network waits for
            android.net.ConnectivityManager cm = app.app().getSystemService(android.net.ConnectivityManager.class);
            android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
            org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
            org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // Without an internet-capable, validated active network, work with a network
            // constraint would never start.
            org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            // Replaces the process-wide instance, so WorkManager.getInstance returns this
            // application's manager.
            WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app.app(), new Configuration.Builder().setMinimumLoggingLevel(android.util.Log.VERBOSE).build()));
        }
    }

    /** The TV app starts the input's setup screen (the tv-input xml's setupActivity) for its input id. */
    public static void setup(AppDriver app) {
        // The provider and WorkManager must exist before the setup screen starts, since setup
        // syncs channels into the provider.
        provider();
        workManager(app);
        app.deliver(new Intent(app.app(), LiveSetupActivity.class).putExtra(android.media.tv.TvInputInfo.EXTRA_INPUT_ID, INPUT_ID));
    }

    /** Rows of the provider (channels or programs uri), each as "column=value" texts. */
    public static List<String> rows(AppDriver app, Uri uri, String... columns) {
        List<String> out = new java.util.ArrayList<>();
        // A null cursor gives an empty list.
        try (Cursor c = app.app().getContentResolver().query(uri, columns, null, null, null)) {
            while (c != null && c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // A blob is shown as the int in its first four bytes, big-endian. A blob
                    // shorter than four bytes throws.
                    b.append(i > 0 ? " " : "").append(c.getColumnName(i)).append('=').append(c.getType(i) == Cursor.FIELD_TYPE_BLOB
                            ? java.nio.ByteBuffer.wrap(c.getBlob(i)).getInt() : c.getString(i));
                }
                out.add(b.toString());
            }
        }
        return out;
    }

    /** The channel row of a display number or name ("2.1" or "KLKA"); -1 when there is none. */
    public static long channel(AppDriver app, String numberOrName) {
        // When several rows match, the first the provider returns wins.
        try (Cursor c = app.app().getContentResolver().query(TvContract.buildChannelsUriForInput(INPUT_ID),
                new String[]{TvContract.Channels._ID}, TvContract.Channels.COLUMN_DISPLAY_NUMBER + " = ? OR "
                        + TvContract.Channels.COLUMN_DISPLAY_NAME + " = ?", new String[]{numberOrName, numberOrName}, null)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** The user locks or unlocks a channel in the TV settings. */
    public static void lock(AppDriver app, String channel, boolean locked) {
        ContentValues v = new ContentValues();
        v.put(TvContract.Channels.COLUMN_LOCKED, locked ? 1 : 0);
        app.app().getContentResolver().update(TvContract.buildChannelUri(channel(app, channel)), v, null, null);
        app.pump(300);
    }

    /** The TV app's session of the input, created (and its callback set) on first use. */
    public static TvInputService.Session session(AppDriver app) throws Exception {
        if (session == null) {
            provider();
            service = Robolectric.buildService(BtvLiveService.class).create();
            session = service.get().onCreateSession(INPUT_ID);
            // Left null on failure, so a later call tries again once a user has signed in.
            if (session == null) {
                throw new IllegalStateException("no session: not signed in");
            }
            // Every call the session makes on its callback is recorded in events as its method
            // name and arguments.
            Method init = TvInputService.Session.class.getDeclaredMethod("initialize", ITvInputSessionCallback.class);
            init.setAccessible(true);
            init.invoke(session, Proxy.newProxyInstance(TvSystem.class.getClassLoader(), new Class<?>[]{ITvInputSessionCallback.class},
                    (proxy, m, args) -> {
                        events.add(m.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                        return null;
                    }));
        }
        return session;
    }

    /** The TV app tunes its session to a synced channel (display number or name). */
    public static void tune(AppDriver app, String channel) throws Exception {
        long row = channel(app, channel);
        if (row < 0) {
            throw new IllegalArgumentException("no synced channel " + channel);
        }
        session(app).onTune(TvContract.buildChannelUri(row), null);
        app.pump(500);
    }

    /** The session's ExoPlayer (inside its LivePlayer). */
    public static com.google.android.exoplayer2.ExoPlayer player() throws Exception {
        Object live = field(session, "player");
        return (com.google.android.exoplayer2.ExoPlayer) field(live, "player");
    }

    /** The session's overlay (subtitle) view, once the TV app has asked for it. */
    public static android.view.View subtitles() throws Exception {
        return (android.view.View) field(field(session, "player"), "subtitleView");
    }

    private static Object field(Object o, String name) throws Exception {
        // Looks only at the runtime class's own fields, not a superclass's. A session must already
        // exist.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The live stream's end, as the session's player hears it from ExoPlayer. */
    public static void streamEnds(AppDriver app) throws Exception {
        ((com.google.android.exoplayer2.Player.Listener) field(session, "player"))
                .onPlaybackStateChanged(com.google.android.exoplayer2.Player.STATE_ENDED);
        app.pump(500);
    }

    /** What the session and its player are doing, for the start command. */
    public static String state() throws Exception {
        if (session == null) {
            return "no session\n";
        }
        com.google.android.exoplayer2.ExoPlayer p = player();
        com.google.android.exoplayer2.MediaItem item = p.getCurrentMediaItem();
        return "tv session: " + events + "\nplayer: state " + p.getPlaybackState() + ", playWhenReady " + p.getPlayWhenReady()
                + ", volume " + p.getVolume() + ", stream " + (item == null ? null : item.localConfiguration.uri)
                + (subtitles() == null ? "" : ", captions " + (subtitles().getVisibility() == android.view.View.VISIBLE ? "shown" : "hidden")) + "\n";
    }

    /**
     * Each completed sync's logo downloads (a task that waits on the main looper) have ended: a
     * test that ended before would leave it blocking the later tests' tasks.
     */
    private static boolean logosDone() {
        // Counts log lines. Done catching up with synced means no logo download is left pending.
        int synced = 0, done = 0;
        for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogs()) {
            synced += "Sync complete".equals(l.msg) ? 1 : 0;
            done += "Sync logos complete".equals(l.msg) ? 1 : 0;
        }
        return done >= synced;
    }

    /** Ends the sync work still queued or running (the daily sync a live sync queues), waits until none runs and the logos are in. */
    public static void settle(AppDriver app) throws Exception {
        if (WorkManager.isInitialized() && WorkManagerImpl.getInstance().getApplicationContext() == app.app()) {
            WorkManagerImpl wm = WorkManagerImpl.getInstance();
            // Waiting on the result ensures the cancellation is recorded before the processor is
            // polled.
            wm.cancelAllWork().getResult().get();
            if (!app.await(60000, () -> !wm.getProcessor().hasWork())) {
                throw new IllegalStateException("sync still running");
            }
        }
        // A timeout here is ignored, unlike the sync wait above.
        app.await(30000, TvSystem::logosDone);
    }

    /**
     * The start command's "tv" commands: setup | channels | tune NUMBER | cc on|off | volume V |
     * lock NUMBER on|off | eop (the stream ends) | state | release.
     */
    public static String command(AppDriver app, String args) throws Exception {
        String[] w = args.trim().split("\\s+");
        switch (w[0]) {
            case "setup":
                setup(app);
                // Setup is done once the setup screen is no longer the current activity.
                app.await(60000, () -> !(app.current() instanceof LiveSetupActivity));
                settle(app);
                return "toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\n";
            case "channels":
                List<String> out = rows(app, TvContract.buildChannelsUriForInput(INPUT_ID), TvContract.Channels._ID,
                        TvContract.Channels.COLUMN_DISPLAY_NUMBER, TvContract.Channels.COLUMN_DISPLAY_NAME,
                        TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA, TvContract.Channels.COLUMN_LOCKED);
                return String.join("\n", out) + "\nprograms: " + rows(app, TvContract.Programs.CONTENT_URI, TvContract.Programs._ID).size() + "\n";
            // Events accumulate until release(), so an onVideoAvailable from an earlier tune ends
            // this wait at once.
            case "tune": tune(app, w[1]); app.await(15000, () -> events.stream().anyMatch(e -> e.startsWith("onVideoAvailable"))); break;
            // The overlay view is created first, as the subtitle view exists only once the TV app
            // has asked for it.
            case "cc": session(app).onCreateOverlayView(); session(app).onSetCaptionEnabled("on".equals(w[1])); break;
            case "volume": session(app).onSetStreamVolume(Float.parseFloat(w[1])); break;
            case "lock": lock(app, w[1], "on".equals(w[2])); app.pump(500); break;
            case "eop": streamEnds(app); break;
            case "release": release(); return "released\n";
            default: break;
        }
        app.pump(300);
        return state();
    }

    /** The TV app closes the session and unbinds the service. */
    public static void release() {
        // Safe to call twice. Events are cleared even without a session.
        if (session != null) {
            session.onRelease();
            service.destroy();
            session = null;
            // Nulled so the next session() builds a new service and session.
            service = null;
        }
        events.clear();
    }
}
