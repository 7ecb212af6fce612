package com.sydadex.fastfield.utility;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

import java.util.Calendar;

/**
 * Reads the ISO 8601 text that date and time fields store.
 */
public class ISO8601Parser {

    /**
     * A date without time, such as "2014-05-15", as a calendar at the start of that day in the
     * default zone. Text that is not such a date throws IllegalArgumentException.
     */
    public static Calendar dateOnly(String dateString) {
        return ISODateTimeFormat.dateParser().parseLocalDate(dateString.trim())
                .toDateTimeAtStartOfDay(DateTimeZone.getDefault()).toGregorianCalendar();
    }

    /**
     * The time of day of a stored date-time as 24-hour "HH:mm" text in the default zone, as the
     * time picker shows it. For example "2014-05-20T20:30:00.000-06:00" gives "20:30" when the
     * default zone is -06:00. Text that is not ISO 8601 throws IllegalArgumentException.
     */
    public static String parse24Hours(String dateString) {
        DateTime dateTime = ISODateTimeFormat.dateTimeParser().parseDateTime(dateString.trim())
                .withZone(DateTimeZone.getDefault());
        return DateTimeFormat.forPattern("HH:mm").print(dateTime);
    }
}
