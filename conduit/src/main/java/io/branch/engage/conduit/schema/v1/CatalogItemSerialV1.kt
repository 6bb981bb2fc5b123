/*
 * Holds one catalog entry as a kotlinx.serialization data class, with optional description, rank
 * and last-used timestamp.
 */
package io.branch.engage.conduit.schema.v1

import io.branch.engage.conduit.schema.ContentType
import kotlinx.serialization.Serializable

/**
 * Fields with a null default may be missing when decoding, but iconUri has no default, so it must
 * be present, even if null.
 */
@Serializable
data class CatalogItemSerialV1(
    val id: String,
    val type: ContentType,
    val label: String,
    val description: String? = null,
    val iconUri: String?,
    val clickAction: String,
    val isSavedByUser: Boolean,
    val rank: Int? = null,
    val lastUsedTimestamp: Long? = null,
)
