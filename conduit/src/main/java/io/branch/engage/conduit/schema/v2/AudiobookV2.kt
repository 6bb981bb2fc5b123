/*
 * Describes an audiobook entry for kotlinx protobuf encoding; nullable fields may be absent, and
 * playedAt decodes to an empty list when missing.
 */
package io.branch.engage.conduit.schema.v2

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Each ProtoNumber fixes a field's wire tag, so renumbering breaks decoding of already encoded
 * data.
 */
@Serializable
class AudiobookV2(
    @ProtoNumber(1) val name: String,
    @ProtoNumber(2) val author: String,
    @ProtoNumber(3) val iconUrl: String?,
    @ProtoNumber(4) val intentUri: String,
    @ProtoNumber(5) val rank: Long?,
    @ProtoNumber(6) val chapters: Int,
    @ProtoNumber(7) val originalReleaseTimestamp: Long?,
    @ProtoNumber(8) val playedAt: List<Long> = emptyList()
)
