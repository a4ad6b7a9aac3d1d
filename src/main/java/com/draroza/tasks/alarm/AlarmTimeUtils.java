/*
 * Date and time helpers for repeating alarms. A weekly repeat is a bit mask indexed by Calendar
 * day-of-week, and nextWeeklyTrigger walks forward day by day to the first selected day whose time
 * is still ahead. Times and dates are written as unpadded "h:m" and "y-m-d" strings. The parse
 * methods return null on null input, a wrong part count or a non-number.
 */
package com.draroza.tasks.alarm;

import android.text.TextUtils;
import android.util.Pair;

import com.draroza.base.logging.Logger;
import com.draroza.base.common.Triple;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class AlarmTimeUtils {
    public static boolean isDaySelected(int days, int dayOfWeek) {
        // Calendar.SUNDAY is 1 and SATURDAY is 7, so bit 0 is never tested; Monday is mask 1<<2 =
        // 4.
        int mask = 1 << dayOfWeek;
        return (days & mask) == mask;
    }

    public static String formatDateTime(long at) {
        return SimpleDateFormat.getDateTimeInstance().format(new Date(at));
    }

    public static long nextTriggerFrom(int repeatFlags, long from) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(from);
        // Only the hour and minute of from are kept; the search starts from now, not from the date
        // of from.
        return nextWeeklyTrigger(repeatFlags, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public static long nextWeeklyTrigger(int days, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        long nowMillis = System.currentTimeMillis();
        calendar.setTimeInMillis(nowMillis);
        // want to reset time today, keep the date today.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        // Eight candidates cover today plus seven days, so a time already past today still finds
        // the same weekday next week. It returns 0 when no day bit is set.
        for (int i = 0; i < 8; i++) {
            // Candidate
            long at = calendar.getTimeInMillis();
            if (at > nowMillis) {
                int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
                if (AlarmTimeUtils.isDaySelected(days, weekDay)) {
                    return at;
                }
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return 0;
    }

    public static String formatTime(int h, int m) {
        // No padding: 9:05 becomes "9:5", which parseTime reads back as 9 and 5.
        return String.format("%d:%d", h, m);
    }

    public static Pair<Integer, Integer> parseTime(String time) {
        if (time == null) return null;
        String[] hoursMinutes = TextUtils.split(time, ":");
        // Any part count other than two, including that of an empty string, yields null.
        if (hoursMinutes.length == 2) {
            try {
                return Pair.create(Integer.parseInt(hoursMinutes[0]), Integer.parseInt(hoursMinutes[1]));
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
        }
        return null;
    }

    public static String formatDate(int y, int m, int d) {
        return String.format("%d-%d-%d", y, m, d);
    }

    public static Triple<Integer, Integer, Integer> parseDate(String date) {
        if (date == null) return null;
        String[] ymd = TextUtils.split(date, "-");
        if (ymd.length == 3) {
            try {
                return new Triple<>(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
        }
        return null;
    }
}
