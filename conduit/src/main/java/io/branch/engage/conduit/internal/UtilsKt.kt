/*
 * A debug-gated assertion with a lazily built message, and a one-line exception description such
 * as "IOException: msg".
 */
@file:JvmName("UtilsKt")

package io.branch.engage.conduit.internal

// Only checked in debug builds
internal inline fun assertTrue(condition: Boolean, msg: () -> String) {
    if (Utils.isDebug && !condition) {
        throw AssertionError(msg())
    }
}

internal fun Throwable.toSimpleString(): String = "${this::class.simpleName}: $message"
