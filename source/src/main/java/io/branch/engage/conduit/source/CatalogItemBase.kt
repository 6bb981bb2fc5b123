package io.branch.engage.conduit.source

import android.content.Intent

sealed class CatalogItemBase<T>(
    /**
     * Unique identifier for the item.
     */
    val id: String
) : CatalogItem() {
    /**
     * Intent opened when the item is selected.
     */
    protected var intent: Intent? = null

    /**
     * Ranking of importance in the list.
     */
    internal var rank: Long? = null
        /**
         * Only setRank can change it from outside.
         */
        private set

    /**
     * The last time this item was used.
     */
    protected var lastUsedTimestamp: Long? = null

    /**
     * A list of timestamps of playbacks. Optional. If included, [lastUsedTimestamp] will be set based on these.
     */
    protected var playedAtTimestamps: MutableSet<Long> = mutableSetOf()


    /**
     * Set the destination Intent when the item is opened.
     */
    fun setOpensDirectlyTo(intent: Intent): T = apply { this.intent = intent } as T
    fun setRank(rank: Long?): T = apply { this.rank = rank } as T
    fun setLastUsedTimestamp(lastUsedTimestamp: Long?): T =
        apply { this.lastUsedTimestamp = lastUsedTimestamp } as T

    /**
     * @param playedAtTimestamps [Collection] of timestamps that correspond the times when this item
     * was played.
     */
    fun setPlayedAtTimestamps(playedAtTimestamps: Collection<Long>): T = apply {
        // Timestamps accumulate across calls, and duplicates collapse because this is a set.
        this.playedAtTimestamps.addAll(playedAtTimestamps)
        // Overwrites any earlier setLastUsedTimestamp with the latest play, e.g. {100, 250} gives
        // 250. If the set is still empty, it becomes null.
        lastUsedTimestamp = this.playedAtTimestamps.maxOrNull()
    } as T
}
