/*
 * Converts ContentType values to and from "major:minor" strings. Writing joins the two parts, and
 * reading looks up the major part in a table that maps each major name to a fallback Other
 * constructor and a map of known minor names. readType does that lookup. fromStringSerialization
 * calls it once on the whole string and, for an Unknown.Other result, again on the minor part, so
 * that a nested serialized type can be recovered.
 */
package io.branch.engage.conduit.schema

import androidx.annotation.VisibleForTesting
import io.branch.engage.conduit.internal.Utils

internal object ContentTypeUtils {
    /**
     * Joins majorType and minorType with a colon, which fromStringSerialization later splits at
     * the first colon.
     */
    fun toStringSerialization(type: ContentType): String = "${type.majorType}:${type.minorType}"

    // An Unknown type may carry another serialized type as its minor part; that inner type
    // gets a second parsing pass.
    fun fromStringSerialization(fullName: String): ContentType {
        // The missing-colon check runs only when Utils.isDebug is true; otherwise both substring
        // calls return the whole string, so "Audio" becomes Audio.Other("Audio").
        if (Utils.isDebug && !fullName.contains(':')) {
            throw AssertionError("Expected at least one \':\' for ContentType parsing; found \'$fullName\'")
        }

        // Splits at the first colon only, so "Unknown:Audio:Playlist" gives the major "Unknown"
        // and the minor "Audio:Playlist".
        val majorPart = fullName.substringBefore(':')
        val minorPart = fullName.substringAfter(':')

        // Null means the major is not in the table; otherwise the result is either a listed minor
        // singleton or that major's Other.
        val firstPass = readType(majorPart, minorPart)
        // failed identification code is null or Other
        if (firstPass != null && firstPass !is ContentType.Unknown.Other) return firstPass

        // Only null or Unknown.Other reach this point, because Unknown.Unspecified has already
        // returned; a null first pass skips the retry.
        val secondPass = if (firstPass is ContentType.Unknown) { // this is an Unknown subtype
            val possiblyKnownMajorPart = minorPart.substringBefore(':')
            // With no colon in the minor part, the inner minor is empty, so "Unknown:Audio"
            // retries as major "Audio" with minor "" and yields Audio.Other("").
            val possiblyKnownMinorPart = if (minorPart.contains(':')) minorPart.substringAfter(':')
                                         else ""
            readType(possiblyKnownMajorPart, possiblyKnownMinorPart)
        }
        else null

        // If both passes fail, "Unknown:Foo" yields Unknown.Other("Foo"), since the retry of "Foo"
        // finds no major, while "Bogus:Thing" keeps the full string as
        // Unknown.Other("Bogus:Thing").
        return secondPass
            ?: ContentType.Unknown.Other(if (majorPart == "Unknown")
                                             minorPart
                                         else fullName)
    }

    /**
     * Minor lookup is scoped to each major, so "Channel" resolves to the Messaging or the Social
     * variant depending on the major part.
     */
    @VisibleForTesting
    internal val types: Map<String, Pair<(String) -> ContentType, Map<String, ContentType>>> = mapOf(
        "Audio" to ({ data: String -> ContentType.Audio.Other(data) } to mapOf(
            "Audiobook" to ContentType.Audio.Audiobook,
            "AudiobookChapter" to ContentType.Audio.AudiobookChapter,
            "LiveStream" to ContentType.Audio.LiveStream,
            "MusicalAlbum" to ContentType.Audio.MusicalAlbum,
            "MusicalArtist" to ContentType.Audio.MusicalArtist,
            "MusicalTrack" to ContentType.Audio.MusicalTrack,
            "Playlist" to ContentType.Audio.Playlist,
            "PodcastEpisode" to ContentType.Audio.PodcastEpisode,
            "PodcastSeries" to ContentType.Audio.PodcastSeries
        )),
        "Calendar" to ({ data: String -> ContentType.Calendar.Other(data) } to mapOf(
            "Invite" to ContentType.Calendar.Invite,
            "OneTimeEvent" to ContentType.Calendar.OneTimeEvent,
            "RecurringEvent" to ContentType.Calendar.RecurringEvent,
            "Task" to ContentType.Calendar.Task,
            "TaskList" to ContentType.Calendar.TaskList
        )),
        "FileSystem" to ({ data: String -> ContentType.FileSystem.Other(data) } to mapOf(
            "File" to ContentType.FileSystem.File,
            "Folder" to ContentType.FileSystem.Folder
        )),
        "Messaging" to ({ data: String -> ContentType.Messaging.Other(data) } to mapOf(
            "Channel" to ContentType.Messaging.Channel,
            "Contact" to ContentType.Messaging.Contact,
            "Conversation" to ContentType.Messaging.Conversation,
            "GroupChat" to ContentType.Messaging.GroupChat,
            "Message" to ContentType.Messaging.Message
        )),
        "Shopping" to ({ data: String -> ContentType.Shopping.Other(data) } to mapOf(
            "BuyAgain" to ContentType.Shopping.BuyAgain,
            "Item" to ContentType.Shopping.Item,
            "ShoppingCart" to ContentType.Shopping.ShoppingCart,
            "Store" to ContentType.Shopping.Store,
            "WishList" to ContentType.Shopping.WishList
        )),
        "Social" to ({ data: String -> ContentType.Social.Other(data) } to mapOf(
            "Channel" to ContentType.Social.Channel,
            "Forum" to ContentType.Social.Forum,
            "Group" to ContentType.Social.Group,
            "ImagePost" to ContentType.Social.ImagePost,
            "TextPost" to ContentType.Social.TextPost,
            "Topic" to ContentType.Social.Topic,
            "VideoPost" to ContentType.Social.VideoPost
        )),
        "Text" to ({ data: String -> ContentType.Text.Other(data) } to mapOf(
            "BlogPost" to ContentType.Text.BlogPost,
            "BookSeries" to ContentType.Text.BookSeries,
            "Ebook" to ContentType.Text.Ebook
        )),
        "Unknown" to ({ data: String -> ContentType.Unknown.Other(data) } to mapOf(
            "Unspecified" to ContentType.Unknown.Unspecified
        )),
        "Video" to ({ data: String -> ContentType.Video.Other(data) } to mapOf(
            "Film" to ContentType.Video.Film,
            "LiveStream" to ContentType.Video.LiveStream,
            "TelevisionEpisode" to ContentType.Video.TelevisionEpisode,
            "TelevisionSeason" to ContentType.Video.TelevisionSeason,
            "TelevisionSeries" to ContentType.Video.TelevisionSeries
        ))
    )

    /**
     * Returns null only for an unlisted major; any unlisted minor, including an empty one, becomes
     * that major's Other carrying the raw minor text.
     */
    private fun readType(majorPart: String, minorPart: String): ContentType? {
        val pair = types[majorPart] ?: return null
        val (otherConstructor, minorTypes) = pair
        return minorTypes[minorPart] ?: otherConstructor(minorPart)
    }
}
