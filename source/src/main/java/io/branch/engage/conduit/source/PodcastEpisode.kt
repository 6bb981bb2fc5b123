/*
 * Builds a podcast episode catalog item through chained setters and converts it into either the V1
 * or the V2 serialized form. Both converters check the name, then the inherited intent, then the
 * icon and its URL. They stop at the first gap and record that setter's name in a per-item
 * validation accumulator, which is returned beside the result. V2 also carries season, episode,
 * timing and play history, which V1 drops.
 */
package io.branch.engage.conduit.source

import io.branch.engage.conduit.schema.ContentType
import io.branch.engage.conduit.schema.v1.CatalogItemSerialV1
import io.branch.engage.conduit.schema.v1.EngageDataModel
import io.branch.engage.conduit.schema.v2.CatalogItemSerialV2
import io.branch.engage.conduit.schema.v2.PodcastEpisodeV2
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV1
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV2
import io.branch.engage.conduit.source.internal.CreateCatalogItemV1
import io.branch.engage.conduit.source.internal.CreateCatalogItemV2
import io.branch.engage.conduit.source.internal.ValidationAccum
import io.branch.engage.conduit.source.internal.optionalTimestamp

class PodcastEpisode(id: String): CatalogItemBase<PodcastEpisode>(id), CreateCatalogItemV1, CreateCatalogItemV2 {
    private var name: String? = null
    private var icon: Image? = null
    /**
     * A set, so adding the same category twice keeps one copy.
     */
    private var appleCategory: MutableSet<ApplePodcastCategory> = mutableSetOf()
    /**
     * Null in the fields below means unset, and their setters accept null to clear a value.
     */
    private var seasonNumber: Int? = null
    private var episodeNumber: Int? = null
    private var releaseTimestamp: Long? = null
    private var lengthSeconds: Long? = null
    private var currentPositionSeconds: Long? = null

    fun setName(name: String) = apply { this.name = name }

    fun setIcon(icon: Image) = apply { this.icon = icon }

    fun addCategory(category: ApplePodcastCategory) = apply {
        this.appleCategory.add(category)
    }

    fun addAllCategories(categories: Collection<ApplePodcastCategory>) = apply {
        this.appleCategory.addAll(categories)
    }

    fun setSeasonNumber(season: Int?) = apply { this.seasonNumber = season }

    fun setEpisodeNumber(episode: Int?) = apply { this.episodeNumber = episode }

    fun setReleaseTimestamp(timestamp: Long?) = apply { this.releaseTimestamp = timestamp }

    fun setLengthSeconds(length: Long?) = apply { this.lengthSeconds = length }

    fun setCurrentPositionSeconds(position: Long?) = apply { this.currentPositionSeconds = position }

    /**
     * The checks nest, so only the first missing requirement is recorded: with both name and icon
     * unset, only "setName" is reported.
     */
    override fun createV1(context: ContextNeededForCreateV1): Pair<CatalogItemSerialV1?, ValidationAccum.CatalogItem> {
        val accum = ValidationAccum.CatalogItem(id = this.id)
        val name = this.name
        return if (name != null) {
            val intent = this.intent
            if (intent != null) {
                // The intent is turned into a string through the context only once name and intent
                // are both present.
                val intentString = context.intentToString(intent)
                val icon = this.icon
                if (icon != null) {
                    val iconUrl = icon.toUrl()
                    if (iconUrl != null) {
                        // Description is always null here, and season, episode and timing fields
                        // are left out.
                        CatalogItemSerialV1(
                            id = this.id,
                            type = ContentType.Audio.PodcastEpisode,
                            label = name,
                            description = null,
                            iconUri = iconUrl,
                            clickAction = intentString,
                            // Saved by the user only in the USER_DATA model; rank is null when unset.
                            isSavedByUser = context.type == EngageDataModel.USER_DATA,
                            rank = this.rank?.toInt(),
                            lastUsedTimestamp = this.lastUsedTimestamp,
                        )
                    } else {
                        // An icon whose URL cannot be produced is reported the same way as no icon
                        // at all.
                        accum.addMissing("setIcon")
                    }
                } else {
                    accum.addMissing("setIcon")
                }
            } else {
                // A missing intent is reported as "setOpensDirectlyTo".
                accum.addMissing("setOpensDirectlyTo")
            }
        } else {
            // The accumulator is returned with the result whether or not an item was built.
            accum.addMissing("setName")
        } to accum
    }

    /**
     * Validates in the same order as createV1, so both versions report the same first missing
     * setter for the same item.
     */
    override fun createV2(context: ContextNeededForCreateV2): Pair<CatalogItemSerialV2?, ValidationAccum.CatalogItem> {
        val accum = ValidationAccum.CatalogItem(id = this.id)
        val name = this.name
        return if (name != null) {
            val intent = this.intent
            if (intent != null) {
                val intentString = context.intentToString(intent)
                val icon = this.icon
                if (icon != null) {
                    val iconUrl = icon.toUrl()
                    if (iconUrl != null) {
                        // Rank passes through unconverted. The release time goes through
                        // optionalTimestamp under "setReleaseTimestamp", and a null result or an
                        // unset length is sent as -1. Unset season, episode and position stay
                        // null, and playedAt is copied into a new list.
                        CatalogItemSerialV2(
                            id = this.id,
                            contentType = ContentType.Audio.PodcastEpisode,
                            podcastEpisode = PodcastEpisodeV2(
                                name = name,
                                iconUrl = iconUrl,
                                intentUri = intentString,
                                rank = this.rank,
                                seasonNumber = this.seasonNumber,
                                episodeNumber = this.episodeNumber,
                                releaseTimestamp = accum.optionalTimestamp("setReleaseTimestamp", this.releaseTimestamp) ?: -1,
                                lengthSeconds = this.lengthSeconds ?: -1,
                                currentPositionSeconds = this.currentPositionSeconds,
                                playedAt = this.playedAtTimestamps.toList(),
                            )
                        )
                    } else {
                        // Reported the same as a missing icon when the icon's URL cannot be
                        // produced.
                        accum.addMissing("setIcon")
                    }
                } else {
                    accum.addMissing("setIcon")
                }
            } else {
                accum.addMissing("setOpensDirectlyTo")
            }
        } else {
            accum.addMissing("setName")
        } to accum
    }
}
