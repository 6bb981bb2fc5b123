/*
 * A stateless writer that discards every call. One object implements both writer interfaces, so
 * either no-op logger can share it without allocating.
 */
package io.branch.engage.conduit

import io.branch.engage.conduit.internal.SesameLiteLogWriter

/**
 * Writer of NoOpConduitLogger, and of NoOpSesameLiteLogger under the name NoOpSesameLiteLogWriter:
 * every call is dropped.
 */
internal object NoOpConduitLogWriter : ConduitLogWriter, SesameLiteLogWriter {

    override fun trace(tag: String, msg: String) {}

    override fun debug(tag: String, msg: String) {}

    override fun warn(tag: String, msg: String) {}

    override fun error(tag: String, msg: String) {}

    override fun error(tag: String, t: Throwable, msg: String) {}

    override fun error(tag: String, t: Throwable) {}
}
