package io.branch.engage.conduit.schema.v1

import io.branch.engage.conduit.schema.ContentType
import kotlinx.serialization.Serializable

@Serializable
/**
 * Catalog
 */
data class CatalogSerialV1(
    /**
     * Unique catalog id
     */
    val id: String,

    /**
     * Type of content
     */
    val type: ContentType,

    /**
     * A label representing this catalog
     */
    val label: String,

    /**
     * URI string locating an image that represents this catalog's contents for display
     */
    val iconUri: String?,

    /**
     * Instructions for navigation to a screen showing all catalog contents
     */
    val clickAction: String?,

    /**
     * Content items
     */
    val items: List<CatalogItemSerialV1>
)
