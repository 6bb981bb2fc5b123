/*
 * Helpers shared by validators: optionalTimestamp checks an epoch-millisecond value, and create
 * and createNull pair a result with its accumulator for addCatalog and applyLimit.
 */
@file:JvmName("ValidationAccumKt")

package io.branch.engage.conduit.source.internal

import java.util.Date
import kotlin.math.abs

// Timestamps ten or more years away from the current year are flagged but still accepted.
internal fun ValidationAccum.optionalTimestamp(fieldName: String, value: Long?): Long? = when {
    value == null -> null
    value <= 0 -> {
        add(Message.NegativeOrZeroTimestamp(fieldName))
        null
    }
    else -> value.also {
        val now = Date()
        val nowYear = now.year
        // Date.year counts from 1900 on both sides, so that offset cancels in the difference.
        val valueYear = Date(value).year
        if (abs(nowYear - valueYear) >= 10) {
            add(Message.TimeHasStrangeValue(fieldName))
        }
    }
}

internal inline fun <T: ValidationAccum, R>T.create(block: (T) -> R): Pair<R, T> = block(this) to this

internal fun <T: ValidationAccum> T.createNull() = null to this
