package com.lanravio.kmeter.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date strings of the server and of the screens. The server keeps dates as yyyy-MM-dd and set
 * times as yyyy-MM-dd HH:mm:ss; the screens and the date picker show dd/MM/yyyy.
 */
public class WVDateLib {

    private static final String SERVER_DATE = "yyyy-MM-dd";
    private static final String SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    /**
     * Form of the date picker's text.
     */
    static final String LOCAL_DATE = "dd/MM/yyyy";
    private static final String LOCAL_DATE_TIME = "dd/MM/yyyy HH:mm";

    private static String convert(String date, String fromPattern, String toPattern) {
        try {
            return format(toPattern, parse(date, fromPattern));
        } catch (ParseException e) {
            return date;
        }
    }

    private static Date parse(String date, String pattern) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        dateFormat.setLenient(false);
        return dateFormat.parse(date);
    }

    static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Picker text (dd/MM/yyyy) to the server's yyyy-MM-dd; text of another form is returned as is.
     */
    public static String serverFormat(String date) {
        return convert(date, LOCAL_DATE, SERVER_DATE);
    }

    /**
     * Server date (yyyy-MM-dd) to the picker's dd/MM/yyyy; text of another form is returned as is.
     */
    public static String localFormat(String date) {
        return convert(date, SERVER_DATE, LOCAL_DATE);
    }

    /**
     * Set time of the server to its display form.
     */
    public static String convertDate(String dateTime) {
        return convert(dateTime, SERVER_DATE_TIME, LOCAL_DATE_TIME);
    }

    public static String getCurrentDate() {
        return format(SERVER_DATE_TIME, new Date());
    }

    public static String milliSecToDate(long milliSeconds) {
        return format(SERVER_DATE_TIME, new Date(milliSeconds));
    }

    /**
     * Age in whole years of a server date of birth; 0 when it can't be read.
     */
    public static int getAge(String dob) {
        return age(dob, SERVER_DATE);
    }

    /**
     * Age in whole years of a date of birth written in the given SimpleDateFormat pattern.
     */
    public static String getAgeFormatt(String dob, String pattern) {
        return String.valueOf(age(dob, pattern));
    }

    private static int age(String dob, String pattern) {
        Calendar birth = Calendar.getInstance();
        try {
            birth.setTime(parse(dob, pattern));
        } catch (ParseException e) {
            return 0;
        }
        Calendar today = Calendar.getInstance();
        int years = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            years--;
        }
        return years;
    }
}
