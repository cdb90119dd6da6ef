package com.fenneren.btv.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The ISO date format of the API, one instance per thread since SimpleDateFormat is not
 * thread-safe.
 */
public final class IsoDateFormats {

    private static final ThreadLocal<SimpleDateFormat> formats = ThreadLocal.withInitial(() -> {
        // The pattern has no zone or milliseconds; GMT makes parsing and formatting independent of
        // the device zone, and Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    });

    private IsoDateFormats() {
    }

    public static ThreadLocal<SimpleDateFormat> getFormats() {
        return formats;
    }
}
