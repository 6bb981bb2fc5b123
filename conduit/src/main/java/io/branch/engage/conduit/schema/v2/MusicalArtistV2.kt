package io.branch.engage.conduit.schema.v2

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** Version 2 of the serialization schema for a musical artist, describing an artist with deep linking. */
@Serializable
class MusicalArtistV2(
    @ProtoNumber(1) val name: String,
    @ProtoNumber(2) val iconUrl: String?,
    @ProtoNumber(3) val intentUri: String,
    @ProtoNumber(4) val rank: Long?,
    @ProtoNumber(5) val genres: List<String>,
    @ProtoNumber(6) val playedAt: List<Long> = emptyList()
)
