/*
 * Records which sink and source packages are paired, with a schema version and three optional
 * cache file states.
 */
package io.branch.engage.conduit.schema.v1

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, and each cache file state may be null.
 */
@Serializable
data class EngageSinkStateV1(
    val schemaVersion: Int,
    val sinkPackageName: String,
    val sourcePackageName: String,
    val userData: CacheFileStateV1?,
    val usageHistory: CacheFileStateV1?,
    val recommendations: CacheFileStateV1?,
)
