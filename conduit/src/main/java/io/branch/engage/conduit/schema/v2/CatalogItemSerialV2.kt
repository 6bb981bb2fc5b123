/*
 * Holds one catalog entry in the version-2 protobuf schema: an id, a content type, and nullable
 * fields for each kind of item, all defaulting to null.
 */
package io.branch.engage.conduit.schema.v2

import io.branch.engage.conduit.schema.ContentType
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * The task field has no ProtoNumber, so kotlinx protobuf numbers it by its position, which is 11.
 */
@Serializable
data class CatalogItemSerialV2(
    @ProtoNumber(1) val id: String,
    @ProtoNumber(2) val contentType: ContentType,
    @ProtoNumber(3) val podcastSeries: PodcastSeriesV2? = null,
    @ProtoNumber(4) val podcastEpisode: PodcastEpisodeV2? = null,
    @ProtoNumber(5) val audiobook: AudiobookV2? = null,
    @ProtoNumber(6) val audiobookChapter: AudiobookChapterV2? = null,
    @ProtoNumber(7) val musicalTrack: MusicalTrackV2? = null,
    @ProtoNumber(8) val musicalArtist: MusicalArtistV2? = null,
    @ProtoNumber(9) val musicalAlbum: MusicalAlbumV2? = null,
    @ProtoNumber(10) val playlist: PlaylistV2? = null,
    val task: TaskV2? = null,
) {
    companion object {
        /**
         * Companion members are not serialized, so the version is read from the class and never
         * from encoded messages.
         */
        val version = MODEL_VERSION_2
    }
}
