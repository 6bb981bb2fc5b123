/*
 * Sends each ConduitLogger writer call to Android logcat at the matching priority: trace goes to
 * verbose, debug to debug, warn to warn and error to error. Every call goes through, because the
 * level is fixed.
 */
package io.branch.engage.conduit

import android.util.Log

object LogcatConduitLogger : ConduitLogger {
    /**
     * Always DEBUG, like PrintlnConduitLogger; the messages go to logcat under their own tags.
     */
    override val level = ConduitLogger.Level.DEBUG

    override val writer = object : ConduitLogWriter {
        override fun trace(tag: String, msg: String) {
            Log.v(tag, msg)
        }

        override fun debug(tag: String, msg: String) {
            Log.d(tag, msg)
        }

        override fun warn(tag: String, msg: String) {
            Log.w(tag, msg)
        }

        override fun error(tag: String, msg: String) {
            Log.e(tag, msg)
        }

        override fun error(tag: String, t: Throwable, msg: String) {
            Log.e(tag, msg, t)
        }

        // Log.e needs a message argument, so for this overload the throwable's stack trace carries
        // all of the content.
        override fun error(tag: String, t: Throwable) {
            Log.e(tag, "", t)
        }
    }
}
