/*
 * Formats times for display. A timestamp shows only hour and minute when it falls on or after
 * today's local midnight, and shows the date as well otherwise. A count of seconds becomes an
 * English duration that keeps only its two largest units.
 */
package com.dalsanix.connect.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeFormatter {

    public static String getDateStringFromLong(long timeInMilliseconds){

        // The hour, minute, second and millisecond fields are zeroed, so this marks the start of
        // today in the device time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0); // Hours
        calendar.set(Calendar.MINUTE, 0);      //Minutes
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        SimpleDateFormat simpleDateFormat;
        Date date;
        // Future timestamps also take the time-only branch. A time of 14:05 today prints "14:05",
        // while 9:07 on any earlier day prints day, month and year, then a bullet, then "9:07".
        if (timeInMilliseconds >= calendar.getTimeInMillis()){

            simpleDateFormat = new SimpleDateFormat("H:mm");
            date = new Date(timeInMilliseconds);
        }else {
            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy \u2022 H:mm");
            date = new Date(timeInMilliseconds);
        }
        return simpleDateFormat.format(date);
    }

    /**
     * The range picks the units: seconds below 60, minutes plus leftover seconds below 3600, and
     * hours plus leftover minutes otherwise. 61 gives "1 minute 1 second". For 3725, 125 seconds
     * remain after the hour, so it gives "1 hour 2 minutes". A negative count gives, for example,
     * "-5 seconds".
     */
    public static String getStatsTime(long seconds){

        String time;
        if(seconds < 60){
            time = seconds + (seconds == 1 ? " second" : " seconds");
        }else if(seconds < 3600){

            long minutes = seconds / 60;
            seconds = seconds - (minutes * 60);
            time = minutes + (minutes== 1?" minute" : " minutes");
            if(seconds > 0)
                time = time + (" " + seconds + (seconds == 1 ? " second" : " seconds"));
        }else {
            long hours = seconds / 3600;
            seconds = seconds - (hours * 3600);
            long minutes = seconds / 60;
            time = hours + (hours == 1 ? " hour" : " hours");
            // Leftover seconds are dropped in this branch, and a zero minute remainder is left
            // out, so 7200 gives "2 hours".
            if(minutes > 0)
                time = time + (" " + minutes + (minutes == 1 ? " minute" : " minutes"));
        }
        return time;
    }

}
