package com.fenneren.btv.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.fenneren.btv.api.model.Program;
import com.fenneren.btv.api.model.Station;
import com.fenneren.btv.api.model.SystemStatus;
import com.fenneren.btv.application.BtvApplication;
import com.google.android.gms.common.GoogleApiAvailability;

import app.solrarel.DialogState;
import app.solrarel.ListingItemUtilsKt;
import app.resids.ColorIds;
import app.resids.StringIds;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Application utility routines.  Provide easy access to static helper functions that
 * don't have another place they belong.
 */
public final class AppUtils {

    /**
     * Must be declared before TAG, which calls tagFor on it during static initialization.
     */
    public static final AppUtils instance = new AppUtils();
    public static final AppUtils INSTANCE = instance;
    public static final AppUtils Companion = instance;

    /**
     * These formats are shared static SimpleDateFormat instances, which are not thread-safe, so
     * callers should stay on one thread.
     */
    private static final SimpleDateFormat dateShortFormat = new SimpleDateFormat("MMM d", Locale.US);

    private static final SimpleDateFormat timeAmPmFormat = new SimpleDateFormat("h:mma", Locale.US);

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm", Locale.US);

    /**
     * Parsed in GMT with no zone suffix, so "2020-01-01T00:00:00" means midnight UTC.
     */
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    private static final SimpleDateFormat hourFormat = new SimpleDateFormat("ha", Locale.US);

    private static final String TAG = instance.tagFor(AppUtils.class);


