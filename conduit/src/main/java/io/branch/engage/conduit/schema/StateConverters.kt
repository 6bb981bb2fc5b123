package io.branch.engage.conduit.schema

import io.branch.engage.conduit.schema.v1.CacheFileStateV1
import io.branch.engage.conduit.schema.v1.EngageDataModel
import io.branch.engage.conduit.schema.v1.EngageSinkStateV1
import io.branch.engage.conduit.schema.v1.EngageSourceStateV1
import io.branch.engage.conduit.schema.v2.CacheFileStateV2
import io.branch.engage.conduit.schema.v2.EngageSinkStateV2
import io.branch.engage.conduit.schema.v2.EngageSourceStateV2

/**
 * Utility for converting state data models between versions.
 */
internal object StateConverters {

    /**
     * Converts a v2 cache file state to a v1 cache file state.
     *
     * This is a lossy conversion as v2 contains more information and a single
     * modelVersion field.
     */
    fun convertToCacheFileStateV1(v2: CacheFileStateV2): CacheFileStateV1 {
        // The catalog type is reduced to a v1 model. v2 fields with no v1 counterpart are dropped.
        return CacheFileStateV1(
            model = ModelConverters.convertFromCatalogType(v2.catalogType),
            fileExists = v2.fileExists,
            fileSize = v2.fileSize,
            isCompressed = v2.isCompressed,
            lastSourceReceived = v2.lastSourceReceived,
            lastSinkReceived = v2.lastSinkReceived,
            fileUri = v2.fileUri,
        )
    }

    /**
     * Converts an v2 Engage source state to a v1 Engage source state.
     *
     * This is a lossy conversion as v2 contains more information and a single
     * modelVersion field. Additionally, v2 supports state for an arbitrary number
     * of catalogs, and as such the set of cache file states will be searched to
     * find the appropriate user data, usage history, and recommendation catalog states.
     */
    fun convertToEngageSourceStateV1(v2: EngageSourceStateV2): EngageSourceStateV1 {
        // find keeps only the first file state whose catalog maps to this model. Later matches are
        // ignored, and with no match the v1 field stays null.
        val userDataState = v2.fileStates.find {
            ModelConverters.convertFromCatalogType(it.catalogType) == EngageDataModel.USER_DATA
        }?.let {
            convertToCacheFileStateV1(it)
        }

        // Each of the three lookups scans all file states again, mapping every catalog type, so
        // the cost grows with the number of catalogs.
        val usageState = v2.fileStates.find {
            ModelConverters.convertFromCatalogType(it.catalogType) == EngageDataModel.USAGE_HISTORY
        }?.let {
            convertToCacheFileStateV1(it)
        }

        val recosState = v2.fileStates.find {
            ModelConverters.convertFromCatalogType(it.catalogType) == EngageDataModel.RECOMMENDATION
        }?.let {
            convertToCacheFileStateV1(it)
        }

        // Only the major part of the v2 model version survives, because v1 holds a single version
        // number. Any other part is dropped.
        return EngageSourceStateV1(
            schemaVersion = v2.modelVersion.major,
            sinkPackageName = v2.sinkPackageName,
            sourcePackageName = v2.sourcePackageName,
            hasDeepSearch = v2.hasDeepSearch,
            userData = userDataState,
            usageHistory = usageState,
            recommendations = recosState,
        )
    }

    /**
     * Converts an v2 Engage sink state to a v1 Engage sink state.
     *
     * This is a lossy conversion as v2 contains more information and a single
     * modelVersion field. Additionally, v2 supports state for an arbitrary number
     * of catalogs, and as such the set of cache file states will be searched to
     * find the appropriate user data, usage history, and recommendation catalog states.
     */
    fun convertToEngageSinkStateV1(v2: EngageSinkStateV2): EngageSinkStateV1 {
        // This uses the same first-match, null-if-absent lookup as the source conversion.
        val userDataState = v2.fileStates.find {
            ModelConverters.convertFromCatalogType(it.catalogType) == EngageDataModel.USER_DATA
        }?.let {
            convertToCacheFileStateV1(it)
        }

        val usageState = v2.fileStates.find {
            ModelConverters.convertFromCatalogType(it.catalogType) == EngageDataModel.USAGE_HISTORY
        }?.let {
            convertToCacheFileStateV1(it)
        }

        val recosState = v2.fileStates.find {
            ModelConverters.convertFromCatalogType(it.catalogType) == EngageDataModel.RECOMMENDATION
        }?.let {
            convertToCacheFileStateV1(it)
        }

        // Unlike the source state, the v1 sink state carries no deep search flag, so the v2 one is
        // not copied.
        return EngageSinkStateV1(
            schemaVersion = v2.modelVersion.major,
            sinkPackageName = v2.sinkPackageName,
            sourcePackageName = v2.sourcePackageName,
            userData = userDataState,
            usageHistory = usageState,
            recommendations = recosState,
        )
    }
}
