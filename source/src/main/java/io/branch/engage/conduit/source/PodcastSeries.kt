package io.branch.engage.conduit.source

import io.branch.engage.conduit.schema.ContentType
import io.branch.engage.conduit.schema.v1.CatalogItemSerialV1
import io.branch.engage.conduit.schema.v1.EngageDataModel
import io.branch.engage.conduit.schema.v2.CatalogItemSerialV2
import io.branch.engage.conduit.schema.v2.PodcastSeriesV2
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV1
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV2
import io.branch.engage.conduit.source.internal.CreateCatalogItemV1
import io.branch.engage.conduit.source.internal.CreateCatalogItemV2
import io.branch.engage.conduit.source.internal.ValidationAccum

/**
 * A podcast series catalog item.
 */
public class PodcastSeries(id: String) :
    CatalogItemBase<PodcastSeries>(id),
    CreateCatalogItemV1,
    CreateCatalogItemV2
{
    private var name: String? = null;
    private var author: String? = null;
    private var icon: Image? = null;
    // A set, so adding the same category twice keeps a single entry.
    private val appleCategory = mutableSetOf<ApplePodcastCategory>();
    // Epoch milliseconds, like latestReleaseTimestamp. Null means not provided.
    private var originalReleaseTimestamp: Long? = null;
    private var latestReleaseTimestamp: Long? = null;

    /**
     * Set the name of this podcast series.
     */
    public fun setName(name: String): PodcastSeries {
        this.name = name;
        return this;
    }

    /**
     * Set the author of this podcast series.
     */
    public fun setAuthor(author: String?): PodcastSeries {
        this.author = author;
        return this;
    }

    /**
     * Set the icon for this podcast series.
     */
    public fun setIcon(icon: Image): PodcastSeries {
        // Required for serialization. An icon whose toUrl() returns null is reported as a missing
        // "setIcon".
        this.icon = icon;
        return this;
    }

    /**
     * Add an [ApplePodcastCategory] one at a time to this PodcastSeries item.
     */
    public fun addCategory(category: ApplePodcastCategory): PodcastSeries {
        this.appleCategory.add(category);
        return this;
    }

    /**
     * Add an entire collection of [ApplePodcastCategory]'s to this PodcastSeries item.
     */
    public fun addAllCategories(categories: Collection<ApplePodcastCategory>): PodcastSeries {
        this.appleCategory.addAll(categories);
        return this;
    }

    /**
     * Set the timestamp of the original release date of this PodcastSeries as the epoch time in
     * milliseconds.
     */
    public fun setOriginalReleaseTimestamp(timestamp: Long?): PodcastSeries {
        this.originalReleaseTimestamp = timestamp;
        return this;
    }

    /**
     * Set the timestamp of the latest release date of this PodcastSeries as the epoch time in
     * milliseconds.
     */
    public fun setLatestReleaseTimestamp(timestamp: Long?): PodcastSeries {
        this.latestReleaseTimestamp = timestamp;
        return this;
    }

    // Builds the V1 item and records what is missing. A name, an intent that converts to a string,
    // and an icon URL are all required.
    override fun createV1(context: ContextNeededForCreateV1): Pair<CatalogItemSerialV1?, ValidationAccum.CatalogItem> {
        val accum = ValidationAccum.CatalogItem(id);
        // Checks run in the order name, intent, icon, and only the first missing one is recorded.
        // With no name and no icon, only "setName" is reported.
        val serial = this.name?.let { name ->
            this.intent?.let { context.intentToString(it) }?.let { intent ->
                this.icon?.toUrl()?.let { image ->
                    CatalogItemSerialV1(
                        id = id,
                        type = ContentType.Audio.PodcastSeries,
                        label = name,
                        iconUri = image,
                        clickAction = intent,
                        isSavedByUser = context.type == EngageDataModel.USER_DATA,
                        rank = this.rank?.toInt(),
                        lastUsedTimestamp = this.lastUsedTimestamp ?: this.latestReleaseTimestamp
                    )
                } ?: accum.addMissing("setIcon"); // Must have an icon at the end of this chain.
            } ?: accum.addMissing("setOpensDirectlyTo"); // Must have an intent to end this chain.
        } ?: accum.addMissing("setName"); // Must have a name at the end of this chain.
        return serial to accum;
    }

    // Same requirements and check order as createV1. V2 keeps rank unconverted, includes both
    // release timestamps and copies playedAtTimestamps into a list.
    override fun createV2(context: ContextNeededForCreateV2): Pair<CatalogItemSerialV2?, ValidationAccum.CatalogItem> {
        val accum = ValidationAccum.CatalogItem(id);
        val serial = this.name?.let { name, ->
            this.intent?.let { context.intentToString(it) }?.let { intent, ->
                this.icon?.toUrl()?.let { image, ->
                    CatalogItemSerialV2(
                        id = id,
                        contentType = ContentType.Audio.PodcastSeries,
                        podcastSeries = PodcastSeriesV2(
                            name = name,
                            iconUrl = image,
                            intentUri = intent,
                            rank = this.rank,
                            originalReleaseTimestamp = this.originalReleaseTimestamp,
                            latestReleaseTimestamp = this.latestReleaseTimestamp,
                            playedAt = this.playedAtTimestamps.toList()
                        )
                    )
                } ?: accum.addMissing("setIcon"); // Must have an icon at the end of this chain.
            } ?: accum.addMissing("setOpensDirectlyTo"); // Must have an intent to end this chain.
        } ?: accum.addMissing("setName"); // Must have a name at the end of this chain.
        return serial to accum
    }
}
