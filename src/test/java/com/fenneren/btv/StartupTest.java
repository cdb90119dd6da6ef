package com.fenneren.btv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.channels.ZipCodeFragment;
import com.fenneren.btv.activity.StartupActivity;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @BeforeClass
    public static void server() {
        StandInEnv.server();
    }

    private final AppDriver app = new AppDriver();

    @After
    public void close() {
        app.close();
    }

    @Test
    public void launcherShowsSplashWithZipCodeScreen() {
        StartupActivity activity = (StartupActivity) app.launch();
        app.pump(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(app.id("fragment_container")) instanceof ZipCodeFragment);
        assertEquals(android.view.View.VISIBLE, app.view("image_market").getVisibility());
    }
}
