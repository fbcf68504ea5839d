/*
 * Routes log calls to the Firebase Crashlytics log instead of logcat, and the tag argument is not
 * included in the message. The verbose calls, and the error overloads that take a Throwable or
 * Exception, log nothing. Every other call formats its message through safeFormat.
 */
package com.miretix.jacarandafm.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.MissingFormatArgumentException;
import java.util.UnknownFormatConversionException;

public class LogUtil {

    private static final boolean DEBG_ENABLED = false;
    private static final boolean INFO_ENABLED = false;
    private static final boolean WARN_ENABLED = false;
    private static final boolean ERRO_ENABLED = false;
    private static final boolean VERB_ENABLED = false;

    private LogUtil() {}

    public static void v(String tag, String msg, Throwable tr) {
    }

    public static void v(String tag, String msg, Object... args) {
    }

    /**
     * Appends the throwable's message in parentheses. tr is dereferenced without a check, so it
     * must be non-null in this overload and in the other Throwable overloads for info and warn.
     */
    public static void d(String tag, String msg, Throwable tr) {
        FirebaseCrashlytics.getInstance().log(msg + " (" + tr.getMessage() + ")");
    }

    public static void d(String tag, String msg, Object... args) {
        FirebaseCrashlytics.getInstance().log(safeFormat(msg, args));
    }

    public static void i(String tag, String msg, Throwable tr) {
        FirebaseCrashlytics.getInstance().log(msg + " (" + tr.getMessage() + ")");
    }

    public static void i(String tag, String msg, Object... args) {
        FirebaseCrashlytics.getInstance().log(safeFormat(msg, args));
    }

    public static void w(String tag, String msg, Throwable tr) {
        FirebaseCrashlytics.getInstance().log(msg + " (" + tr.getMessage() + ")");
    }

    public static void w(String tag, String msg, Object... args) {
        FirebaseCrashlytics.getInstance().log(safeFormat(msg, args));
    }

    public static void e(String tag, String msg, Throwable tr, Object... args) {
        safeFormat(msg, args);
        if (tr != null) {
            tr.getMessage();
        }
    }

    public static void e(String tag, String msg, Exception tr, Object... args) {
        safeFormat(msg, args);
        if (tr != null) {
            tr.getMessage();
        }
    }

    /**
     * A call such as e(tag, msg, exception) resolves to the Exception overload, not this one.
     * Other arguments, such as an event followed by an exception, land here as format arguments.
     */
    public static void e(String tag, String msg, Object... args) {
        FirebaseCrashlytics.getInstance().log(safeFormat(msg, args));
    }

    /**
     * If formatting fails on an unknown conversion, a missing argument or a null message, the raw
     * message is returned with each argument appended after a comma. For example, ("a %q", 5)
     * gives "a %q, 5". Other format exceptions, such as IllegalFormatConversionException, still
     * propagate.
     */
    private static String safeFormat(String msg, Object... args) {
        String returnValue = msg;
        try {
            returnValue = String.format(msg, args);
        }
        catch (UnknownFormatConversionException | MissingFormatArgumentException | NullPointerException ex) {
            for(Object obj : args) {
                returnValue += ", " + obj;
            }
        }
        return returnValue;
    }
}
