/*
 * Declares a playlist record for kotlinx protobuf serialization, encoding each field under its
 * fixed proto number.
 */
package io.branch.engage.conduit.schema.v2

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * playedAt defaults to an empty list, so a message without field 6 still decodes.
 */
@Serializable
class PlaylistV2(
    @ProtoNumber(1) val name: String,
    @ProtoNumber(2) val owner: String?,
    @ProtoNumber(3) val iconUrl: String?,
    @ProtoNumber(4) val intentUri: String,
    @ProtoNumber(5) val rank: Long?,
    @ProtoNumber(6) val playedAt: List<Long> = emptyList(),
)
