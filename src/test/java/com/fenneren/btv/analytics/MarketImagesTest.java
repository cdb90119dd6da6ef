package com.fenneren.btv.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import app.net.ImageLoaders;
import com.bumptech.glide.Glide;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import com.fenneren.btv.activity.StartupActivity;
import com.fenneren.btv.util.PreferencesHelper;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The market's splash and logo images, and image loading, from sign-in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MarketImagesTest {
    /**
     * The server's base URL, read once per class for building image URLs.
     */
    private static String base;

    @BeforeClass
    public static void server() {
        base = StandInEnv.server().baseUrl();
    }

    private final AppDriver app = new AppDriver();

    @After
    public void close() {
        app.close();
    }

    private boolean saved(String key) {
        String name = PreferencesHelper.getString(key, null);
        // Counts as saved only when the preference names a file with content; a missing file has
        // length 0.
        return name != null && app.app().getFileStreamPath(name).length() > 0;
    }

    /** The URLs in the app's HTTP cache: only requests made with the app's OkHttp client land there. */
    private static List<String> cached() {
        List<String> urls = new ArrayList<>();
        try {
            // Reading the cache's URLs can throw IOException, which is turned into a test failure
            // here.
            for (Iterator<String> it = ImageLoaders.getClient().cache().urls(); it.hasNext(); ) {
                urls.add(it.next());
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return urls;
    }

    /**
     * After the first sign-in the market's splash and logo are downloaded and saved, the guide's
     * station logos load through Glide with the app's client, and the next start shows the saved splash.
     */
    @Test
    public void savesSplashAndLogoAndShowsTheSplashOnTheNextStart() throws Exception {
        // Glide keeps the images earlier tests of this JVM loaded (these logos too): start it cold
        Glide.get(app.app()).clearMemory();
        // Glide's disk cache can be cleared only off the main thread. Joining makes sure the cache
        // is empty before sign-in starts.
        Thread clear = new Thread(() -> Glide.get(app.app()).clearDiskCache());
        clear.start();
        clear.join();
        app.signIn("basic@example.com", "secret12");
        assertTrue(app.await(10000, () -> saved("image_splash") && saved("image_logo")));
        // The splash is stored under this file name.
        assertEquals("splash.png", PreferencesHelper.getString("image_splash", null));

        app.tab(1); // the guide: the market's stations with their logos
        for (String station : new String[]{"201", "202"}) {
            String url = base + "/images/stations/" + station + ".png";
            // Glide loads asynchronously, so this polls; a failure lists what the cache does hold.
            assertTrue(url + " not loaded with the app's client: " + cached(), app.await(10000, () -> cached().contains(url)));
        }

        app.restart();
        assertTrue(app.current() instanceof StartupActivity);
        // The saved splash becomes the window background, and the market image stays hidden.
        assertTrue(app.current().getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        assertEquals(View.GONE, app.current().findViewById(app.id("image_market")).getVisibility());
    }
}
