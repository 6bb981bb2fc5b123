package io.branch.engage.conduit.schema.v2

import io.branch.engage.conduit.schema.ModelVersion
import kotlinx.serialization.Serializable

/**
 * The cache file states held for a Sink package, grouped by the Source package they came from.
 */
@Serializable
data class EngageSinkStateV2(
    val sinkPackageName: String,
    val sourcePackageName: String,
    val fileStates: List<CacheFileStateV2>
) {
    /**
     * Declared outside the constructor, so callers can't choose it; constructed instances are
     * tagged version 2.
     */
    val modelVersion: ModelVersion = MODEL_VERSION_2
}
