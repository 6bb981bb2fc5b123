/*
 * Describes a catalog and its items so it can be serialized or passed in an Android Parcel.
 */
package io.branch.engage.conduit.v1

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Only iconUri and clickAction may be null.
 */
@Serializable
@Parcelize
data class CatalogSerial(val id: String, val type: ContentType, val label: String, val iconUri: String?, val clickAction: String?, val items: List<CatalogItemSerial>): Parcelable
