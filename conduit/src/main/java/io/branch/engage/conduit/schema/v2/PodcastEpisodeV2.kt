package io.branch.engage.conduit.schema.v2

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * A podcast episode
 *
 * @param name Name of the episode.
 * @param iconUrl Optional URL to episode artwork.
 * @param intentUri URI that will be opened to play this episode.
 * @param rank The rank of this episode.
 * @param seasonNumber The numeric season number of this episode
 * @param episodeNumber The numeric episode number.
 * @param releaseTimestamp Time this episode was released, as a unix epoch second.
 * @param lengthSeconds Length of the episode, in seconds.
 * @param currentPositionSeconds Current "playhead" position, or last pause point, in seconds.
 * @param playedAt List of times playback started for the episode.
 * @param lastUsedTimestamp Time this item was last used, as a unix epoch second. Always encoded, even when null.
 */
@Serializable
public class PodcastEpisodeV2(
    @ProtoNumber(1) val name: String,
    @ProtoNumber(2) val iconUrl: String?,
    @ProtoNumber(3) val intentUri: String,
    @ProtoNumber(4) val rank: Long?,
    @ProtoNumber(5) val seasonNumber: Int?,
    @ProtoNumber(6) val episodeNumber: Int?,
    @ProtoNumber(7) val releaseTimestamp: Long,
    @ProtoNumber(8) val lengthSeconds: Long,
    @ProtoNumber(9) val currentPositionSeconds: Long?,
    @ProtoNumber(10) val playedAt: List<Long> = emptyList(),
    @EncodeDefault(EncodeDefault.Mode.ALWAYS) val lastUsedTimestamp: Long? = null
)
