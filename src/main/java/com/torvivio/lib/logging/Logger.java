/*
 * Static logger that builds each line from a severity letter, the bracketed class name and the
 * message, then writes it with a local-time prefix to logStream and, if enabled, to logcat under
 * tag. A call emits only when its severity number (verbose 1 up to error 5) is at least level;
 * with level at its initial 99 every call is dropped. All state is static and shared by every
 * caller.
 */
package com.torvivio.lib.logging;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.PrintStream;
import java.util.Calendar;

public final class Logger {
    private static int level = 99;
    private static PrintStream logStream = null;
    private static boolean logcatEnabled = false;
    public static String tag = "lib-blackbox";

    /**
     * Flushes and closes the stream, then nulls it so later writes become no-ops; a second call
     * does nothing.
     */
    public static void close() {
        if (logStream != null) {
            logStream.flush();
            logStream.close();
            logStream = null;
        }
    }

    /**
     * A null stream makes this a no-op; each line is flushed at once rather than left buffered.
     */
    private static void writeLine(String message) {
        if (logStream != null) {
            String logLine = timestamp() + message;
            logStream.println(logLine);
            logStream.flush();
        }
    }

    public static void verbose(String className, String message) {
        if (1 >= level) {
            final String logLine = " V [" + className + "] " + message;
            writeLine(logLine);
            if (logcatEnabled) {
                Log.v(Logger.tag, logLine);
            }
        }
    }

    public static void debug(String className, String message) {
        if (2 >= level) {
            final String logLine = " D [" + className + "] " + message;
            writeLine(logLine);
            if (logcatEnabled) {
                Log.d(Logger.tag, logLine);
            }
        }
    }

    public static void info(String className, String message) {
        if (3 >= level) {
            final String logLine = " I [" + className + "] " + message;
            writeLine(logLine);
            if (logcatEnabled) {
                Log.i(Logger.tag, logLine);
            }
        }
    }

    public static void warn(String className, String message) {
        if (4 >= level) {
            final String logLine = " W [" + className + "] " + message;
            writeLine(logLine);
            if (logcatEnabled) {
                Log.w(Logger.tag, logLine);
            }
        }
    }

    /**
     * Writes the line, then the cause's stack trace to the same stream after it; a null cause only
     * skips the trace.
     */
    public static void error(String className, String message, Throwable cause) {
        if (5 >= level) {
            final String logLine = " E [" + className + "] " + message;
            writeLine(logLine);
            if (null != cause && null != logStream) {
                cause.printStackTrace(logStream);
            }
            if (logcatEnabled) {
                Log.e(Logger.tag, logLine, cause);
            }
        }
    }

    /**
     * Same as error but with no cause to print.
     */
    public static void logError(String className, String message) {
        if (5 >= level) {
            final String logLine = " E [" + className + "] " + message;
            writeLine(logLine);
            if (logcatEnabled) {
                Log.e(Logger.tag, logLine);
            }
        }
    }

    private static String timestamp() {
        return DateFormat.format("MM-dd kk:mm:ss ", Calendar.getInstance()).toString();
    }
}
