/*
 * Console logger that reports DEBUG as its level. Its writer prints each message to standard
 * output as a bracketed timestamp, a one-letter level prefix joined to the tag, and the text. The
 * error overloads that take a Throwable also print its stack trace to standard error.
 */
package io.branch.engage.conduit

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PrintlnConduitLogger : ConduitLogger {
    override val level = ConduitLogger.Level.DEBUG

    override val writer = object : ConduitLogWriter {
        override fun trace(tag: String, msg: String) {
            println("[${timestamp()}] [T-$tag] $msg")
        }

        override fun debug(tag: String, msg: String) {
            println("[${timestamp()}] [D-$tag] $msg")
        }

        override fun warn(tag: String, msg: String) {
            println("[${timestamp()}] [W-$tag] $msg")
        }

        override fun error(tag: String, msg: String) {
            println("[${timestamp()}] [E-$tag] $msg")
        }

        override fun error(tag: String, t: Throwable, msg: String) {
            println("[${timestamp()}] [E-$tag] $msg")
            t.printStackTrace(System.err)
        }

        override fun error(tag: String, t: Throwable) {
            println("[${timestamp()}] [E-$tag]")
            t.printStackTrace(System.err)
        }
    }

    /**
     * SimpleDateFormat keeps mutable state, so every use of it is synchronized on this instance.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * Any formatting failure returns null, which then prints as the text null inside the brackets.
     */
    private fun timestamp(timestamp: Long = System.currentTimeMillis()): String? {
        return try {
            synchronized(format) { format.format(Date(timestamp)) }
        } catch (t: Throwable) {
            return null
        }
    }
}
