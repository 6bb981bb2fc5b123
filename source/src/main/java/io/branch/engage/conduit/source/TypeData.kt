/*
 * Holds immutable podcast records under a sealed parent, so a when over TypeData can cover every
 * case without an else branch.
 */
package io.branch.engage.conduit.source

/**
 * Contains type-specific data.
 */
sealed class TypeData {

    data class Podcast(
        val name: String,
        val iconUrl: String,
        val originalReleaseTimestamp: Long?,
        val latestReleaseTimestamp: Long?
    ) : TypeData()

    /**
     * Release time and length are required, unlike Podcast's timestamps.
     */
    data class PodcastEpisode(
        val name: String,
        val iconUrl: String?,
        val seasonNumber: Int?,
        val episodeNumber: Int?,
        val releaseTimestamp: Long,
        val lengthSeconds: Long,
        val currentPositionSeconds: Long?
    ) : TypeData()
}
