/*
 * Inline extension functions check the logger's level before anything is built, so each message
 * lambda runs only when that level is enabled.
 */
package io.branch.engage.conduit

inline fun ConduitLogger.trace(tag: String, block: () -> String) {
    // Levels compare by declaration order (OFF < ERROR < WARN < DEBUG < TRACE), so a TRACE logger
    // emits every level and OFF emits none.
    if (level >= ConduitLogger.Level.TRACE) {
        writer.trace(tag, block())
    }
}

inline fun ConduitLogger.debug(tag: String, block: () -> String) {
    if (level >= ConduitLogger.Level.DEBUG) {
        writer.debug(tag, block())
    }
}

inline fun ConduitLogger.warn(tag: String, block: () -> String) {
    if (level >= ConduitLogger.Level.WARN) {
        writer.warn(tag, block())
    }
}

inline fun ConduitLogger.error(tag: String, block: () -> String) {
    if (level >= ConduitLogger.Level.ERROR) {
        writer.error(tag, block())
    }
}

inline fun ConduitLogger.error(tag: String, e: Throwable, block: () -> String) {
    if (level >= ConduitLogger.Level.ERROR) {
        writer.error(tag, e, block())
    }
}

inline fun ConduitLogger.error(tag: String, e: Throwable) {
    if (level >= ConduitLogger.Level.ERROR) {
        writer.error(tag, e)
    }
}
