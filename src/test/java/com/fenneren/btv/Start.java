package com.fenneren.btv;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the stand-in server, then the app's launcher activity under
 * Robolectric, driven by commands typed on standard input. Not a test: surefire does not pick it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Printed once at start and again for any word the switch in run does not know; each entry
     * names a case there with its arguments.
     */
    static final String HELP = "commands: shot FILE | text | type ID TEXT | tap ID | link ID [N] | ok | cancel"
            + " | back | menu ID | tab N | touch ID [N] | scroll ID DY | rotate land|port | browser | wait SECONDS | grant | deny | nolocation | location LAT LON ZIP | cast available|gone|connect|disconnect|finish|fail|other | key CODE | focus CHANGE | noisy | player | recording N | code EMAIL | help | quit"
            + " | status CODE [MESSAGE] | minversion V | expire | revoke | restart | opened | fail METHOD PATH"
            + " | tv setup|channels|tune NUMBER|cc on|off|volume V|lock NUMBER on|off|eop|state|release (the TV app and system, for the live channels input)"
            + " | blackout STATION [MESSAGE] (its airing now is blacked out; no message lifts it)"
            + " | authorize EMAIL on|off|zip (the server's location authorization: streams answer 403 when off)"
            + " | promo STATION (its airing now gets a promotional link) | analytics (records the server got)"
            + " | swipe ID N (the n-th row of a list, to the end) | toast | dvr EMAIL on|off (may record) | schedule EMAIL STATION N (n episodes)"
            + " | server EMAIL (the user's scheduled and recorded programs) | pull ID (pull to refresh)";

    /**
     * Runs before the test method, so the btv.* settings that StandInEnv sets already point at the
     * server when launch reads them.
     */
    @BeforeClass
    public static void server() {
        System.out.println("stand-in server on " + StandInEnv.server().baseUrl());
    }

    @Test
    public void run() throws Exception {
        AppDriver app = new AppDriver();
        app.launch();
        app.pump(3000);
        File shot = new File(System.getProperty("start.png", "target/screen.png"));
        app.shot(shot);
        System.out.println("screen: " + shot.getAbsolutePath());
        System.out.print(app.texts());
        System.out.println(HELP);
        // readLine blocks the test thread until a line arrives; null at the end of input ends the
        // loop and the test, as quit does.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // Splits into at most three words, so w[2] keeps the rest of the line: "status 503
            // Down for maintenance" gives w[2] = "Down for maintenance".
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    // A blank line trims to "", which the split leaves as w[0], so it is skipped
                    // without pumping.
                    case "": continue;
                    case "quit": return;
                    case "shot": app.shot(new File(w[1])); break;
                    // Does nothing by itself; the break leads to the pump and reprint below.
                    case "text": break;
                    case "type": app.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "tap": app.tap(w[1]); break;
                    case "link": app.link(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0); break;
                    // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
                    case "ok": app.dialogButton(-1); break;
                    case "cancel": app.dialogButton(-2); break;
                    case "back": app.back(); break;
                    case "menu": app.menu(w[1]); break;
                    case "rotate": app.rotate(w[1]); break;
                    case "browser": app.browser(); break;
                    // Converts seconds to milliseconds: "wait 1.5" pumps 1500 ms, then the usual
                    // 500 ms follows.
                    case "wait": app.pump((long) (Double.parseDouble(w[1]) * 1000)); break;
                    case "tab": app.tab(Integer.parseInt(w[1])); break;
                    case "touch": app.touch(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0); break;
                    case "scroll": app.scroll(w[1], Integer.parseInt(w[2])); break;
                    case "grant": app.grant(); break;
                    case "deny": app.deny(); break;
                    case "nolocation": app.locationOff(); break;
                    case "cast": com.fenneren.btv.cast.Casting.command(app, w[1]); break;
                    // "location 33.7 -84.4 30301" gives w[2] = "-84.4 30301", which is split again
                    // into longitude and zip code.
                    case "location": app.location(Double.parseDouble(w[1]), Double.parseDouble(w[2].split(" ")[0]), w[2].split(" ")[1]); break;
                    case "key": app.mediaKey(Integer.parseInt(w[1])); break;
                    case "focus": app.audioFocus(Integer.parseInt(w[1])); break;
                    case "noisy": app.noisy(); break;
                    case "recording": app.recording(Integer.parseInt(w[1])); break;
                    // Cases ending in continue only print a value or change the server, so they
                    // skip the pump and the reprint of the screen.
                    case "player": System.out.println("player: " + app.playback()); continue;
                    case "code": System.out.println("reset code: " + StandInEnv.server().lastResetCode(w[1])); continue;
                    case "status": StandInEnv.server().setSystemStatus(Integer.parseInt(w[1]), w.length > 2 ? w[2] : "OK"); continue;
                    case "minversion": StandInEnv.server().setMinVersion(w[1]); continue;
                    case "expire": StandInEnv.server().expireAccessTokens(); continue;
                    case "revoke": StandInEnv.server().revokeRefreshTokens(); continue;
                    case "restart": app.restart(); break;
                    // The key joins method and path with one space, as in "GET /path", and is
                    // passed with a count of 1.
                    case "fail": StandInEnv.server().failNext(w[1] + " " + w[2], 1); continue;
                    // "zip" passes null, "on" passes true and any other word passes false.
                    case "authorize": StandInEnv.server().setLocationAuthorization(w[1], w[2].equals("zip") ? null : w[2].equals("on")); continue;
                    // Divides the current time by 1000 to give epoch seconds, so airingIdAt picks
                    // the station's airing on now; with no message an empty string is passed.
                    case "blackout": StandInEnv.server().setBlackout(StandInEnv.server().airingIdAt(Integer.parseInt(w[1]), System.currentTimeMillis() / 1000), w.length > 2 ? w[2] : ""); continue;
                    case "promo": StandInEnv.server().setPromotionalLink(StandInEnv.server().airingIdAt(Integer.parseInt(w[1]), System.currentTimeMillis() / 1000), 1); continue;
                    case "swipe": app.swipe(w[1], Integer.parseInt(w[2])); break;
                    case "pull": app.pull(w[1]); break;
                    case "toast": System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); continue;
                    case "dvr": StandInEnv.server().setScheduleRecordings(w[1], w[2].equals("on")); continue;
                    case "schedule": StandInEnv.server().scheduleEpisodes(w[1], Integer.parseInt(w[2].split(" ")[0]), Integer.parseInt(w[2].split(" ")[1])); continue;
                    case "server": System.out.println(StandInEnv.server().describeRecordings(w[1])); continue;
                    case "analytics": StandInEnv.server().analyticsRecords().forEach(r -> System.out.println("analytics: " + r.stream() + " " + r.data())); continue;
                    // substring(2) drops the leading "tv"; TvSystem.command trims what is left
                    // before it splits.
                    case "tv": System.out.print(TvSystem.command(app, line.trim().substring(2))); continue;
                    case "opened": System.out.println("opened: " + (app.external.isEmpty() ? null : app.external.get(app.external.size() - 1).getData())); continue;
                    default: System.out.println(HELP); continue;
                }
                app.pump(500);
                System.out.print(app.texts());
            } catch (Exception e) {
                System.out.println("error: " + e);
                e.printStackTrace(System.out);
            }
        }
    }
}
