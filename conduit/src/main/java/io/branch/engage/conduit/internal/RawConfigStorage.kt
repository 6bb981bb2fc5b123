/*
 * Serializable record pairing a remote configuration with two Long timestamps.
 */
package io.branch.engage.conduit.internal

import kotlinx.serialization.Serializable

@Serializable
data class RawConfigStorage(
    val receivedOn: Long,
    val lastServerUpdateOn: Long,
    val content: RawRemoteConfiguration
)
