package com.dortaro.moca.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date and file-name helpers of the SDK.
 */
public final class MOCAUtils {

    private static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private MOCAUtils() {
    }

    /**
     * Reads a cloud timestamp: epoch milliseconds as text, or an ISO 8601 UTC date
     * ("2015-01-31T10:00:00.000Z"). Returns null when the text is neither.
     */
    public static Date getDateFromStringTimestamp(String timestamp) {
        if (timestamp == null)
            return null;
        try {
            // Epoch milliseconds are tried first; only text that is not a whole number falls
            // through to the date format.
            return new Date(Long.parseLong(timestamp.trim()));
        } catch (NumberFormatException e) {
            // A new SimpleDateFormat on every call, since that class is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(ISO_8601_FORMAT, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // parse accepts a leading match, so text after the 'Z' is ignored.
                return format.parse(timestamp.trim());
            } catch (ParseException pe) {
                return null;
            }
        }
    }

    /**
     * Calendar days between the two dates in the local time zone: 23:59 and 00:01 of the next
     * day are one day apart.
     */
    public static long daysSinceEraBetween(Date from, Date to) {
        return daysSinceEra(to) - daysSinceEra(from);
    }

    /**
     * Calendar weeks (Monday to Sunday) between the two dates.
     */
    public static long weeksSinceEraBetween(Date from, Date to) {
        // 1970-01-01 was a Thursday: shifting by three days starts every week on a Monday.
        return Math.floorDiv(daysSinceEra(to) + 3, 7) - Math.floorDiv(daysSinceEra(from) + 3, 7);
    }

    /**
     * Calendar months between the two dates: 31 January and 1 February are one month apart.
     */
    public static long monthsSinceEraBetween(Date from, Date to) {
        return monthsSinceEra(to) - monthsSinceEra(from);
    }

    /**
     * Keeps letters, digits, '.', '-' and '_'; every other character becomes '_'.
     */
    public static String sanitizeFileName(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static long daysSinceEra(Date date) {
        // Shifts to local wall-clock time so days split at local midnight: at UTC+2, 23:00 UTC
        // already counts as the next day.
        long localMs = date.getTime() + TimeZone.getDefault().getOffset(date.getTime());
        // floorDiv so instants before 1970 round down to the earlier day instead of toward zero.
        return Math.floorDiv(localMs, TimeUnit.DAYS.toMillis(1));
    }

    private static long monthsSinceEra(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Year times 12 plus month (0 to 11): December of one year to January of the next gives 1.
        return cal.get(Calendar.YEAR) * 12L + cal.get(Calendar.MONTH);
    }
}
