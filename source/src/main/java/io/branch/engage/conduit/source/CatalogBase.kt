/*
 * Holds the fluent builder state shared by catalog types and turns it into v1 or v2 serial
 * catalogs. T is the concrete builder type returned by every setter, and U is the item type.
 * Setters only record values. createV1 and createV2, called by subclasses, check that a label is
 * set, pass the items through ValidationAccum.applyLimit with the subclass's per-item converter,
 * and return the catalog, or null, together with the accumulator.
 */
package io.branch.engage.conduit.source

import io.branch.engage.conduit.schema.ContentType
import io.branch.engage.conduit.schema.v1.CatalogItemSerialV1
import io.branch.engage.conduit.schema.v1.CatalogSerialV1
import io.branch.engage.conduit.schema.v2.CatalogItemSerialV2
import io.branch.engage.conduit.schema.v2.CatalogSerialV2
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV1
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV2
import io.branch.engage.conduit.source.internal.ValidationAccum

/**
 * Each setter casts this to T without a check, so a subclass must pass its own type as T.
 */
sealed class CatalogBase<T, U : CatalogItemBase<*>>(
    val id: String
) : Catalog() {
    private var label: String? = null
    /**
     * Is written only through setRank and goes into the v2 output only.
     */
    internal var rank: Long? = null
        private set

    private var items: MutableList<U> = mutableListOf()
    /**
     * Is stored as (height, width), following the parameter order of setPreferredAspectRatio.
     */
    private var aspectRatio: Pair<Int, Int>? = null

    /**
     * Counts every added item, before any limit is applied.
     */
    val size get() = items.size

    fun setLabel(label: String): T = apply { this.label = label } as T
    fun setRank(rank: Long?): T = apply { this.rank = rank } as T
    fun setPreferredAspectRatio(height: Int, width: Int): T =
        apply { aspectRatio = height to width } as T

    fun addItem(item: U): T = apply { items.add(item) } as T
    /**
     * Appends items without removing duplicates.
     */
    fun addAllItems(items: Collection<U>): T = apply { this.items.addAll(items) } as T

    /**
     * Builds the v1 serial form of this catalog. This function also handles common logic of
     * limiting number of items, via the [block] used by the subclasses.
     */
    protected fun createV1(
        context: ContextNeededForCreateV1,
        contentType: ContentType,
        block: (U) -> Pair<CatalogItemSerialV1?, ValidationAccum.CatalogItem>
    ): Pair<CatalogSerialV1?, ValidationAccum.Catalog> {
        // Is returned alongside the result even when the catalog is null, so callers can see why
        // the catalog was dropped.
        val accum = ValidationAccum.Catalog(id)

        // Copying the property into a local lets the null check smart-cast it to String.
        val label = label
        val catalog = if (label == null) {
            accum.addMissing("setLabel")
        } else {
            // v1 uses a hard limit of 25 with no soft limit. A null from applyLimit leaves the
            // whole catalog null.
            accum.applyLimit(items, 25, null, block)?.let { items ->
                CatalogSerialV1(
                    id = id, type = contentType, label = label, iconUri = null, clickAction = null,
                    items = items
                )
            }
        }

        return catalog to accum
    }

    /**
     * Builds the v2 serial form of this catalog. User catalogs allow more items and warn above a
     * soft limit; other catalogs only have a hard limit.
     */
    protected fun createV2(
        context: ContextNeededForCreateV2,
        contentType: ContentType,
        block: (U) -> Pair<CatalogItemSerialV2?, ValidationAccum.CatalogItem>
    ): Pair<CatalogSerialV2?, ValidationAccum.Catalog> {
        val accum = ValidationAccum.Catalog(id)

        val label = label
        val catalog = if (label == null) {
            accum.addMissing("setLabel")
        } else {
            // USER_LIBRARY or USAGE_HISTORY gives a hard limit of 200 and a soft limit of 100. Any
            // other type gives 25 and no soft limit, so 30 history items stay under both limits,
            // while 30 items of another type exceed the limit.
            val (hardLimit, softLimit) = when (context.catalogType) {
                CatalogType.USER_LIBRARY, CatalogType.USAGE_HISTORY -> 200 to 100
                else -> 25 to null
            }

            // Unlike v1, the v2 form carries the catalog type and rank.
            accum.applyLimit(items, hardLimit, softLimit, block)?.let { items ->
                CatalogSerialV2(
                    id = id, catalogType = context.catalogType.toSerial(), contentType = contentType,
                    label = label, iconUri = null, clickAction = null, rank = rank, items = items
                )
            }
        }

        return catalog to accum
    }
}
