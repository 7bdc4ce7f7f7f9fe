package com.brivono.fs.trframework;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class TimeUtils {
    /**
     * A device date-time as epoch ms, read as GMT; callers take any time zone offset off after.
     */
    public static long toMillis(NextGenCredential.DeviceDateTime time) {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(time.getYear(), time.getMonth() - 1, time.getDay(), time.getHour(), time.getMinute(), time.getSecond());
        return calendar.getTimeInMillis();
    }
}
