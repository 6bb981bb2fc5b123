/*
 * A logger that has level OFF and always hands out the shared no-op writer.
 */
package io.branch.engage.conduit.internal

internal object NoOpSesameLiteLogger : SesameLiteLogger {

    override val level: SesameLiteLogger.Level = SesameLiteLogger.Level.OFF
    override val writer: NoOpSesameLiteLogWriter = NoOpSesameLiteLogWriter
}
