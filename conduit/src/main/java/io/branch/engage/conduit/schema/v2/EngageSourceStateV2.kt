/*
 * Serializable snapshot of a source's per-file cache states for one sink, carrying a fixed model
 * version 2.
 */
package io.branch.engage.conduit.schema.v2

import io.branch.engage.conduit.schema.ModelVersion
import kotlinx.serialization.Serializable

@Serializable
data class EngageSourceStateV2(
    val sinkPackageName: String,
    val sourcePackageName: String,
    val hasDeepSearch: Boolean,
    val fileStates: List<CacheFileStateV2>
) {
    val modelVersion: ModelVersion = MODEL_VERSION_2
}
