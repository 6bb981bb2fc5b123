package io.branch.engage.conduit.v1

import kotlinx.serialization.Serializable

/**
 * Snapshot of a single sink's state, with the state of each of its cache files.
 */
@Serializable
data class EngageSinkState(
    val schemaVersion: Int,

    /** Package name of the sink. */
    val sinkPackageName: String,

    /** Package name of the source. */
    val sourcePackageName: String,

    val userData: CacheFileState?,
    val usageHistory: CacheFileState?,
    val recommendations: CacheFileState?,
)
