/*
 * Serializable settings whose only field, enablePingService, is null when absent.
 */
package io.branch.engage.conduit.internal

import kotlinx.serialization.Serializable

@Serializable
data class SinkConfig(
    val enablePingService: Boolean? = null
)
