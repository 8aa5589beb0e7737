package com.garretor.droidsounde.utils;

/**
 * printf-style logging onto android.util.Log; a message without arguments is logged as it is.
 */
public class Log {
    public static void d(String tag, String format, Object... args) {
        android.util.Log.d(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        android.util.Log.e(tag, args.length == 0 ? format : String.format(format, args));
    }
}
