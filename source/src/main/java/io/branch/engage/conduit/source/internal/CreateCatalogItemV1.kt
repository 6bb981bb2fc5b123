package io.branch.engage.conduit.source.internal

import io.branch.engage.conduit.schema.v1.CatalogItemSerialV1

/**
 * See [CreateCatalogV1].
 */
interface CreateCatalogItemV1 {

    /** @param context Information about surrounding data to make decisions on this level. */
    fun createV1(context: ContextNeededForCreateV1):
            Pair<CatalogItemSerialV1?, ValidationAccum.CatalogItem>

}
