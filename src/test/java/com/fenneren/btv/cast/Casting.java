package com.fenneren.btv.cast;

import com.fenneren.btv.AppDriver;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.StandInCastDevice;
import com.google.android.gms.cast.framework.media.StandInReceiver;
import org.json.JSONObject;

/** The cast device's side for the start command and the cast tests: the stand-in device's hooks by name. */
public final class Casting {
    private Casting() {
    }

    /** available | gone | connect | disconnect | finish | fail | other (another sender loads) | receiver (prints its state). */
    public static void command(AppDriver app, String what) throws Exception {
        switch (what) {
            // Also marks Play Services present, so "available" works after a reset.
            case "available": StandInCastDevice.setPlayServicesPresent(true); StandInCastDevice.setDeviceAvailable(true, null); break;
            case "gone": StandInCastDevice.setDeviceAvailable(false, null); break;
            case "connect": StandInCastDevice.connect(); break;
            case "disconnect": StandInCastDevice.disconnect(0); break;
            case "finish": StandInReceiver.finishItem(); break;
            case "fail": StandInReceiver.failItem(); break;
            case "other": StandInReceiver.senderLoads("http://127.0.0.1/other.m3u8", new JSONObject().put("user_id", "another-app")); break;
            // Unknown names, including "receiver", only pump and print the state.
            default: break;
        }
        // 1.5 s of pumping lets the receiver's callbacks reach the app before the caller checks
        // anything.
        app.pump(1500);
        System.out.println("receiver: " + receiver());
    }

    /** The receiver's player state, position and item, as one line. */
    public static String receiver() {
        MediaInfo info = StandInReceiver.getMediaInfo();
        return "state " + StandInReceiver.getPlayerState() + " idle " + StandInReceiver.getIdleReason() + " position "
                + StandInReceiver.getPosition() + " muted " + StandInReceiver.isMuted() + " tracks "
                + java.util.Arrays.toString(StandInReceiver.getActiveTrackIds()) + " item "
                + (info == null ? null : info.getContentId() + " " + info.getCustomData());
    }
}
