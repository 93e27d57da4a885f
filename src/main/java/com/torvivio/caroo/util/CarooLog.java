/*
 * Static logger that prefixes each message with its caller's tag and sends it to logcat under one
 * shared tag. When a debug file has been opened, it also appends a timestamped line with a
 * one-letter kind to that file. Shared state is a level, starting at 0, and an optional file
 * stream. setLevel must run first: until then, only errors reach logcat and nothing is written to
 * the file.
 */
package com.torvivio.caroo.util;

import android.text.format.DateFormat;
import android.util.Log;

import com.torvivio.lib.file.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;

public class CarooLog {
	private static final String TAG = "CaroO";
	
	/**
	 * Stays null unless setLevel was given exactly Log.DEBUG and the debug file could be opened.
	 */
	private static PrintStream writer = null;
	/**
	 * The opposite of Android's priority order: a message passes when this level is at least the
	 * level it requires.
	 */
	private static int level = 0;
	
	public static void closeFile() {
		if (writer != null) {
			writer.flush();
			writer.close();
			writer = null;
		}
	}
	
	public static void setLevel(int logLevel) {
		level = logLevel;
		
		// Only DEBUG opens the file; a higher level such as Log.INFO lets messages through to
		// logcat but writes no file.
		if (level == Log.DEBUG) {
			File debugLogFile = StorageUtils.getDebugFile();
			if (debugLogFile != null) {
				try {
					FileOutputStream fos = new FileOutputStream(debugLogFile, true);
					writer = new PrintStream(fos);
				} catch (FileNotFoundException e) {
					// If the file cannot be opened, it is deleted and reopened once. If that also
					// fails, the writer stays null and only logcat is used.
					debugLogFile.delete();
					try {
						FileOutputStream fos = new FileOutputStream(debugLogFile, true);
						writer = new PrintStream(fos);
					} catch (FileNotFoundException oops) {
						Log.e(TAG, "Failed to open debug file");
					}
				}
			}
		}
	}
	
	public static void verbose(String tag, String message) {
		verbose(tag, message, Log.DEBUG);
	}
	
	public static void verbose(String tag, String message, int logLevel) {
		// With the level set to Log.DEBUG (3), a plain verbose call requiring 3 is logged, while
		// one requiring Log.WARN (5) is skipped.
		if(level >= logLevel) {
			Log.v(TAG, "[" + tag + "] " + message);
			if (writer != null) {
				writer.println(timestamp() + " V [" + tag + "] " + message);
				// Each line is flushed at once so it is already on disk if the process dies.
				writer.flush();
			}
		}
	}
	
	public static void warn(String tag, String message, Throwable throwable) {
		warn(tag, message, throwable, Log.DEBUG);
	}
	
	public static void warn(String tag, String message, Throwable throwable, int logLevel) {
		if(level >= logLevel) {
			Log.w(TAG, "[" + tag + "] " + message, throwable);
			if (writer != null) {
				writer.println(timestamp() + " W [" + tag + "] " + message);
				if (throwable != null) {
					throwable.printStackTrace(writer);
				}
				writer.flush();
			}
		}
	}
	
	public static void flush() {
		if (writer != null) {
			writer.flush();
		}
	}
	
	public static void debug(String tag, String message) {
		debug(tag, message, Log.DEBUG);
	}
	
	public static void debug(String tag, String message, int logLevel) {
		if(level >= logLevel) {
			Log.d(TAG, "[" + tag + "] " + message);
			if (writer != null) {
				writer.println(timestamp() + " D [" + tag + "] " + message);
				writer.flush();
			}
		}
	}
	
	public static void error(String tag, String message, Throwable throwable) {
		error(tag, message, throwable, Log.DEBUG);
	}
	
	public static void error(String tag, String message, Throwable throwable, int logLevel) {
		// Errors always go to logcat; only the file copy depends on the level and an open writer.
		Log.e(TAG, "[" + tag + "] " + message, throwable);
		if(level >= logLevel && writer != null) {
			writer.println(timestamp() + " E [" + tag + "] " + message);
			if (throwable != null) {
				throwable.printStackTrace(writer);
			}
			writer.flush();
		}
	}
	
	public static int getLevel() {
		return level;
	}
	
	public static void info(String tag, String message) {
		info(tag, message, Log.DEBUG);
	}
	
	public static void info(String tag, String message, int logLevel) {
		if(level >= logLevel) {
			Log.i(TAG, "[" + tag + "] " + message);
			if (writer != null) {
				writer.println(timestamp() + " I [" + tag + "] " + message);
				writer.flush();
			}
		}
	}
	
	private static String timestamp() {
		// In Android's DateFormat, kk is the hour from 1 to 24; the year is left out.
		return DateFormat.format("MM-dd kk:mm:ss", Calendar.getInstance()).toString();
	}
	
	public static void warn(String tag, String message) {
		warn(tag, message, Log.DEBUG);
	}
	
	public static void warn(String tag, String message, int logLevel) {
		if(level >= logLevel) {
			Log.w(TAG, "[" + tag + "] " + message);
			if (writer != null) {
				writer.println(timestamp() + " W [" + tag + "] " + message);
				writer.flush();
			}
		}
	}
	
	public static void error(String tag, String message) {
		error(tag, message, Log.DEBUG);
	}
	
	public static void error(String tag, String message, int logLevel) {
		Log.e(TAG, "[" + tag + "] " + message);
		if(level >= logLevel && writer != null) {
			writer.println(timestamp() + " E [" + tag + "] " + message);
			writer.flush();
		}
	}
	
}
