package io.branch.engage.conduit.schema.v1

import kotlinx.serialization.Serializable

/**
 * Data class combining the various elements of information about an
 * Engage source's or sink's cache file for a given model.
 */
@Serializable
data class CacheFileStateV1(
    val model: EngageDataModel,
    val fileExists: Boolean,
    val fileSize: Long,
    val isCompressed: Boolean,
    val lastSourceReceived: Long,
    val lastSinkReceived: Long,
    val fileUri: String?,
)
