package io.branch.engage.conduit.source.internal

import io.branch.engage.conduit.schema.v2.CatalogSerialV2

/**
 * Implement to allow a [Catalog] to specify how it should be turned into a v2 catalog.
 */
interface CreateCatalogV2 {

    /** @param context Information about surrounding data to make decisions on this level. */
    fun createV2(context: ContextNeededForCreateV2): Pair<CatalogSerialV2?, ValidationAccum.Catalog>

}
