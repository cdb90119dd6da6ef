/*
 * Supplies one shared US-English formatter for labels that show weekday, abbreviated month and day
 * of month.
 */
package app.channels;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class DateFormats {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d", Locale.US);

    public static final SimpleDateFormat getDateFormat() {
        return dateFormat;
    }
}
