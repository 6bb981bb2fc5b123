/*
 * Bundles a computed result with its measured duration and a logger.
 */
package io.branch.engage.conduit.internal

internal data class SesameLiteTimed<T>(
    val result: T,
    val duration: Long,
    val logger: SesameLiteLogger
)
