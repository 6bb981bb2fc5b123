package io.branch.engage.conduit.internal

import kotlinx.serialization.Serializable

/**
 * Limits and feature flags of a source.
 *
 * Every value is optional and defaults to null.
 */
@Serializable
data class SourceConfig(
    val maxCatalogs: Int? = null,
    val maxCatalogItems: Int? = null,
    val pingsAllowed: Boolean? = null,
    val prioritizeDefaultLauncher: Boolean? = null,

    /**
     * Preferred ordering of sink packages on this source.
     */
    val sinkPackagePriority: List<String>? = null,
)
