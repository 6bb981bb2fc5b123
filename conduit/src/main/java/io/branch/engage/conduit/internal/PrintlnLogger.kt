/*
 * Logs to standard output at level DEBUG. Each line gets the current time and a tag such as D-,
 * made of the first letter of the level and the caller's tag. Error calls that pass a Throwable
 * print its stack trace to standard error, so one error's output is split across two streams.
 */
package io.branch.engage.conduit.internal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object PrintlnLogger : SesameLiteLogger {

    /**
     * SimpleDateFormat keeps mutable state, so formatCurrentTime locks on this single shared
     * instance before formatting.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override val level = SesameLiteLogger.Level.DEBUG
    override val writer = object : SesameLiteLogWriter {
        override fun trace(tag: String, msg: String) {
            println("[${formatCurrentTime()}] [T-$tag] $msg")
        }
        override fun debug(tag: String, msg: String) {
            println("[${formatCurrentTime()}] [D-$tag] $msg")
        }
        override fun warn(tag: String, msg: String) {
            println("[${formatCurrentTime()}] [W-$tag] $msg")
        }
        override fun error(tag: String, msg: String) {
            println("[${formatCurrentTime()}] [E-$tag] $msg")
        }
        override fun error(tag: String, t: Throwable, msg: String) {
            println("[${formatCurrentTime()}] [E-$tag] $msg")
            t.printStackTrace(System.err)
        }
        override fun error(tag: String, t: Throwable) {
            println("[${formatCurrentTime()}] [E-$tag]")
            t.printStackTrace(System.err)
        }
    }

    /**
     * If formatting throws, this returns null, and the log line then shows the text "null" in
     * place of the time, so the log call itself does not fail.
     */
    private fun formatCurrentTime(): String? {
        return dateFormat.runCatching { synchronized(this) { format(Date(System.currentTimeMillis())) } }.getOrNull()
    }
}
