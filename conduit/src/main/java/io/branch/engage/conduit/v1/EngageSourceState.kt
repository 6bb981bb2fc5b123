/*
 * Serializable snapshot of one source-to-sink pairing: a schema version, both package names, a
 * deep-search flag and three nullable cache-file states.
 */
package io.branch.engage.conduit.v1

import kotlinx.serialization.Serializable

@Serializable
internal data class EngageSourceState(
    val schemaVersion: Int,
    val sinkPackageName: String,
    val sourcePackageName: String,
    val hasDeepSearch: Boolean,
    val userData: CacheFileState?,
    val usageHistory: CacheFileState?,
    val recommendations: CacheFileState?
)
