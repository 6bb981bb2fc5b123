/*
 * Builds the serialized forms of a catalog of Task items. The v1 path returns the createNull
 * result for this catalog's id. The v2 path hands item conversion, through the task's own
 * createV2, to the inherited catalog builder along with the task-list content type.
 */
package io.branch.engage.conduit.source

import io.branch.engage.conduit.schema.ContentType
import io.branch.engage.conduit.schema.v1.CatalogSerialV1
import io.branch.engage.conduit.schema.v2.CatalogSerialV2
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV1
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV2
import io.branch.engage.conduit.source.internal.CreateCatalogV1
import io.branch.engage.conduit.source.internal.CreateCatalogV2
import io.branch.engage.conduit.source.internal.ValidationAccum
import io.branch.engage.conduit.source.internal.createNull

/**
 * A [Catalog] that holds Tasks.
 */
class TaskListCatalog(id: String) : CatalogBase<TaskListCatalog, Task>(id), CreateCatalogV1,
    CreateCatalogV2 {

    /**
     * Content type passed to the inherited createV2 builder for this catalog.
     */
    private val contentType = ContentType.Calendar.TaskList

    override fun createV1(context: ContextNeededForCreateV1): Pair<CatalogSerialV1?, ValidationAccum.Catalog> {
        return ValidationAccum.Catalog(id).createNull()
    }

    override fun createV2(context: ContextNeededForCreateV2): Pair<CatalogSerialV2?, ValidationAccum.Catalog> {
        // The same context is reused for the item-level call, so task intents are rendered through
        // its intentToString.
        return createV2(context, contentType) {
            it.createV2(context)
        }
    }
}
