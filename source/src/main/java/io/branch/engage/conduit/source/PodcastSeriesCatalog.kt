package io.branch.engage.conduit.source

import io.branch.engage.conduit.schema.ContentType
import io.branch.engage.conduit.schema.v1.CatalogSerialV1
import io.branch.engage.conduit.schema.v2.CatalogSerialV2
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV1
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV2
import io.branch.engage.conduit.source.internal.CreateCatalogV1
import io.branch.engage.conduit.source.internal.CreateCatalogV2
import io.branch.engage.conduit.source.internal.ValidationAccum

/**
 * Catalog of PodcastSeries items. Items are created through their own createV1 and createV2 calls.
 */
public class PodcastSeriesCatalog(id: String) :
    CatalogBase<PodcastSeriesCatalog, PodcastSeries>(id),
    CreateCatalogV1,
    CreateCatalogV2
{
    // Fixed by the class, never taken from callers.
    private val contentType = ContentType.Audio.PodcastSeries;

    override fun createV1(context: ContextNeededForCreateV1): Pair<CatalogSerialV1?, ValidationAccum.Catalog> {
        // The ContentType is always set by the catalog itself, never by clients.
        return createV1(context, contentType) { i -> i.createV1(context) }
    }

    override fun createV2(context: ContextNeededForCreateV2): Pair<CatalogSerialV2?, ValidationAccum.Catalog> {
        // The ContentType is always set by the catalog itself, never by clients.
        return createV2(context, contentType) { i -> i.createV2(context) }
    }
}
