package io.branch.engage.conduit.schema.v2

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Musical track data.
 *
 * @property name Track/song name.
 * @property author Artist or author name.
 * @property iconUrl URL to the track artwork/cover image.
 * @property intentUri URI that can recreate the track.
 * @property rank Rank of the track, if known.
 * @property originalReleaseTimestamp Timestamp of when the track was originally released.
 * @property playedAt Timestamps of recent plays. Empty if no play history available.
 */
@Serializable
class MusicalTrackV2(
    @ProtoNumber(1)
    val name: String,
    @ProtoNumber(2)
    val author: String,
    @ProtoNumber(3)
    val iconUrl: String?,
    @ProtoNumber(4)
    val intentUri: String,
    @ProtoNumber(5)
    val rank: Long?,
    @ProtoNumber(6)
    val originalReleaseTimestamp: Long?,
    @ProtoNumber(7)
    val playedAt: List<Long> = emptyList(),
) {
    /**
     * Empty companion lets extension functions be declared on MusicalTrackV2.Companion and called
     * on the class name; removing it breaks any such extensions at compile time.
     */
    companion object
}