    static {
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private AppUtils() {
    }

    /**
     * Show a simple toast with the given resource-id text, using Toast.Length_Short for the duration.
     *
     * @param resId - string resource ID of text to be displayed.
     */
    public static void showToastRes(int resId) {
        Toast.makeText(BtvApplication.Companion.requireApplication(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show a simple toast with the given text, using Toast.Length_Short for the duration.
     *
     * @param text - text to be displayed.
     */
    public static void showToast(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        Toast.makeText(BtvApplication.Companion.requireApplication(), text, Toast.LENGTH_SHORT).show();
    }


    /**
     * Show a toast with the given text using a specific gravity and x and y offsets.
     *
     * @param text - text to be displayed.
     * @param gravity - gravity for placing the toast in the layout.
     * @param xOffset - horizontal offset of the toast.
     * @param yOffset - vertical offset of the toast.
     * @param duration - Use Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showToastAt(String text, int gravity, int xOffset, int yOffset, int duration) {
        Intrinsics.checkNotNullParameter(text, "text");
        Toast toast = Toast.makeText(BtvApplication.Companion.requireApplication(), text, duration);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    /**
     * Get this application's version name.
     *
     * @return A {@link String} containing our version number.
     */
    public static String getVersionName() {
        try {
            var versionName = BtvApplication.Companion.requireApplication().getPackageManager().getPackageInfo(BtvApplication.Companion.requireApplication().getPackageName(), 0).versionName;
            Intrinsics.checkNotNullExpressionValue(versionName, "BtvApplication.instance.\u2026Name, 0\n    ).versionName");
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrows the checked exception unchecked; it can only occur if our own package
            // cannot be found.
            throw sneakyThrow(e);
        }
    }

    /**
     * Parse an ISO date string into java.util.Date.
     *
     * @param s - A {@link String} containing the date and time to parse.
     * @return A {@link Date} for the date and time string, or null if it cannot be parsed.
     */
    public static Date parseIsoDate(String s) {
        Date date;
        try {
            // Both a malformed string and a null string are caught here and result in null.
            date = isoDateFormat.parse(s);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing ISO date", e);
            date = null;
        }
        return date;
    }

    /**
     * Format a start time as a string.  The date is included when the start is not today,
     * and the year when it is in an earlier year.
     *
     * @param startTime - a Date start time of the program.
     * @return a string for the program start.
     */
    public static String formatStartTime(Date startTime) {

        Intrinsics.checkNotNullParameter(startTime, "startTime");

        StringBuilder sb = new StringBuilder(32);
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startTime);
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(new Date());
        // Both the day and the year are compared, so the same day-of-year in another year still
        // shows the date.
        if (startCal.get(Calendar.DAY_OF_YEAR) != nowCal.get(Calendar.DAY_OF_YEAR) || startCal.get(Calendar.YEAR) != nowCal.get(Calendar.YEAR)) {
            sb.append(dateShortFormat.format(startTime)).append(" ");
            // Only past years get the year appended; a start in a future year shows the month and
            // day alone.
            if (startCal.get(Calendar.YEAR) < nowCal.get(Calendar.YEAR)) {
                sb.append(startCal.get(Calendar.YEAR)).append(" ");
            }
        }
        // Whole hours drop the minutes: 3:00 PM renders as "3PM", and 3:15 PM as "3:15PM".
        if (startCal.get(Calendar.MINUTE) == 0) {
            sb.append(hourFormat.format(startTime));
        } else {
            sb.append(timeAmPmFormat.format(startTime));
        }
        return sb.toString();
    }

    /**
     * Format a duration between two date values into a string made of an hours part and a minutes part,
     * the hours portion missing if the difference between values is less than one hour, or the minutes portion
     * missing if the difference is a whole number of hours.
     *
     * @param startTime - The start time for the sequence.
     * @param endTime - The end time for the sequence.
     * @return String - representation of the elapsed time between the times parameters.
     */
    public static String formatDuration(Date startTime, Date endTime) {

        Intrinsics.checkNotNullParameter(startTime, "startTime");
        Intrinsics.checkNotNullParameter(endTime, "endTime");

        // Milliseconds truncate to whole seconds; an end before the start gives a negative value
        // and an empty string.
        int durationSecs = (int) ((endTime.getTime() - startTime.getTime()) / 1000L);

        int hoursPart = durationSecs / 3600;

        StringBuilder sb = new StringBuilder(16);
        if (hoursPart > 0) {
            sb.append(BtvApplication.Companion.requireApplication().getString(StringIds.durationHours, hoursPart));
        }

        int minuteEvenSecs = durationSecs / 60;
        // Leftover minutes, e.g. 5400 s gives 1 hour and 90 - 60 = 30 minutes.
        int minutesPart = minuteEvenSecs - hoursPart * 60;
        // Under a minute, or exactly whole hours, adds no minutes part; a sub-minute duration
        // returns "".
        if (minutesPart > 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(BtvApplication.Companion.requireApplication().getString(StringIds.durationMinutes, minutesPart));
        }

        return sb.toString();
    }

    /**
     * Format a time range to start at the given start time and end at the given end time.
     * The time format is based on whether the start time and end time happen during the same part
     * of the day.
     *
     * @param startTime - The start of the range of time.
     * @param endTime - The end of the range of time.
     * @return The formatted time range string.
     */
    public static String formatTimeRange(Date startTime, Date endTime) {

        Intrinsics.checkNotNullParameter(startTime, "startTime");
        Intrinsics.checkNotNullParameter(endTime, "endTime");

        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startTime);

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endTime);

        // The AM/PM marker is shown once when both times fall in the same half of the day, e.g.
        // "1:00-2:30PM" versus "11:00AM-1:00PM".
        String startDisplay = (startCal.get(Calendar.AM_PM) == endCal.get(Calendar.AM_PM)) ? timeFormat.format(startTime) : timeAmPmFormat.format(startTime);

        var timeRange = BtvApplication.Companion.getAppResources().getString(StringIds.timeRange, startDisplay, timeAmPmFormat.format(endTime));
        Intrinsics.checkNotNullExpressionValue(timeRange, "BtvApplication.res.getSt\u2026format(endTime)\n        )");
        return timeRange;
    }

      /**
     * Open an arbitrary URL in the external browser application.
     *
     * @param context - The {@link Context} instance of the current activity requesting this method.
     * @param url - A {@link String} containing the URL to be displayed in the browser.
     */
    public static void openInBrowser(Context context, String url) {

        Intrinsics.checkNotNullParameter(context, "context");

        try {
            // A null or malformed URL, or no handling activity, ends up in the catch block, which
            // shows a toast instead.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            Intrinsics.checkNotNullExpressionValue(viewIntent, "Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))");
            context.startActivity(viewIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error opening browser", e);
            showToastRes(StringIds.browserError);
        }
    }

    /**
     * Open an arbitrary URL in a Chrome custom tab.
     * Opens with the title displayed and the app's toolbar color.
     * If something goes wrong launching the tab, the external browser is used to display the URL.
     *
     * @param context - A {@link Context} instance of the activity displaying the browser.
     * @param url - A {@link String} with the URL to display in the browser.
     */
    public static void openCustomTab(Context context, String url) {

        Intrinsics.checkNotNullParameter(context, "context");

        try {
            CustomTabsIntent.Builder builder = (new CustomTabsIntent.Builder())
                    .setDefaultColorSchemeParams((new CustomTabColorSchemeParams.Builder())
                            .setToolbarColor(ContextCompat.getColor(context, ColorIds.toolbar))
                            .build())
                    .setShowTitle(true);
            Intrinsics.checkNotNullExpressionValue(builder, "Builder()\n              \u2026      .setShowTitle(true)");
            CustomTabsIntent customTab = builder.build();
            Intrinsics.checkNotNullExpressionValue(customTab, "builder.build()");
            // Sets the referrer so the page sees this app as the origin.
            customTab.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
            customTab.launchUrl(context, Uri.parse(url));
        } catch (Exception e) {
            Log.e(TAG, "Error opening custom tab", e);
            // Falls back to the external browser, which itself reports a failure with a toast.
            openInBrowser(context, url);
        }
    }

    /**
     * Open the store page for this application: the Amazon app store on Amazon devices, the
     * Play Store app when Google Play services are available, otherwise the Play Store web site.
     */
    public static void openStore() {

        Context context = BtvApplication.Companion.requireApplication();
        // NEW_TASK is required because the activity is started from the application context.
        Intent intent = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intrinsics.checkNotNullExpressionValue(intent, "Intent(Intent.ACTION_VIE\u2026t.FLAG_ACTIVITY_NEW_TASK)");

        // The ad-free flavor is taken to be the Amazon build and uses the Amazon store scheme.
        if (BtvApplication.Companion.isAdFree()) {
            // amazon app store if amazon flavor
            intent.setData(Uri.parse("amzn://apps/android?p=" + context.getPackageName()));
        } else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            // play store app if google play services available
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        } else {
            // play store web site if no play services are available
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Error loading store", e);
            // The message names the store whose intent was chosen.
            showToastRes(BtvApplication.Companion.isAdFree() ? StringIds.amazonStoreError : StringIds.playStoreError);
        }
    }

    /**
     * Get a displayable class tag value for logging.
     *
     * @param c - Class being referenced.
     * @return String containing a logging tag for the given class.
     */
    public static String tagFor(Class c) {
        Intrinsics.checkNotNullParameter(c, "c");
        return "fenneren.btv." + c.getSimpleName();
    }

    /**
     * Check if the minimum version required by the system status object is higher than this app version.
     *
     * @return true if the minimum version is higher than our version; otherwise false.
     */
    public static boolean isUpdateRequired(SystemStatus status) {

        Intrinsics.checkNotNullParameter(status, "status");

        // get the appropriate minversion depending on the current flavor
        String minVersion = BtvApplication.Companion.isAdFree() ? status.getFireMinVersion() : status.getAndroidMinVersion();
        // Every part must be numeric; "1.2-beta" throws NumberFormatException.
        List minParts = StringsKt.split(minVersion, new String[]{"."}, false, 0);
        List verParts = StringsKt.split(getVersionName(), new String[]{"."}, false, 0);
        // Only shared parts are compared, so min "1.2.1" against version "1.2" counts as no update
        // needed.
        int numParts = RangesKt.coerceAtMost(minParts.size(), verParts.size());

        for (int i = 0; i < numParts; i++) {
            int minPart = Integer.parseInt((String) minParts.get(i));
            int verPart = Integer.parseInt((String) verParts.get(i));
            int compare = Integer.compare(minPart, verPart);
            if (compare > 0) {
                return true;
            } else if (compare < 0) {
                return false;
            }
        }

        return false;
    }

    /**
     * @param item - A {@link DialogState} representing a show to get a label for.
     * @param showRecordingStatus - Whether to append the scheduled recording status.
     * @return A {@link CharSequence} representing a menu label for the show.
     */
    public static CharSequence buildProgramLabel(DialogState item,
                                                boolean showRecordingStatus) {
        Intrinsics.checkNotNullParameter(item, "item");
        Context context = BtvApplication.Companion.requireApplication();
        Station station = item.getStation();
        String stationName = station.getCallsign();
        String channel = station.getChannel();
        Program program = item.getProgram();
        CharSequence movieRating = program.getMovieRating();
        CharSequence tvRating = program.getTvRating();
        SpannableStringBuilder label = new SpannableStringBuilder();
        String slash = context.getString(StringIds.slash);
        Intrinsics.checkNotNullExpressionValue(slash, "context.getString(R.string.slash)");

        // The label is built as channel, upper-cased station name, then slash-separated segments.
        label.append(channel);
        if (stationName.length() > 0) {
            label.append(" ");
            String upperCase = stationName.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase(Locale.ROOT)");
            label.append(upperCase);
        }
        // Movies show a movie marker instead of a time; a recorded episode still takes the time
        // branch.
        if (ListingItemUtilsKt.isMovie(item) && !item.getRecordingEpisode()) {
            label.append(slash).append(context.getString(StringIds.movie));
        } else if (item.getStartTime() != null) { // a series recording has no times
            // Live items skip the start time here because it is added later in the live segment.
            if (!ListingItemUtilsKt.isLive(item)) {
                label.append(slash);
                Date startTime = item.getStartTime();
                // An end time is required with a start time; a null end throws.
                Intrinsics.checkNotNull(startTime);
                label.append(formatStartTime(startTime));
            }
            label.append(slash);
            Date startTime = item.getStartTime();
            Intrinsics.checkNotNull(startTime);
            Date endTime = item.getEndTime();
            Intrinsics.checkNotNull(endTime);
            label.append(formatDuration(startTime, endTime));
        }
        // The TV rating wins over the movie rating; only one of them is appended.
        if (!(tvRating == null || tvRating.length() == 0)) {
            label.append(slash).append(tvRating);
        } else if (!(movieRating == null || movieRating.length() == 0)) {
            label.append(slash).append(movieRating);
        }
        if (ListingItemUtilsKt.isLive(item)) {
            label.append(slash);
            int liveLabelStart = label.length();
            label.append(context.getString(StringIds.live)).append(" ");
            Date startTime = item.getStartTime();
            Intrinsics.checkNotNull(startTime);
            String upperCase = formatStartTime(startTime).toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase(Locale.ROOT)");
            label.append(upperCase);
            // The exclusive span colors only the live segment, from "LIVE"
            // through the start time.
            label.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, ColorIds.live)), liveLabelStart, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (showRecordingStatus && BtvApplication.Companion.isPremium() && !ListingItemUtilsKt.isMovie(item) && item.getRecordingScheduled()) {
            // Priority is series recording, then episode of a series, then a plain recording.
            String recString = item.getRecordingSeries() ? context.getString(StringIds.recordingSeriesUppercase) : item.isSeries() ? context.getString(StringIds.recordingEpisodeUppercase) : context.getString(StringIds.recordingUppercase);
            Intrinsics.checkNotNullExpressionValue(recString, "if (item.recordingSeries\u2026ring.recording_uppercase)");
            label.append(slash).append(recString);
        }
        return label;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure lets a checked exception escape without being declared; the return type
        // only lets callers write "throw".
        throw (T) thrown;
    }
}
