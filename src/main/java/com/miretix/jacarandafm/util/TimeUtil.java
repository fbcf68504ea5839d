/*
 * Turns a past Date into a short "N days/hours/minutes ago | " label by subtracting it from the
 * current time and picking the largest unit that applies.
 */
package com.miretix.jacarandafm.util;

import java.util.Date;

public class TimeUtil {

    /**
     * Example: a Date 5,400,000 ms ago makes 5400 s and 90 min, both at least 60, with day 0, so
     * the label is "1 hours ago | ". A null time or any other exception prints a stack trace and
     * returns null.
     */
    public static String getTime(Date time){

        try {
            Date currentTime = new Date();
            long timeToDate = currentTime.getTime() - time.getTime();

            long second = (timeToDate / 1000) % 60;
            long minute = (timeToDate / (1000 * 60)) % 60;
            long hour = (timeToDate / (1000 * 60 * 60)) % 24;
            // Integer division truncates to whole days, so 47 hours gives day 1 and "1 days ago |
            // ".
            long day = timeToDate / (1000 * 60 * 60 * 24);

            String string;

            // Compare against the total elapsed seconds/minutes, not the remainders.
            if (timeToDate / 1000 >= 60){
                if (timeToDate / (1000 * 60) >= 60){
                    if (day >= 1){
                        string = day + " days ago | ";
                    }else {
                        string = hour + " hours ago | ";
                    }
                }else {
                    string = minute + " minutes ago | ";
                }
            }else {
                // Reached for any difference under 60 seconds, including a date in the future,
                // where the difference is negative. This label has no trailing space, unlike the
                // others.
                string = minute + " minutes ago |";
            }
            return string;
        }catch (Exception e){
           e.printStackTrace();
        }
        return null;
    }
}
