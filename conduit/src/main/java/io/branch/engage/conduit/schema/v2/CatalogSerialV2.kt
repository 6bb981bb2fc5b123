package io.branch.engage.conduit.schema.v2

import io.branch.engage.conduit.schema.CatalogTypeSerial
import io.branch.engage.conduit.schema.ContentType
import io.branch.engage.conduit.schema.ModelVersion
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * A catalog holding a list of catalog items, serialized with fixed protobuf field numbers.
 * All fields are required when decoding; iconUri, clickAction and rank may be null.
 */
@Serializable
data class CatalogSerialV2(
    @ProtoNumber(1) val id: String,
    @ProtoNumber(2) val catalogType: CatalogTypeSerial,
    @ProtoNumber(3) val contentType: ContentType,
    @ProtoNumber(4) val label: String,
    @ProtoNumber(5) val iconUri: String?,
    @ProtoNumber(6) val clickAction: String?,
    @ProtoNumber(7) val rank: Long?,
    @ProtoNumber(8) val items: List<CatalogItemSerialV2>,
) {
    /**
     * The version sits on the companion so it can be read from the type itself, without decoding a
     * catalog.
     */
    companion object {
        /**
         * This reuses MODEL_VERSION_2 rather than building its own value, so it always matches
         * that unstable 2.0 constant.
         */
        val version: ModelVersion = MODEL_VERSION_2
    }
}
