/*
 * Decoded shape of a remote configuration, with metadata read from the "__metadata" key.
 */
package io.branch.engage.conduit.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs metadata and packageSignatures; the four nullable settings become null when their
 * keys are absent.
 */
@Serializable
data class RawRemoteConfiguration(
    @SerialName("__metadata") val metadata: Metadata,
    val packageSignatures: Map<String, PackageSignatures>,
    val configDownloadInterval: Long? = null,
    val configDownloadOnStart: Boolean? = null,
    val sourceConfig: SourceConfig? = null,
    val sinkConfig: SinkConfig? = null
)
