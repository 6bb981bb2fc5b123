/*
 * Receives log messages through one method per severity; the error overloads also take a
 * Throwable, with or without a message.
 */
package io.branch.engage.conduit.internal

interface SesameLiteLogWriter {
    fun trace(tag: String, msg: String)
    fun debug(tag: String, msg: String)
    fun warn(tag: String, msg: String)
    fun error(tag: String, msg: String)
    fun error(tag: String, t: Throwable, msg: String)
    fun error(tag: String, t: Throwable)
}
