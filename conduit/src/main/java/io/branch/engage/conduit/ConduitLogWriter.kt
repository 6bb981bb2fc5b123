/*
 * Receives messages that have already passed the level check, with one method per level plus
 * throwable variants.
 */
package io.branch.engage.conduit

interface ConduitLogWriter {

    fun trace(tag: String, msg: String)

    fun debug(tag: String, msg: String)

    fun warn(tag: String, msg: String)

    fun error(tag: String, msg: String)

    fun error(tag: String, t: Throwable, msg: String)

    fun error(tag: String, t: Throwable)
}
