/*
 * Pairs a threshold level with the writer that the extension calls use.
 */
package io.branch.engage.conduit

interface ConduitLogger {

    enum class Level {
        OFF, ERROR, WARN, DEBUG, TRACE
    }

    val level: Level
    val writer: ConduitLogWriter
}
