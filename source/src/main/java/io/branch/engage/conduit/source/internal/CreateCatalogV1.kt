package io.branch.engage.conduit.source.internal

import io.branch.engage.conduit.schema.v1.CatalogSerialV1

/**
 * A structural element that can create itself as a v1 catalog, returning the serialized
 * catalog together with its [ValidationAccum.Catalog].
 */
interface CreateCatalogV1 {

    /**
     * Returns the serialized catalog with the validation results gathered while building it.
     */
    fun createV1(context: ContextNeededForCreateV1): Pair<CatalogSerialV1?, ValidationAccum.Catalog>

}
