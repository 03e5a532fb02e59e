package logging

import android.util.Log

/** Debug messages in the device log, under one tag. */
object Logger {
    private const val TAG = "PureStatus"

    @JvmStatic
    fun d(message: String) {
        Log.d(TAG, message)
    }
}
