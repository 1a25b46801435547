package com.selbero.azimov.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MultiEventDateUtil {

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance instead of
     * sharing a static one.
     */
    private static final ThreadLocal<SimpleDateFormat>standardSdf = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // Locale.US keeps the digits and month names fixed whatever the device locale is.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        }
    };
    
    private static final ThreadLocal<SimpleDateFormat>monthSdf = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // Example: 2016-03-07 10:00:00 becomes Mar.
            return new SimpleDateFormat("MMM", Locale.US);
        }
    };
    
    private static final ThreadLocal<SimpleDateFormat>daySdf = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // Example: 2016-03-07 10:00:00 becomes 07, with the leading zero kept.
            return  new SimpleDateFormat("dd", Locale.US);
        }
    }; 
    
    private static final ThreadLocal<SimpleDateFormat>yearSdf = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy", Locale.US);
        }
    }; 

    private static final ThreadLocal<SimpleDateFormat>shortSdf = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // Example: 2016-03-07 10:00:00 becomes March 07, 2016.
            return new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        }
    }; 

        
    /**
     * The date string is expected to be in 'yyyy-MM-dd HH:mm:ss' format
     * Convert date string into format MMM
     *
     * @param dateString  with format 'yyyy-MM-dd HH:mm:ss'
     * @return the date string in MMM format
     */
    public static String convertFormatToMonth(String dateString) {
        // Input and output formats use the default time zone, so no shift happens between parsing
        // and formatting.
        return DateUtil.convertFormat(dateString, standardSdf.get(), monthSdf.get());
    }

    /**
     * The date string is expected to be in 'yyyy-MM-dd HH:mm:ss' format
     * Convert date string into format dd (day format)
     *
     * @param dateString  with format 'yyyy-MM-dd HH:mm:ss'
     * @return the date string in dd format
     */
    public static String convertFormatToDay(String dateString) {
        return DateUtil.convertFormat(dateString, standardSdf.get(), daySdf.get());
    }
    
    /**
     * The date string is expected to be in 'yyyy-MM-dd HH:mm:ss' format
     * Convert date string into format yyyy
     *
     * @param dateString  with format yyyy-MM-dd HH:mm:ss
     * @return the date string in yyyy format
     */
    public static String convertFormatToYear(String dateString) {
        return DateUtil.convertFormat(dateString, standardSdf.get(), yearSdf.get());
    }  
    
    /**
     * The date string is expected to be in 'yyyy-MM-dd HH:mm:ss' format
     * Convert date string into format MMMM dd, yyyy
     *
     * @param dateString  with format yyyy-MM-dd HH:mm:ss
     * @return the date string in MMMM dd, yyyy format
     */
    public static String convertFormatToShort(String dateString) {
        return DateUtil.convertFormat(dateString, standardSdf.get(), shortSdf.get());
    }     
}
