/*
 * Defines a music album record serialized with kotlinx protobuf, where each field's ProtoNumber
 * fixes its wire tag.
 */
package io.branch.engage.conduit.schema.v2

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * The playedAt list defaults to empty when absent, so decoding data that lacks tag 7 still
 * succeeds.
 */
@Serializable
class MusicalAlbumV2(
    @ProtoNumber(number = 1) val name: String,
    @ProtoNumber(number = 2) val author: String,
    @ProtoNumber(number = 3) val iconUrl: String?,
    @ProtoNumber(number = 4) val intentUri: String,
    @ProtoNumber(number = 5) val rank: Long?,
    @ProtoNumber(number = 6) val originalReleaseTimestamp: Long?,
    @ProtoNumber(number = 7) val playedAt: List<Long> = emptyList()
)
