package com.velnenor.liveviewremote.util;

import android.util.Log;

public class LogUtil {
    private static final String APP_TAG = "LVRA";

    private static final boolean LOG_ENABLED = false;

    private static final int STACK_ELEMENT = 2;

    private static String makeLogStyle(String msg) {
        StackTraceElement traceElement = new Throwable().getStackTrace()[STACK_ELEMENT];

        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append(traceElement.getFileName())
                .append("(")
                .append(traceElement.getLineNumber())
                .append(")");

        if (msg != null) {
            msgBuilder.append(" ").append(msg);
        }

        return msgBuilder.toString();
    }

    private static String makeMethodLogStyle(String msg, boolean isEntry) {
        StackTraceElement traceElement = new Throwable().getStackTrace()[STACK_ELEMENT];

        StringBuilder msgBuilder = new StringBuilder();

        if (isEntry) {
            msgBuilder.append("[I N] ");
        } else {
            msgBuilder.append("[OUT] ");
        }

        msgBuilder.append(traceElement.getFileName())
                .append("(")
                .append(traceElement.getLineNumber())
                .append(")");

        msgBuilder.append(" #").append(traceElement.getMethodName());

        if (msg != null) {
            msgBuilder.append(" ").append(msg);
        }

        return msgBuilder.toString();
    }

    /**
     * Prints debug message to logcat
     *
     * @param msg
     *            Debug message
     */
    public static void d(String msg) {
        if (LOG_ENABLED) {
            Log.d(APP_TAG, makeLogStyle(msg));
        }
    }

    /**
     * Prints an informative message to logcat
     *
     * @param msg
     *            Informative message
     */
    public static void i(String msg) {
        if (LOG_ENABLED) {
            Log.i(APP_TAG, makeLogStyle(msg));
        }
    }

    /**
     * Prints a warning message to logcat
     *
     * @param msg
     *            Warning message
     */
    public static void w(String msg) {
        if (LOG_ENABLED) {
            Log.w(APP_TAG, makeLogStyle(msg));
        }
    }

    /**
     * Prints a warning message with a Throwable to logcat
     *
     * @param msg
     *            Warning message
     * @param tr
     *            A Throwable instance
     */
    public static void w(String msg, Throwable tr) {
        if (LOG_ENABLED) {
            Log.w(APP_TAG, makeLogStyle(msg), tr);
        }
    }

    /**
     * Prints an error message to logcat
     *
     * @param msg
     *            Error message
     */
    public static void e(String msg) {
        if (LOG_ENABLED) {
            Log.e(APP_TAG, makeLogStyle(msg));
        }
    }

    /**
     * Prints an error message with a Throwable to logcat
     *
     * @param msg
     *            Error message
     * @param tr
     *            A Throwable instance
     */
    public static void e(String msg, Throwable tr) {
        if (LOG_ENABLED) {
            Log.e(APP_TAG, makeLogStyle(msg), tr);
        }
    }

    /**
     * Prints an entry method logs defined format to logcat.
     */
    public static void methodEntry() {
        if (LOG_ENABLED) {
            Log.i(APP_TAG, makeMethodLogStyle(null, true));
        }
    }

    /**
     * Prints an entry method logs defined format to logcat.
     *
     * @param msg
     *            Entry message
     */
    public static void methodEntry(String msg) {
        if (LOG_ENABLED) {
            Log.i(APP_TAG, makeMethodLogStyle(msg, true));
        }
    }

    /**
     * Prints an out method logs defined format to logcat.
     */
    public static void methodExit() {
        if (LOG_ENABLED) {
            Log.i(APP_TAG, makeMethodLogStyle(null, false));
        }
    }

    /**
     * Prints an out method logs defined format to logcat.
     *
     * @param msg
     *            Exit message
     */
    public static void methodExit(String msg) {
        if (LOG_ENABLED) {
            Log.i(APP_TAG, makeMethodLogStyle(msg, false));
        }
    }
}
