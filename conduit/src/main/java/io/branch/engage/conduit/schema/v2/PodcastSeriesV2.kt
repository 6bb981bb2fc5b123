package io.branch.engage.conduit.schema.v2

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * A podcast series representation.
 */
@Serializable
class PodcastSeriesV2(
    /**
     * Name of series to display.
     */
    @ProtoNumber(1) val name: String,

    /**
     * Icon URL for the series.
     */
    @ProtoNumber(2) val iconUrl: String?,

    /**
     * Intent URI for the series.
     */
    @ProtoNumber(3) val intentUri: String,

    /**
     * Rank of the series.
     */
    @ProtoNumber(4) val rank: Long?,

    /**
     * Timestamp of the series' original release.
     */
    @ProtoNumber(5) val originalReleaseTimestamp: Long?,

    /**
     * Timestamp of the series' latest release.
     */
    @ProtoNumber(6) val latestReleaseTimestamp: Long?,

    /**
     * List of timestamps at which the user played media for this series.
     */
    @ProtoNumber(7) val playedAt: List<Long> = listOf(),

    /**
     * Timestamp of the user's last engagement with the series.
     */
    @EncodeDefault(EncodeDefault.Mode.ALWAYS)
    val lastUsedTimestamp: Long? = null
)
