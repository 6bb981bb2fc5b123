@file:JvmName("StrsKt")

package io.branch.engage.conduit.internal

/**
 * For example, "abcdef".ellipsize(4) is "abc…". maxLength must be at least the ellipsis length, or
 * take() throws.
 */
internal fun String.ellipsize(maxLength: Int, ellipsis: String = "…") =
    if (length <= maxLength) {
        this
    }
    else {
        // remove excess over limit, including size of ellipsis
        take(maxLength - ellipsis.length) + ellipsis
    }
