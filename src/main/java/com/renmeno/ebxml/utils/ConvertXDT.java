package com.renmeno.ebxml.utils;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions of XML Schema data types.
 */
public class ConvertXDT
{
    private static final Pattern DURATION = Pattern.compile(
        "(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:\\.\\d*)?S)?)?");

    /**
     * Reads an xs:duration such as P1DT2H30M; fractions of a second are dropped, and a null,
     * empty or unreadable value gives all zeros.
     */
    public static DurationXDT getDuration(String value)
    {
        DurationXDT duration = new DurationXDT();
        if (value == null)
            return duration;
        Matcher m = DURATION.matcher(value.trim());
        if (!m.matches())
            return duration;
        int sign = m.group(1) == null ? 1 : -1;
        duration.years = sign * field(m.group(2));
        duration.months = sign * field(m.group(3));
        duration.days = sign * field(m.group(4));
        duration.hours = sign * field(m.group(5));
        duration.minutes = sign * field(m.group(6));
        duration.seconds = sign * field(m.group(7));
        return duration;
    }

    /**
     * Now plus the duration, in milliseconds since the epoch.
     */
    public static long appendDuration2Now(DurationXDT duration)
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, duration.years);
        cal.add(Calendar.MONTH, duration.months);
        cal.add(Calendar.DATE, duration.days);
        cal.add(Calendar.HOUR_OF_DAY, duration.hours);
        cal.add(Calendar.MINUTE, duration.minutes);
        cal.add(Calendar.SECOND, duration.seconds);
        return cal.getTimeInMillis();
    }

    private static int field(String digits)
    {
        return digits == null ? 0 : Integer.parseInt(digits);
    }
}
