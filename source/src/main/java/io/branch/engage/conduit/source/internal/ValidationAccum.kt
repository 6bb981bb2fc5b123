/*
 * Collects validation messages as a tree: an Overall holds Catalog accumulators, and each Catalog
 * holds CatalogItem accumulators, with every node keeping its own message list. Validators return
 * a built value paired with its accumulator. addCatalog and applyLimit store that accumulator as a
 * child and pass the value on. flatten then walks the tree and groups every message by (catalog
 * id, item id), where null marks the overall or catalog level. add and addMissing return null, so
 * a failed check can end an expression that yields no value.
 */
package io.branch.engage.conduit.source.internal

import io.branch.engage.conduit.source.CatalogItemBase

sealed class ValidationAccum {
    protected val accum = mutableListOf<Message>()

    fun add(message: Message): Nothing? {
        accum.add(message)
        return null
    }

    fun addMissing(setter: String): Nothing? {
        accum.add(Message.MissingRequiredField(setter))
        return null
    }

    class Overall: ValidationAccum() {
        private val children = mutableListOf<Catalog>()

        /**
         * The catalog's accumulator is kept even when the response is null, so its messages still
         * reach flatten.
         */
        fun <T: Any?> addCatalog(block: () -> Pair<T?, Catalog>): T? {
            val (response, accum) = block()
            children.add(accum)
            return response
        }

        /**
         * Neither operand changes, and the result holds the same Catalog objects rather than
         * copies.
         */
        operator fun plus(other: Overall): Overall {
            return Overall().also {
                it.accum.addAll(this.accum)
                it.accum.addAll(other.accum)
                it.children.addAll(this.children)
                it.children.addAll(other.children)
            }
        }

        /**
         * Messages on the Overall itself go under (null, null), and each catalog's keys are merged
         * with matching lists joined.
         */
        fun flatten(): Map<Pair<String?, String?>, List<Message>> = buildMap<Pair<String?, String?>, MutableList<Message>> {
            accum.forEach {
                val key = null to null
                getOrPut(key) { mutableListOf()}.add(it)
            }

            children.forEach { catalog ->
                catalog.flatten().forEach { (key, value) ->
                    getOrPut(key) { mutableListOf()}.addAll(value)
                }
            }
        }
    }

    class Catalog(val id: String): ValidationAccum() {
        private val children = mutableListOf<CatalogItem>()

        /**
         * A blank id is only recorded as MalformedId, so construction still goes ahead.
         */
        init {
            if (id.isBlank()) {
                accum.add(Message.MalformedId)
            }
        }

        fun <T: CatalogItemBase<*>, R: Any>applyLimit(
            items: List<T>,
            hardlimit: Int,
            softLimit: Int? = null,
            block: (T) -> Pair<R?, CatalogItem>
        ): List<R>? {
            // Unranked items sort last. An item whose block returns null is dropped from the
            // result, but its accumulator stays as a child.
            val processed = items.sortedBy { it.rank ?: Long.MAX_VALUE }.mapNotNull { orig ->
                val (item, itemAccum) = block(orig)
                children.add(itemAccum)
                item?.let { orig.id to item }
            }

            return if (processed.isEmpty()) {
                accum.add(Message.NoValidItemsInCatalog)
                null
            } else {
                applyLimit(processed, hardlimit, softLimit)
            }
        }

        private fun <T: Any>applyLimit(
            items: List<Pair<String, T>>,
            hardLimit: Int,
            softLimit: Int?
        ): List<T> {
            // With hardLimit 100 and softLimit 80, 90 items are all returned with
            // ApproachingHardLimitOfItems(90, 100). With 105 items, the first 100 in rank order
            // are kept and the ids of the last 5 are reported.
            if (items.size <= hardLimit) {
                if (softLimit != null && items.size > softLimit) {
                    accum.add(Message.ApproachingHardLimitOfItems(items.size, hardLimit))
                }
                return items.map { (_, item) -> item }
            }

            val removedIds = mutableListOf<String>()
            val kept = items.filterIndexed { index, (id, _) ->
                (index < hardLimit).let { included ->
                    if (!included) { removedIds.add(id)}
                    included
                }
            }.map { (_, item) -> item }

            accum.add(Message.DroppingExcessItems(removedIds))
            return kept
        }

        /**
         * The catalog's own messages are keyed (id, null) and each item's are keyed (id, item id),
         * so items sharing an id share one list.
         */
        fun flatten(): Map<Pair<String?, String?>, List<Message>> = buildMap<Pair<String?, String?>, MutableList<Message>> {
            accum.forEach {
                val key = id to null
                getOrPut(key) { mutableListOf()}.add(it)
            }

            children.forEach { item ->
                item.accum.forEach {
                    val key = id to item.id
                    getOrPut(key) { mutableListOf()}.add(it)
                }
            }
        }
    }

    class CatalogItem(val id: String): ValidationAccum() {
        init {
            if (id.isBlank()) {
                accum.add(Message.MalformedId)
            }
        }
    }
}
