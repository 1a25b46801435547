/*
 * Holds one log record: a severity level, message, tag, optional throwable and creation time. Both
 * constructors stamp the current date when the entry is made.
 */
package com.pritelor.core.log;

import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

public class LogEntry {

    /**
     * Source-only annotation that lets lint limit int arguments to the five level constants; it is
     * gone at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {VERBOSE, DEBUG, INFO, WARNING, ERROR})
    @interface LogLevel
    {}

    /**
     * Levels rise with severity, from 0 for verbose to 4 for error.
     */
    public static final int VERBOSE     = 0;
    public static final int DEBUG       = 1;
    public static final int INFO        = 2;
    public static final int WARNING     = 3;
    public static final int ERROR       = 4;

    public int level;
    public String message;
    public String tag;
    public Date date;

    @Nullable
    public Throwable throwable;

    public LogEntry(int level, String message, String tag) {
        this.level = level;
        this.message = message;
        this.date = new Date();
        this.tag = tag;
    }

    public LogEntry(int level, String message, String tag, @Nullable Throwable throwable) {
        this.level = level;
        this.message = message;
        this.date = new Date();
        this.tag = tag;
        this.throwable = throwable;
    }
}
