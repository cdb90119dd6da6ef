package com.fenneren.btv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.channels.ZipCodeFragment;
import com.fenneren.btv.activity.StartupActivity;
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

    @Test
    public void launcherShowsSplashWithZipCodeScreen() {
        AppDriver app = new AppDriver();
        StartupActivity activity = (StartupActivity) app.launch();
        app.pump(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(app.id("fragment_container")) instanceof ZipCodeFragment);
        assertEquals(android.view.View.VISIBLE, app.view("image_market").getVisibility());
    }
}
