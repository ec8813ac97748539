/*
 * Writes events at info level and other messages at debug level, all under one log tag.
 */
package quarofen

import android.util.Log

/** The SDK's event and debug log. */
object Analytics {
    private const val TAG = "net.lordenix.payments"

    fun logEvent(name: String, value: String) {
        Log.i(TAG, "event $name: $value")
    }

    fun log(name: String, value: String) {
        Log.d(TAG, "$name $value")
    }
}
