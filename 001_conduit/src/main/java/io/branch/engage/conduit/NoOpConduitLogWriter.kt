package io.branch.engage.conduit

/**
 * Writer of NoOpConduitLogger: every call is dropped.
 */
internal object NoOpConduitLogWriter : ConduitLogWriter {

    override fun trace(tag: String, msg: String) {}

    override fun debug(tag: String, msg: String) {}

    override fun warn(tag: String, msg: String) {}

    override fun error(tag: String, msg: String) {}

    override fun error(tag: String, t: Throwable, msg: String) {}

    override fun error(tag: String, t: Throwable) {}
}
