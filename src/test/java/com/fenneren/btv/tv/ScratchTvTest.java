package com.fenneren.btv.tv;

import android.media.tv.TvContract;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import com.fenneren.btv.TvSystem;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScratchTvTest {
    @BeforeClass
    public static void server() {
        StandInEnv.server();
    }

    private final AppDriver app = new AppDriver();

    @After
    public void close() {
        TvSystem.release();
        app.close();
    }

    @Test
    public void scratch() throws Exception {
        app.signIn("dvr@example.com", "secret12");
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TvSystem.setup(app);
        System.out.println("SCRATCH after setup: " + app.texts());
        boolean done = app.await(20000, () -> !(app.current() instanceof com.fenneren.btv.activity.live.LiveSetupActivity));
        System.out.println("SCRATCH done " + done + " toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("SCRATCH channels " + TvSystem.rows(app, TvContract.Channels.CONTENT_URI, TvContract.Channels._ID, TvContract.Channels.COLUMN_DISPLAY_NUMBER, TvContract.Channels.COLUMN_DISPLAY_NAME, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA));
        System.out.println("SCRATCH programs " + TvSystem.rows(app, TvContract.Programs.CONTENT_URI, TvContract.Programs._ID, TvContract.Programs.COLUMN_CHANNEL_ID, TvContract.Programs.COLUMN_TITLE, TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS, TvContract.Programs.COLUMN_CONTENT_RATING, TvContract.Programs.COLUMN_EPISODE_DISPLAY_NUMBER).size());
        app.pump(3000);
        TvSystem.tune(app, "2.1");
        app.await(15000, () -> TvSystem.events.contains("onVideoAvailable"));
        System.out.println("SCRATCH " + TvSystem.state());
    }
}
