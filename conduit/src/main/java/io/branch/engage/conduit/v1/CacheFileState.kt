/*
 * Immutable serializable snapshot of an EngageDataModel with its cache file's existence, size,
 * compression, timestamps and optional URI.
 */
package io.branch.engage.conduit.v1

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer here, so every property type, including
 * EngageDataModel, must also be serializable.
 */
@Serializable
data class CacheFileState(
    val model: EngageDataModel,
    val fileExists: Boolean,
    val fileSize: Long,
    val isCompressed: Boolean,
    val lastSourceReceived: Long,
    val lastSinkReceived: Long,
    val fileUri: String?,
)
