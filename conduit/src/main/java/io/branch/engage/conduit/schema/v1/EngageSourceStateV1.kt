package io.branch.engage.conduit.schema.v1

import kotlinx.serialization.Serializable

/**
 * Response to source query asking for its current state
 */
@Serializable
internal data class EngageSourceStateV1(
    // Schema version
    val schemaVersion: Int,
    val sinkPackageName: String,
    val sourcePackageName: String,
    // Source of deep search content
    val hasDeepSearch: Boolean,
    // State of user files
    val userData: CacheFileStateV1?,
    // State of usage history files
    val usageHistory: CacheFileStateV1?,
    // State of recommendation files
    val recommendations: CacheFileStateV1?
)
