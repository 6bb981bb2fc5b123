package io.branch.engage.conduit.v1

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * ContentType must be both serializable and parcelable; iconUri has no default, so decoding needs
 * it present even when null.
 */
@Serializable
@Parcelize
data class CatalogItemSerial(
    val id: String,
    val type: ContentType,
    /** Human‐friendly name **/
    val label: String,
    val description: String? = null,
    val iconUri: String?,
    /** Action key used when the user clicks the item **/
    val clickAction: String,
    /** Whether this item was saved by the user **/
    val isSavedByUser: Boolean,
    val rank: Int? = null,
    val lastUsedTimestamp: Long? = null
): Parcelable
