package io.branch.engage.conduit.internal

/**
 * Writer of NoOpSesameLiteLogger: every call is dropped.
 */
internal object NoOpSesameLiteLogWriter : SesameLiteLogWriter {
    override fun trace(tag: String, msg: String) {}
    override fun debug(tag: String, msg: String) {}
    override fun warn(tag: String, msg: String) {}
    override fun error(tag: String, msg: String) {}
    override fun error(tag: String, t: Throwable, msg: String) {}
    override fun error(tag: String, t: Throwable) {}
}
