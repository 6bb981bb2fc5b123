/*
 * Holds a small helper for combining Boolean results.
 */
@file:JvmName("UtilKt")

package io.branch.engage.conduit.internal.storage

/**
 * Visits every element without stopping early; empty input yields true.
 */
fun Iterable<Boolean>.allTrue() =
    fold(true) { acc, next -> acc && next }
