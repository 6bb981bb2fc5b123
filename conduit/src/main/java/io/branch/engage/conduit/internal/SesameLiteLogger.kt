/*
 * Pairs a severity level with the writer that receives the messages.
 */
package io.branch.engage.conduit.internal

interface SesameLiteLogger {

    val level: Level
    val writer: SesameLiteLogWriter

    /**
     * Levels run from OFF to the most verbose, TRACE.
     */
    enum class Level {
        OFF,
        ERROR,
        WARN,
        DEBUG,
        TRACE
    }
}
