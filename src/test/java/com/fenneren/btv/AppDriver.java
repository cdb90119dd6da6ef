package com.fenneren.btv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the system's part for the app under Robolectric: launches the launcher activity, starts
 * the activities the app starts, lets real time pass on the main looper (so network replies are
 * delivered), and finds, taps and types into views by their resource id names. Used by the tests
 * and by the start command.
 */
public final class AppDriver {
    /**
     * The head is the front activity (push, peek and pop use it); the tail is the first one
     * launched.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Intents the app sent outside itself (browser, store), newest last. */
    public final List<Intent> external = new ArrayList<>();

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity, as the launcher would. */
    public Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        start(intent);
        // Gives the launcher 300 ms of looper time, then returns whatever is on top, which may
        // already be a later activity.
        pump(300);
        return current();
    }

    public Activity current() {
        // Null before launch and once every activity has finished.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // An implicit intent counts as the app's only if it resolves to an activity in this
        // package.
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(app().getPackageName())) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // Anything outside the app (browser, store, other apps) is recorded, not started.
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            external.add(intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            // An activity whose launch mode is not standard gets the intent on its existing
            // instance, wherever it sits in the stack, and nothing is pushed.
            for (ActivityController<? extends Activity> c : stack) {
                if (c.get().getClass() == cls && isSingle(cls)) {
                    c.newIntent(intent);
                    return;
                }
            }
            // The old top is paused and stopped before the new one is created and resumed.
            if (!stack.isEmpty()) {
                stack.peek().pause().stop();
            }
            // setup() runs create, start, postCreate, resume and visible.
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isSingle(Class<?> cls) {
        try {
            // launchMode 0 is standard; singleTop, singleTask and singleInstance count alike here.
            // An activity not found counts as standard.
            return app().getPackageManager().getActivityInfo(new ComponentName(app(), cls), 0).launchMode != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Hands an intent to the running activity of its class, as the system does for singleTask. */
    public void deliver(Intent intent) {
        start(intent);
        pump(100);
    }

    /** Lets ms of real time pass while running the main looper, and follows started and finished activities. */
    public void pump(long ms) {
        // A do-while, so even ms 0 runs one round.
        long end = System.currentTimeMillis() + ms;
        do {
            // Advances the looper's clock by 20 ms, matching the 20 ms of real sleep below, so
            // delayed posts and network replies keep pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next;
            // Activities the app started in that round are taken in order; one started from
            // another's onCreate is picked up by the same loop.
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                start(next);
            }
            // Iterates a copy because the stack is changed inside the loop.
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c != stack.peek() && c.get().isFinishing()) { // finished under the top one: gone
                    stack.remove(c);
                    c.destroy();
                }
            }
            // A finishing top is destroyed and the one below restarted and resumed, repeated while
            // several finish together.
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
            try {
                // The real sleep lets network threads post their replies to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until the condition holds or the time is up; true when it holds. */
    public boolean await(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before any pumping, so it returns true at once if it already
        // holds. It may overrun the deadline by one 50 ms pump.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump(50);
        }
        return true;
    }

    public Dialog dialog() {
        // Only the newest dialog is looked at; an older one still showing beneath it is not found.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public int id(String name) {
        // getIdentifier returns 0 for an unknown name; that becomes an error naming it.
        int id = app().getResources().getIdentifier(name, "id", app().getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /** The shown view with that id name: in the open dialog first, then in the current activity. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String idName) {
        int id = id(idName);
        Dialog d = dialog();
        // A view in the dialog wins over the activity's.
        View v = d != null ? d.findViewById(id) : null;
        if (v == null && current() != null) {
            // A shown view wins, so a hidden tab's copy of the id is passed over.
            v = shown(current().getWindow().getDecorView(), id);
        }
        if (v == null && current() != null) {
            // Last resort: findViewById may return a hidden view.
            v = current().findViewById(id);
        }
        if (v == null) {
            throw new IllegalStateException("no view " + idName + " on screen");
        }
        return (T) v;
    }

    /** The first shown view with that id (a hidden tab may hold one too). */
    private static View shown(View v, int id) {
        // A hidden view and its subtree are skipped; a shown view with the id is returned without
        // searching below it.
        if (!v.isShown() || v.getId() == id) {
            return v.isShown() ? v : null;
        }
        // Depth-first in child order, so the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void tap(String idName) {
        View v = view(idName);
        // performClick returns false when the view has no click listener, which fails the step.
        if (!v.performClick()) {
            throw new IllegalStateException(idName + " did not take the click");
        }
        pump(100);
    }

    public void type(String idName, String text) {
        TextView v = view(idName);
        // setText runs the view's text watchers as typing would; the looper then runs what they
        // posted.
        v.setText(text);
        pump(50);
    }

    /** Clicks the n-th link (ClickableSpan) in a text view. */
    public void link(String idName, int n) {
        TextView v = view(idName);
        // n indexes what getSpans returns; an n out of range throws.
        ClickableSpan[] spans = ((Spanned) v.getText()).getSpans(0, v.getText().length(), ClickableSpan.class);
        spans[n].onClick(v);
        pump(100);
    }

    /** Presses a button of the open dialog: -1 positive, -2 negative. */
    public void dialogButton(int which) {
        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. A dialog that is
        // neither AlertDialog fails the cast.
        Dialog d = dialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which) // the player's own dialogs
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        pump(100);
    }

    public void back() {
        if (dialog() != null) {
            dialog().onBackPressed(); // the system hands the key to the window on top
        } else {
            current().onBackPressed();
        }
        pump(100);
    }

    /**
     * Does the browser's part of a hosted login: opens the last external URL on the server
     * without following its redirect, and hands the redirect to the app as a new intent.
     */
    public void browser() throws Exception {
        // The newest external intent is taken; it must be the sign-in page that was sent to the
        // browser.
        Intent last = external.get(external.size() - 1);
        HttpURLConnection c = (HttpURLConnection) new URL(last.getData().toString()).openConnection();
        // Redirects are not followed, so the Location header of the first reply is read.
        c.setInstanceFollowRedirects(false);
        // This sends the request; it returns null when the reply has no Location header.
        String location = c.getHeaderField("Location");
        c.disconnect();
        if (location == null) {
            throw new IllegalStateException("no redirect from " + last.getData() + ": " + c.getResponseCode());
        }
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
        // The app's package keeps resolution inside the app, so start() takes the intent instead
        // of recording it as external.
        redirect.addCategory(Intent.CATEGORY_BROWSABLE);
        redirect.setPackage(app().getPackageName());
        deliver(redirect);
    }

    /** The texts on screen, one line each, with their view id names. */
    public String texts() {
        StringBuilder b = new StringBuilder();
        if (current() != null) {
            // Activity texts come first under its simple class name, then the dialog's.
            b.append("[").append(current().getClass().getSimpleName()).append("]\n");
            collect(current().getWindow().getDecorView(), b);
        }
        Dialog d = dialog();
        if (d != null) {
            b.append("[dialog]\n");
            collect(d.getWindow().getDecorView(), b);
        }
        return b.toString();
    }

    private void collect(View v, StringBuilder b) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Views without an id (View.NO_ID is -1) are listed as "-".
            String name = v.getId() > 0 ? app().getResources().getResourceEntryName(v.getId()) : "-";
            b.append(name).append(": ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }

    /** Signs in through the sign-in form, as a user would, and waits for the main screen. */
    public Activity signIn(String email, String password) {
        // Launches only when nothing runs; otherwise the greeting screen must already be on top.
        if (current() == null) {
            launch();
        }
        // The greeting text's first link must lead to the form with the email fields.
        link("textGreeting", 0);
        type("edit_email", email);
        type("edit_password", password);
        tap("button_email_auth");
        // Waits up to 20 s; on failure the message carries the screen's texts.
        if (!await(20000, () -> current() instanceof com.fenneren.btv.activity.MainActivity)) {
            throw new IllegalStateException("no main screen after sign-in:\n" + texts());
        }
        // 500 ms more for the main screen's first loads.
        pump(500);
        return current();
    }

    /** Picks an item of the current activity's options menu by its id name. */
    public void menu(String idName) {
        // An item in the toolbar's menu is run as the toolbar would run it, and a disabled one
        // fails. Any other id goes to onOptionsItemSelected as a RoboMenuItem holding only the id.
        android.view.MenuItem shown = menuItem(idName);
        if (shown != null) {
            if (!shown.isEnabled()) {
                throw new IllegalStateException(idName + " is disabled");
            }
            ((androidx.appcompat.widget.Toolbar) current().findViewById(id("action_bar"))).getMenu().performIdentifierAction(shown.getItemId(), 0);
            pump(200);
            return;
        }
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(id(idName));
        current().onOptionsItemSelected(item);
        pump(200);
    }

    /** The item of the action bar's menu (as the app built it, with its fragments' items), or null. */
    public android.view.MenuItem menuItem(String idName) {
        View bar = current().findViewById(id("action_bar"));
        // Null when the action bar view is not a Toolbar or its menu lacks the id.
        return bar instanceof androidx.appcompat.widget.Toolbar ? ((androidx.appcompat.widget.Toolbar) bar).getMenu().findItem(id(idName)) : null;
    }

    /** Selects the n-th tab of the main screen. */
    public void tab(int n) {
        ((com.google.android.material.tabs.TabLayout) view("tabs")).getTabAt(n).select();
        pump(300);
    }

    /** Touches the n-th child of a view group at its centre, as a finger tap (down, up) would. */
    public void touch(String idName, int n) {
        ViewGroup g = view(idName);
        View c = g.getChildAt(n);
        // Child positions are in the group's content, so the group's scroll is taken off. Example:
        // child top 400, height 100, scrollY 300 gives y 150.
        float x = c.getLeft() - g.getScrollX() + c.getWidth() / 2f, y = c.getTop() - g.getScrollY() + c.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // Both events share down time t; the up follows 50 ms later, well under the long-press
        // timeout, so it counts as a tap.
        g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        pump(300);
    }

    /** Drags a view's content up by dy pixels (later in the guide), as a finger would, and lets go without a fling. */
    public void scroll(String idName, int dy) {
        View v = view(idName);
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) { // the finger rests at the end, so no fling follows
            // The finger moves a tenth of dy per step for ten steps, then holds still. Example: dy
            // 600 moves 60 px every 50 ms until it is 600 px up.
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50 * i, android.view.MotionEvent.ACTION_MOVE, x, y - dy * Math.min(i, 10) / 10f, 0));
        }
        // Up at t + 1000, 50 ms after the last move, at the final point.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, x, y - dy, 0));
        pump(300);
    }

    /** Swipes the n-th row of a list (from the top) towards its end edge, as a finger would, and lets go past half the row. */
    public void swipe(String idName, int n) {
        ViewGroup g = view(idName);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            rows.add(g.getChildAt(i));
        }
        // Sorted by top, since a list's child order need not match screen order.
        rows.sort(java.util.Comparator.comparingInt(View::getTop));
        View c = rows.get(n);
        // Starts a fifth of the way in and moves 7% of the width per 40 ms step. Ten steps and the
        // up reach 70% of the width, past half the row.
        float x = c.getLeft() + c.getWidth() / 5f, y = c.getTop() + c.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40 * i, android.view.MotionEvent.ACTION_MOVE, x + c.getWidth() * 0.07f * i, y, 0));
        }
        g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 440, android.view.MotionEvent.ACTION_UP, x + c.getWidth() * 0.7f, y, 0));
        // A full second of looper time for the row's animation and what follows it.
        pump(1000);
    }

    /**
     * Pulls a SwipeRefreshLayout down past its trigger and lets go. The end of its spinner's animation
     * reaches the view from the drawing pass, which Robolectric does not run, so that call is made here.
     */
    public void pull(String idName) throws Exception {
        // A negative dy drags the content down, here by 600 px.
        scroll(idName, -600);
        // View.onAnimationEnd is protected, hence the reflection.
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout g = view(idName);
        for (int pass = 0; pass < 2; pass++) { // the spinner's move in, then its scale down once the app stops it
            for (int i = 0; i < g.getChildCount(); i++) {
                // Matched by simple name because CircleImageView is not public.
                if (g.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                    end.invoke(g.getChildAt(i));
                }
            }
            // The result is not checked: a refresh still running after 5 s goes on to the next
            // pass.
            await(5000, () -> !g.isRefreshing());
        }
        pump(300);
    }

    /**
     * Grants the location, stands at a place with that zip code and signs in, with the seed's blackout of
     * station 102 lifted for the next hour: the main screen plays the first station live.
     */
    public void signInAt(String zip, String email) {
        long now = System.currentTimeMillis() / 1000;
        // Clears the blackout of the station-102 airings found at now and at now + 1800 s (epoch
        // seconds), two points in the coming hour.
        for (long t = now; t < now + 3600; t += 1800) {
            StandInEnv.server().setBlackout(StandInEnv.server().airingIdAt(102, t), "");
        }
        // Granted before sign-in, since the main screen asks for location as it starts.
        grant();
        location(33.749, -84.388, zip);
        signIn(email, "secret12");
    }

    /** Grants the location permissions, as the user would in the system's dialog (before the main screen starts). */
    public void grant() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The user refuses the location permissions in the system's dialog the main screen asked for. */
    public void deny() {
        shadowOf(app()).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the last request is answered; with none, only the permission state changes.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(current()).getLastRequestedPermission();
        if (r != null) {
            // Every permission in that request is answered as denied.
            int[] denied = new int[r.requestedPermissions.length];
            java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
            current().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, denied);
        }
        pump(300);
    }

    /** The user switches location off in the system's settings: every provider off, as the system broadcasts it. */
    public void locationOff() {
        android.location.LocationManager lm = app().getSystemService(android.location.LocationManager.class);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        // Both providers and the location switch go off together.
        shadowOf(lm).setLocationEnabled(false);
        pump(300);
    }

    /** Puts the device at a place: the network provider reports it and the geocoder names its zip code. */
    public void location(double latitude, double longitude, String zip) {
        android.location.Address a = new android.location.Address(java.util.Locale.US);
        a.setCountryCode("US");
        a.setPostalCode(zip);
        // The geocoder is given this one US address, so the zip is the only part that varies
        // between calls.
        StandInGeocoder.setAddresses(java.util.Collections.singletonList(a));
        android.location.LocationManager lm = app().getSystemService(android.location.LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        android.location.Location l = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // Accuracy, time and elapsed realtime make the location complete, as Location.isComplete
        // requires.
        l.setAccuracy(100f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        pump(300);
    }

    /** Presses a media key (KeyEvent code, e.g. 85 play/pause, 126 play, 127 pause) on a headset: the system's media button broadcast. */
    public void mediaKey(int keyCode) {
        // A press is a down and then an up, each its own broadcast, sent to this package only.
        for (int action : new int[] {android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
            app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app().getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new android.view.KeyEvent(action, keyCode)));
        }
        pump(300);
    }

    /** Tells the app's last audio focus request of a focus change (AudioManager.AUDIOFOCUS_*), as the system does. */
    public void audioFocus(int change) {
        // Newer requests carry an AudioFocusRequest holding the listener, older ones the listener
        // alone. There must be at least one request.
        org.robolectric.shadows.ShadowAudioManager.AudioFocusRequest r = shadowOf(playerAudio()).getLastAudioFocusRequest();
        (r.audioFocusRequest != null ? r.audioFocusRequest.getOnAudioFocusChangeListener() : r.listener).onAudioFocusChange(change);
        pump(300);
    }

    /** The audio manager the player asks for focus (the playback singleton keeps the one of the app it started in). */
    private android.media.AudioManager playerAudio() {
        try {
            // A static field; the controller keeps the manager it got when first used, which may
            // belong to an earlier test's application.
            java.lang.reflect.Field f = app.solrarel.MediaPlaybackController.class.getDeclaredField("audioManager");
            f.setAccessible(true);
            return (android.media.AudioManager) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The headphones come out: the system's AUDIO_BECOMING_NOISY broadcast. */
    public void noisy() {
        app().sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        pump(300);
    }

    /**
     * Opens the info dialog of the user's n-th finished recording (newest first), as the player's info
     * action does with MainActivity.showRecording: no screen of this app lists recorded programs.
     */
    public void recording(int n) {
        java.util.concurrent.atomic.AtomicReference<com.fenneren.btv.api.response.RecordingListResponse> got =
                new java.util.concurrent.atomic.AtomicReference<>();
        // One page of the list is fetched straight from the API, since no screen lists recordings.
        network.ApiProvider.recordingsApi().recordingList(null, null, 0, 20, 0, null, null, null).enqueue(
                new retrofit2.Callback<com.fenneren.btv.api.response.RecordingListResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.fenneren.btv.api.response.RecordingListResponse> call,
                            retrofit2.Response<com.fenneren.btv.api.response.RecordingListResponse> response) {
                        got.set(response.body());
                    }

                    @Override
                    public void onFailure(retrofit2.Call<com.fenneren.btv.api.response.RecordingListResponse> call, Throwable t) {
                        throw new IllegalStateException(t);
                    }
                });
        // Waits up to 10 s; a null body also ends in this timeout.
        if (!await(10000, () -> got.get() != null)) {
            throw new IllegalStateException("no recordings");
        }
        // the n-th of those that have ended (the newest may still be recording)
        java.util.List<com.fenneren.btv.api.model.RecordedSchedule> ended = new java.util.ArrayList<>();
        for (com.fenneren.btv.api.model.RecordedSchedule r : got.get().getItems()) {
            // An end time at or before now counts as ended.
            if (r.getEndTime().getTime() <= System.currentTimeMillis()) {
                ended.add(r);
            }
        }
        ((com.fenneren.btv.activity.MainActivity) current()).showRecording(ended.get(n), 1);
        pump(300);
    }

    /** The media session's playback state, as a controller sees it (null without a session). */
    public android.support.v4.media.session.PlaybackStateCompat playback() {
        // No active controller means no session, and null is returned.
        android.support.v4.media.session.MediaControllerCompat c = app.solrarel.MediaPlaybackController.INSTANCE.getActiveController();
        return c == null ? null : c.getPlaybackState();
    }

    /** Turns the device to "land" or "port", as the system does with a configuration change. */
    public void rotate(String orientation) {
        // The "+" adds to the current qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        // Only the top activity gets the change; those beneath it keep the old configuration.
        stack.peek().configurationChange(app().getResources().getConfiguration());
        pump(200);
    }

    /**
     * Ends every activity and starts the app again as a new process would: the session is read
     * back from preferences, the lineup and the splash wait start over.
     */
    public Activity restart() throws Exception {
        // Every activity ends first, so no screen sees the session cleared under it.
        while (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
        // The session fields are static; clearing them makes the in-memory state match a new
        // process.
        for (String field : new String[]{"authToken", "currentUser"}) {
            java.lang.reflect.Field f = app.auth.AuthManager.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        // restoreSession reads the session back from preferences; AiringManager.reset drops its
        // state, so the lineup loads again.
        for (Object o : new Object[]{app.auth.AuthManager.INSTANCE, app.solrarel.AiringManager.INSTANCE}) {
            java.lang.reflect.Method m = o.getClass().getDeclaredMethod(o instanceof app.auth.AuthManager ? "restoreSession" : "reset");
            m.setAccessible(true);
            m.invoke(o);
        }
        // Without this the startup screen would skip its wait.
        common.StartupDelay.setElapsed(false);
        return launch();
    }

    /** Ends every activity and the session, so the next test starts signed out. */
    public void close() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.pop();
            // Each is closed on its own, so one failure does not leave the others open.
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already stopped or destroyed
            }
        }
        // Signing out clears the session, so the next test starts at sign-in.
        if (app.auth.AuthManager.INSTANCE.isSignedIn()) {
            app.auth.AuthManager.INSTANCE.signOut();
        }
        // Runs what the destroys and the sign-out posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the screen (and an open dialog over it) to a PNG file. */
    public void shot(File file) throws Exception {
        View root = current().getWindow().getDecorView();
        // Needs a laid-out window; a zero width or height makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
            // The dialog is drawn centred. Example: screen 1080×1920, dialog 800×600 gives an
            // offset of 140, 660.
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        // Creates missing parent folders; an existing file is overwritten.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
