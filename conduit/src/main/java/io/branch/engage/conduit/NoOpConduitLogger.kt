/*
 * Logger fixed at OFF, so every level-gated extension call skips the writer.
 */
package io.branch.engage.conduit

internal object NoOpConduitLogger : ConduitLogger {

    override val level: ConduitLogger.Level = ConduitLogger.Level.OFF

    override val writer: NoOpConduitLogWriter = NoOpConduitLogWriter
}
