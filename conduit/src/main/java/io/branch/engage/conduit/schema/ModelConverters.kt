/*
 * Converts between the v2 catalog schema and the older v1 shape. Catalog types map one-to-one into
 * EngageDataModel but many-to-one back. Catalogs are copied field by field, and each item is
 * converted with the parent catalog's type because an item's saved flag depends on it. Item
 * conversion handles only podcast episodes, podcast series and tasks, and fills only the fields v1
 * has.
 */
package io.branch.engage.conduit.schema

import io.branch.engage.conduit.internal.Strs
import io.branch.engage.conduit.schema.v1.CatalogItemSerialV1
import io.branch.engage.conduit.schema.v1.CatalogSerialV1
import io.branch.engage.conduit.schema.v1.EngageDataModel
import io.branch.engage.conduit.schema.v2.CatalogItemSerialV2
import io.branch.engage.conduit.schema.v2.CatalogSerialV2

object ModelConverters {

    /**
     * Map [io.branch.engage.conduit.schema.v1.EngageDataModel] to [io.branch.engage.conduit.schema.CatalogTypeSerial].
     * These types are 1-1 in mapping so the transformation is straight forward.
     */
    fun convertToCatalogType(model: EngageDataModel): CatalogTypeSerial = when (model) {
        EngageDataModel.USER_DATA -> CatalogTypeSerial.USER_LIBRARY
        EngageDataModel.USAGE_HISTORY -> CatalogTypeSerial.USAGE_HISTORY
        EngageDataModel.RECOMMENDATION -> CatalogTypeSerial.SUGGESTION
    }

    /**
     * Map [io.branch.engage.conduit.schema.CatalogTypeSerial] to [io.branch.engage.conduit.schema.v1.EngageDataModel].
     * This isn't 1-1: [CatalogTypeSerial.USER_LIBRARY_NEW], [CatalogTypeSerial.QUEUE], [CatalogTypeSerial.CONTINUE],
     * [CatalogTypeSerial.TRENDING] and [CatalogTypeSerial.SUGGESTION] all convert to [EngageDataModel.RECOMMENDATION].
     */
    fun convertFromCatalogType(catalogType: CatalogTypeSerial): EngageDataModel = when (catalogType) {
        CatalogTypeSerial.USER_LIBRARY -> EngageDataModel.USER_DATA
        CatalogTypeSerial.USAGE_HISTORY -> EngageDataModel.USAGE_HISTORY
        CatalogTypeSerial.USER_LIBRARY_NEW,
        CatalogTypeSerial.QUEUE,
        CatalogTypeSerial.CONTINUE,
        CatalogTypeSerial.TRENDING,
        CatalogTypeSerial.SUGGESTION -> EngageDataModel.RECOMMENDATION
    }

    /**
     * Converts a v2 catalog to its v1 form; each item is converted using the catalog's type.
     */
    fun convertToCatalogV1(v2: CatalogSerialV2): CatalogSerialV1 =
        CatalogSerialV1(
            id = v2.id,
            type = v2.contentType,
            label = v2.label,
            iconUri = v2.iconUri,
            clickAction = v2.clickAction,
            items = v2.items.map { item -> convertToCatalogItemV1(v2.catalogType, item) }
        )

    fun convertToCatalogItemV1(catalogType: CatalogTypeSerial, v2: CatalogItemSerialV2): CatalogItemSerialV1 {
        // These locals have no initial value, so Kotlin's definite-assignment check makes every
        // handled branch set each one before the return below.
        val label: String?
        val body: String?
        val iconUri: String?
        val clickAction: String?
        val isSavedByUser: Boolean
        val rank: Long
        val lastUsedTimestamp: Long?

        // Only content types the v1 model can represent are converted, and only the fields v1 already had are filled out.
        when (v2.contentType) {
            ContentType.Audio.PodcastEpisode -> {
                // Throws IllegalStateException when the content type says podcast episode but the
                // episode payload is null.
                val info = checkNotNull(v2.podcastEpisode)
                label = info.name
                // For example, season 2 and episode 5 give "Season 2, episode 5"; a null number is
                // printed as "null".
                body = "Season ${info.seasonNumber}, episode ${info.episodeNumber}"
                iconUri = info.iconUrl
                clickAction = info.intentUri
                // Items count as saved only inside the two user-library catalog types.
                isSavedByUser = catalogType == CatalogTypeSerial.USER_LIBRARY || catalogType == CatalogTypeSerial.USER_LIBRARY_NEW
                // A missing rank becomes -1.
                rank = info.rank ?: -1
                // The most recent play time is used; an empty list gives null from maxOrNull, so
                // -1 is stored.
                lastUsedTimestamp = info.playedAt.maxOrNull() ?: -1
            }
            ContentType.Audio.PodcastSeries -> {
                val info = checkNotNull(v2.podcastSeries)
                label = info.name
                // With no release timestamp, -1 is passed to the formatter.
                body = "Latest release on ${Strs.formatTimestamp(info.latestReleaseTimestamp ?: -1)}"
                iconUri = info.iconUrl
                clickAction = info.intentUri
                isSavedByUser = catalogType == CatalogTypeSerial.USER_LIBRARY || catalogType == CatalogTypeSerial.USER_LIBRARY_NEW
                rank = info.rank ?: -1
                lastUsedTimestamp = info.playedAt.maxOrNull() ?: -1
            }
            ContentType.Calendar.Task -> {
                val info = checkNotNull(v2.task)
                label = info.name
                body = info.description
                iconUri = null
                clickAction = info.intentUri
                isSavedByUser = catalogType == CatalogTypeSerial.USER_LIBRARY || catalogType == CatalogTypeSerial.USER_LIBRARY_NEW
                rank = info.rank ?: -1
                // Tasks keep null here instead of -1, so v1 readers see no usage time at all.
                lastUsedTimestamp = null
            }
            else -> TODO("Need to deal with cases where we can't convert and so will need to filter out.")
        }

        return CatalogItemSerialV1(
            id = v2.id,
            type = v2.contentType,
            label = label,
            description = body,
            iconUri = iconUri,
            clickAction = clickAction,
            isSavedByUser = isSavedByUser,
            rank = rank.toInt(),
            lastUsedTimestamp = lastUsedTimestamp
        )
    }
}
