/*
 * Stand-in for the host's time helper. Offsets are in hours; NaN means the device's time zone.
 */
package cn.thinkingdata.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeUtil {

    /**
     * Parses text in the given zone; text that does not parse gives the date at 0, which callers
     * read as unset.
     */
    public static Date getFormatDate(String text, String pattern, double offsetHours) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            if (!Double.isNaN(offsetHours)) {
                format.setTimeZone(getTimeZone(offsetHours));
            }
            return format.parse(text);
        } catch (Exception e) {
            return new Date(0);
        }
    }

    public static String formatDate(Date date, String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
        return format.format(date);
    }

    public static TimeZone getTimeZone(double offsetHours) {
        return new SimpleTimeZone((int) Math.round(offsetHours * 3600000), "GMT" + offsetHours);
    }
}
