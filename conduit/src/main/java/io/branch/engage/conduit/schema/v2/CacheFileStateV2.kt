package io.branch.engage.conduit.schema.v2

import io.branch.engage.conduit.schema.CatalogTypeSerial
import kotlinx.serialization.Serializable

/**
 * Represents the state of a cache file.
 */
@Serializable
data class CacheFileStateV2(
    val catalogType: CatalogTypeSerial,
    val fileExists: Boolean,
    val fileSize: Long,
    val isCompressed: Boolean,
    val lastSourceReceived: Long,
    val lastSinkReceived: Long,
    val fileUri: String?
)
