/*
 * Turns an elapsed time into a count of one display unit and picks the matching singular or plural
 * string resource. getDateTimeSince produces the unit and length, and getTimeUnitStringId takes
 * them to choose the label.
 */
package com.miretix.jacarandafm.util;

import com.miretix.jacarandafm.R;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils {
    public static class DateTimeSince {
        public TimeUnit timeUnit;
        public long timeLength;

        public DateTimeSince(TimeUnit timeUnit, long timeLength) {
            this.timeUnit = timeUnit;
            this.timeLength = timeLength;
        }
    }

    /**
     * nowTime is in epoch milliseconds, as Date.getTime returns. A since time in the future gives
     * 0 seconds. Each step truncates: for example, 9,000,000 ms is 9000 s, which is 150 min, which
     * is 2 hours, and 2 is under 24, so HOURS 2 is returned.
     */
    public static DateTimeSince getDateTimeSince(Date since, long nowTime) {
        Calendar sinceCal = Calendar.getInstance();
        sinceCal.setTime(since);

        long sinceTime = sinceCal.getTimeInMillis();

        if(nowTime < sinceTime) {
            return new DateTimeSince(TimeUnit.SECONDS, 0);
        }

        long diffInSec = (nowTime - sinceTime)/1000;

        if (diffInSec < 60) {
            return new DateTimeSince(TimeUnit.SECONDS, diffInSec);
        }

        long diffInMin = diffInSec / 60;
        if (diffInMin < 60) {
            return new DateTimeSince(TimeUnit.MINUTES, diffInMin);
        }

        long diffInHours = diffInMin / 60;
        if (diffInHours < 24) {
            return new DateTimeSince(TimeUnit.HOURS, diffInHours);
        }

        long diffInDays = diffInHours / 24;
        return new DateTimeSince(TimeUnit.DAYS, diffInDays);
    }

    /**
     * Only exactly 1 counts as singular, so 0 seconds uses the plural string. Any unit other than
     * seconds, minutes or hours, DAYS included, falls to the day strings.
     */
    public static int getTimeUnitStringId(TimeUnit timeUnit, long timeLength) {
        boolean singular = (timeLength == 1);

        switch (timeUnit) {
            case SECONDS:
                return (singular) ? R.string.timeUnitSecond : R.string.timeUnitSecondPlural;
            case MINUTES:
                return (singular) ? R.string.timeUnitMinute : R.string.timeUnitMinutePlural;
            case HOURS:
                return (singular) ? R.string.timeUnitHour : R.string.timeUnitHourPlural;
            default:
                return (singular) ? R.string.timeUnitDay : R.string.timeUnitDayPlural;
        }
    }
}
