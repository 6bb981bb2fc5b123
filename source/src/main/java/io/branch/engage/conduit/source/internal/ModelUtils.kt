package io.branch.engage.conduit.source.internal

import io.branch.engage.conduit.schema.v1.CatalogSerialV1
import io.branch.engage.conduit.schema.v2.CatalogSerialV2
import io.branch.engage.conduit.source.Catalog
import io.branch.engage.conduit.source.CatalogSubmission
import io.branch.engage.conduit.source.CatalogType
import io.branch.engage.conduit.source.PodcastEpisodeCatalog
import io.branch.engage.conduit.source.PodcastSeriesCatalog
import io.branch.engage.conduit.source.TaskListCatalog

/**
 * Utility to convert a collection of [Catalog] to V1 equivalent
 */
internal fun List<Catalog>.convertToSerial(
    state: ContextNeededForCreateV1
): Pair<List<CatalogSerialV1>, ValidationAccum.Overall> {

    val accum = ValidationAccum.Overall()
    // The mapNotNull only drops types with no branch. Failed conversions stay as pairs until after
    // sorting.
    val catalogsConverted = mapNotNull { catalog ->

        // Returning null in this block just filters and skips
        // For errors, add to the Overall collective
        when (catalog) {

            is PodcastEpisodeCatalog -> {
                // The rank is kept beside the result so ordering can happen before failures are
                // removed.
                catalog.rank to accum.addCatalog {
                    catalog.createV1(state)
                }
            }

            is PodcastSeriesCatalog -> {
                catalog.rank to accum.addCatalog {
                    catalog.createV1(state)
                }
            }

            else -> {
                // TaskListCatalog has no V1 branch, so it lands here and is recorded as
                // unrecognized rather than thrown.
                accum.add(Message.UnrecognizedTypeInWhen(
                    catalog.javaClass
                ))
                null
            }
        }

    // Sort by rank value (unranked last), then drop failed conversions
    }.sortedBy { it.first ?: Long.MAX_VALUE }.mapNotNull { it.second }
    return catalogsConverted to accum
}

/**
 * Utility converts [CatalogSubmission] to V2 equivalent
 */
internal fun CatalogSubmission.convertToSerialV2(): List<CatalogSerialV2> {

    // Each type group is sorted on its own, so ranks order items only within a group. Every
    // group's validation messages are discarded, and failed catalogs just drop out.

    // Extract each catalog type and send to appropriate converter
    return catalogs.flatMap { (type, catalogs) ->

        val state = ContextNeededForCreateV2(type)
        // Collect results only, no validation or failures
        catalogs.convertToSerial(state).first
    }
}

/**
 * Utility to convert a collection of [Catalog] to V2 equivalent
 */
internal fun List<Catalog>.convertToSerial(
    state: ContextNeededForCreateV2
): Pair<List<CatalogSerialV2>, ValidationAccum.Overall> {

    val accum = ValidationAccum.Overall()
    // Unlike V1, a catalog type with no branch throws here instead of being recorded and skipped.
    val catalogsConverted = mapNotNull { catalog ->

        // For errors, add to the Overall collective
        when (catalog) {

            is PodcastEpisodeCatalog -> {
                catalog.rank to accum.addCatalog {
                    catalog.createV2(state)
                }
            }

            is PodcastSeriesCatalog -> {
                catalog.rank to accum.addCatalog {
                    catalog.createV2(state)
                }
            }

            is TaskListCatalog -> {
                catalog.rank to accum.addCatalog {
                    catalog.createV2(state)
                }
            }

            else -> throw NoWhenBranchMatchedException()
        }

    // Sort by rank value (unranked last), then drop failed conversions
    }.sortedBy { it.first ?: Long.MAX_VALUE }.mapNotNull { it.second }
    return catalogsConverted to accum
}
