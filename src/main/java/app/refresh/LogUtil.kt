/*
 * Writes debug and warning log lines, turning any message, even null, into text.
 */
package app.refresh

import android.util.Log

object LogUtil {
    fun log(tag: String, msg: Any?) {
        Log.d(tag, msg.toString())
    }

    fun warn(tag: String, msg: Any?) {
        Log.w(tag, msg.toString())
    }
}
