package io.branch.engage.conduit.internal

import kotlinx.serialization.Serializable

/**
 * A set of signature hashes, together with the optional source and sink configurations
 * they belong to.
 */
@Serializable
data class PackageSignatures(
    val signatureHashes : Set<String>,
    val sourceConfig: SourceConfig? = null,
    val sinkConfig: SinkConfig? = null
)
