package io.branch.engage.conduit.source

import io.branch.engage.conduit.schema.ContentType
import io.branch.engage.conduit.schema.v1.CatalogItemSerialV1
import io.branch.engage.conduit.schema.v2.CatalogItemSerialV2
import io.branch.engage.conduit.schema.v2.TaskV2
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV1
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV2
import io.branch.engage.conduit.source.internal.CreateCatalogItemV1
import io.branch.engage.conduit.source.internal.CreateCatalogItemV2
import io.branch.engage.conduit.source.internal.ValidationAccum
import io.branch.engage.conduit.source.internal.createNull

/**
 * A [Task] is a [CatalogItem] with an optional "finish by" date (similar to a To Do).
 *
 * @param id A stable, unique ID for this task.
 */
class Task(id: String) : CatalogItemBase<Task>(id), CreateCatalogItemV1, CreateCatalogItemV2 {

    /** The title of the task. */
    private var name: String? = null

    /** Optional description. */
    private var description: String? = null

    /** Date by which the task should be finished. */
    private var finishBy: Long? = null

    /**
     * Set the title of the task.
     * Defaults to null (reported as missing when the item is created).
     */
    fun setName(name: String): Task {
        // Each setter returns this, so calls can be chained.
        this.name = name; return this
    }

    /**
     * Set the description of the task. Defaults to null (not specified).
     */
    fun setDescription(description: String?): Task {
        this.description = description; return this
    }

    /**
     * Set the time by which this task should be finished.
     */
    fun setFinishByTimestamp(timestamp: Long?): Task {
        this.finishBy = timestamp; return this
    }

    override fun createV1(context: ContextNeededForCreateV1): Pair<CatalogItemSerialV1?, ValidationAccum.CatalogItem> {
        // Tasks have no v1 form; the result comes from createNull with a fresh accumulator for
        // this id.
        return ValidationAccum.CatalogItem(id).createNull()
    }

    override fun createV2(context: ContextNeededForCreateV2): Pair<CatalogItemSerialV2?, ValidationAccum.CatalogItem> {
        val accum = ValidationAccum.CatalogItem(
            id
        )

        // validations
        val name = this.name ?: return accum.addMissing("setName") to accum
        // Checks stop at the first gap. Without a name, a missing intent is not reported.
        // addMissing's result is paired with the accumulator in place of an item.
        val intent = this.intent ?: return accum.addMissing("setOpensDirectlyTo") to accum

        // create & return. Only reached with both name and intent set. The accumulator gained no
        // entries along this path.
        return CatalogItemSerialV2(
            id = id,
            contentType = ContentType.Calendar.Task,
            task = TaskV2(
                name,
                description,
                context.intentToString(intent),
                rank,
                finishBy
            )
        ) to accum
    }

}
