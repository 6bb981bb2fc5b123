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
 * Catalog of PodcastEpisode items. Both schema versions hand off to CatalogBase, passing each
 * item's own create call for the matching version.
 */
public class PodcastEpisodeCatalog(id: String) :
    CatalogBase<PodcastEpisodeCatalog, PodcastEpisode>(id),
    CreateCatalogV1,
    CreateCatalogV2
{
    // Fixed by the class, so code building the catalog has no way to set a different content type.
    private val contentType = ContentType.Audio.PodcastEpisode;

    override fun createV1(context: ContextNeededForCreateV1): Pair<CatalogSerialV1?, ValidationAccum.Catalog> {
        // The ContentType is always set by the catalog itself, never by clients.
        return createV1(context, contentType) { i -> i.createV1(context) }
    }

    override fun createV2(context: ContextNeededForCreateV2): Pair<CatalogSerialV2?, ValidationAccum.Catalog> {
        // The ContentType is always set by the catalog itself, never by clients.
        return createV2(context, contentType) { i -> i.createV2(context) }
    }
}
