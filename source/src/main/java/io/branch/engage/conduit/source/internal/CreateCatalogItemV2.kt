package io.branch.engage.conduit.source.internal

import io.branch.engage.conduit.schema.v2.CatalogItemSerialV2

/**
 * See [CreateCatalogV2].
 */
interface CreateCatalogItemV2 {

    /** @param context Information about surrounding data to make decisions on this level. */
    fun createV2(context: ContextNeededForCreateV2):
            Pair<CatalogItemSerialV2?, ValidationAccum.CatalogItem>

}
