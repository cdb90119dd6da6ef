/*
 * Sends headset keys, audio focus changes and the unplugged headphones event to a playing live
 * session. Each one must pause playback, and the matching key or focus gain must start it again.
 * Every step waits for the reported playback state rather than for a fixed time.
 */
package com.fenneren.btv.playback;

import android.media.AudioManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import com.fenneren.btv.AppDriver;
import com.fenneren.btv.StandInEnv;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonsTest {
    @BeforeClass
    public static void server() {
        StandInEnv.server();
    }

    private final AppDriver app = new AppDriver();

    @After
    public void close() {
        app.close();
    }

    /** Headset keys reach the session; a passing loss of audio focus pauses until it comes back; unplugged headphones pause. */
    @Test
    public void mediaKeysAudioFocusAndNoisyHeadphones() {
        Watching.signedInAtHome(app);
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);

        app.mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        Watching.awaitState(app, PlaybackStateCompat.STATE_PAUSED);
        app.mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);

        // A transient loss pauses playback, and regaining focus resumes it with no key press.
        app.audioFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Watching.awaitState(app, PlaybackStateCompat.STATE_PAUSED);
        app.audioFocus(AudioManager.AUDIOFOCUS_GAIN);
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);

        app.noisy();
        Watching.awaitState(app, PlaybackStateCompat.STATE_PAUSED);
        // The play/pause key resumes playback after the pause caused by unplugging.
        app.mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Watching.awaitState(app, PlaybackStateCompat.STATE_PLAYING);
    }
}
