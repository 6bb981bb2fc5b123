package io.branch.engage.conduit.schema.v2

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Audiobook chapter data on the V2 conduit wire scheme.
 *
 * Each field is bound to its proto field number via [ProtoNumber].
 */
@Serializable
public class AudiobookChapterV2(
    @ProtoNumber(1) public val name: String,
    @ProtoNumber(2) public val audiobookName: String,
    @ProtoNumber(3) public val iconUrl: String?,
    @ProtoNumber(4) public val intentUri: String,
    @ProtoNumber(5) public val rank: Long?,
    @ProtoNumber(6) public val chapterNumber: Int?,
    @ProtoNumber(7) public val currentPositionSeconds: Long?,
    @ProtoNumber(8) public val lengthSeconds: Long?,

    // Times this audiobook chapter was played.
    @ProtoNumber(9) public val playedAt: List<Long> = emptyList(),
)
