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
        pump(300);
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(app().getPackageName())) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            external.add(intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            for (ActivityController<? extends Activity> c : stack) {
                if (c.get().getClass() == cls && isSingle(cls)) {
                    c.newIntent(intent);
                    return;
                }
            }
            if (!stack.isEmpty()) {
                stack.peek().pause().stop();
            }
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isSingle(Class<?> cls) {
        try {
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
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                start(next);
            }
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until the condition holds or the time is up; true when it holds. */
    public boolean await(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump(50);
        }
        return true;
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public int id(String name) {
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
        View v = d != null ? d.findViewById(id) : null;
        if (v == null && current() != null) {
            v = current().findViewById(id);
        }
        if (v == null) {
            throw new IllegalStateException("no view " + idName + " on screen");
        }
        return (T) v;
    }

    public void tap(String idName) {
        View v = view(idName);
        if (!v.performClick()) {
            throw new IllegalStateException(idName + " did not take the click");
        }
        pump(100);
    }

    public void type(String idName, String text) {
        TextView v = view(idName);
        v.setText(text);
        pump(50);
    }

    /** Clicks the n-th link (ClickableSpan) in a text view. */
    public void link(String idName, int n) {
        TextView v = view(idName);
        ClickableSpan[] spans = ((Spanned) v.getText()).getSpans(0, v.getText().length(), ClickableSpan.class);
        spans[n].onClick(v);
        pump(100);
    }

    /** Presses a button of the open dialog: -1 positive, -2 negative. */
    public void dialogButton(int which) {
        Dialog d = dialog();
        ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        pump(100);
    }

    public void back() {
        current().onBackPressed();
        pump(100);
    }

    /**
     * Does the browser's part of a hosted login: opens the last external URL on the server
     * without following its redirect, and hands the redirect to the app as a new intent.
     */
    public void browser() throws Exception {
        Intent last = external.get(external.size() - 1);
        HttpURLConnection c = (HttpURLConnection) new URL(last.getData().toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        if (location == null) {
            throw new IllegalStateException("no redirect from " + last.getData() + ": " + c.getResponseCode());
        }
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
        redirect.addCategory(Intent.CATEGORY_BROWSABLE);
        redirect.setPackage(app().getPackageName());
        deliver(redirect);
    }

    /** The texts on screen, one line each, with their view id names. */
    public String texts() {
        StringBuilder b = new StringBuilder();
        if (current() != null) {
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
        if (current() == null) {
            launch();
        }
        link("textGreeting", 0);
        type("edit_email", email);
        type("edit_password", password);
        tap("button_email_auth");
        if (!await(20000, () -> current() instanceof com.fenneren.btv.activity.MainActivity)) {
            throw new IllegalStateException("no main screen after sign-in:\n" + texts());
        }
        pump(500);
        return current();
    }

    /** Picks an item of the current activity's options menu by its id name. */
    public void menu(String idName) {
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(id(idName));
        current().onOptionsItemSelected(item);
        pump(200);
    }

    /** Turns the device to "land" or "port", as the system does with a configuration change. */
    public void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        stack.peek().configurationChange(app().getResources().getConfiguration());
        pump(200);
    }

    /** Ends every activity and the session, so the next test starts signed out. */
    public void close() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.pop();
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already stopped or destroyed
            }
        }
        if (app.auth.AuthManager.INSTANCE.isSignedIn()) {
            app.auth.AuthManager.INSTANCE.signOut();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the screen (and an open dialog over it) to a PNG file. */
    public void shot(File file) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
