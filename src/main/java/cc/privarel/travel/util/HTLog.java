package cc.privarel.travel.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. d() formats its message with String.format when arguments
 * are given; a message without arguments is logged as it is, so a "%" in it does no harm. A null
 * message is logged as "null".
 */
public class HTLog {

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg == null ? "null" : msg);
    }

    private static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        return String.format(format, args);
    }
}
