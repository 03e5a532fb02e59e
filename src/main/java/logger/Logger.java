package logger;

import android.util.Log;

/**
 * Writes the work code's messages to Android's log under tags that share one prefix.
 */
public class Logger {

    private static final String TAG_PREFIX = "Work-";
    private static final Logger INSTANCE = new Logger();

    public static String tagWithPrefix(String tag) {
        return TAG_PREFIX + tag;
    }

    public static Logger get() {
        return INSTANCE;
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
