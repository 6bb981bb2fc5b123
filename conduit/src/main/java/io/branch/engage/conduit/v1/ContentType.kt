/*
 * Defines a closed set of content types as a sealed hierarchy. Each category passes its major-type
 * string to the root constructor and offers singleton objects plus an `Other` data class that
 * carries a free-form `otherType`. `toString`, kotlinx serialization through
 * `ContentTypeSerializer`, and parcelling all use the `ContentTypeUtils` string form. `CREATOR`
 * rebuilds an instance from that string with `fromStringSerialization`, so the type survives an
 * Android `Parcel` round trip as a single string.
 */
package io.branch.engage.conduit.v1

import android.os.Parcel
import android.os.Parcelable
import io.branch.engage.conduit.internal.ContentTypeSerializer
import io.branch.engage.conduit.internal.ContentTypeUtils
import io.branch.engage.conduit.internal.OtherType
import kotlin.jvm.JvmField
import kotlinx.serialization.Serializable

/**
 * Identifies the type of content.
 *
 * At the first level, each [ContentType] gets grouped by what category it falls into,
 * identified by its [majorType]. [Audio] is a subclass for all content related to audio,
 * like podcasts, audiobooks, and music. [Calendar] is a subclass for events and invites.
 * There are different common subclasses for each category. If the content type doesn't fit
 * into any of the categories within a particular subclass, but does fit into that
 * subclass, the subclass's `Other` type should be specified.
 */
@Serializable(with = ContentTypeSerializer::class)
sealed class ContentType(val majorType: String) : Parcelable {

    sealed class Audio : ContentType("Audio") {
        object Audiobook : Audio()

        object PodcastSeries : Audio()

        object PodcastEpisode : Audio()

        object MusicalAlbum : Audio()

        object MusicalArtist : Audio()

        object MusicalTrack : Audio()

        object Playlist : Audio()

        object LiveStream : Audio()

        /**
         * A data class generates its own `toString`. Calling `super.toString()` restores
         * `ContentType.toString`, so an `Other` value prints the same serialized form as the
         * singleton objects. Every category's `Other` repeats this override for the same reason.
         */
        data class Other(override val otherType: String) : Audio(), OtherType {
            override fun toString() = super.toString()
        }
    }

    sealed class Video : ContentType("Video") {
        object Film : Video()

        /**
         * This is a separate object from `Audio.LiveStream` even though the simple name is the
         * same. The two differ in `majorType`.
         */
        object LiveStream : Video()

        object TelevisionEpisode : Video()

        object TelevisionSeason : Video()

        object TelevisionSeries : Video()

        data class Other(override val otherType: String) : Video(), OtherType {
            override fun toString() = super.toString()
        }
    }

    sealed class Text : ContentType("Text") {
        object Ebook : Text()

        object BookSeries : Text()

        object BlogPost : Text()

        data class Other(override val otherType: String) : Text(), OtherType {
            override fun toString() = super.toString()
        }
    }

    sealed class Social : ContentType("Social") {
        object Forum : Social()

        object Group : Social()

        object Channel : Social()

        object Topic : Social()

        object TextPost : Social()

        object ImagePost : Social()

        object VideoPost : Social()

        data class Other(override val otherType: String) : Social(), OtherType {
            override fun toString() = super.toString()
        }
    }

    sealed class Shopping : ContentType("Shopping") {
        object Store : Shopping()

        object ShoppingCart : Shopping()

        object WishList : Shopping()

        object Item : Shopping()

        object BuyAgain : Shopping()

        data class Other(override val otherType: String) : Shopping(), OtherType {
            override fun toString() = super.toString()
        }
    }

    sealed class Messaging : ContentType("Messaging") {
        object GroupChat : Messaging()

        /**
         * This is a distinct object from `Social.Channel`, and it carries the major type
         * "Messaging" rather than "Social".
         */
        object Channel : Messaging()

        object Conversation : Messaging()

        object Message : Messaging()

        object Contact : Messaging()

        data class Other(override val otherType: String) : Messaging(), OtherType {
            override fun toString() = super.toString()
        }
    }

    sealed class Calendar : ContentType("Calendar") {
        object OneTimeEvent : Calendar()

        object RecurringEvent : Calendar()

        object Invite : Calendar()

        data class Other(override val otherType: String) : Calendar(), OtherType {
            override fun toString() = super.toString()
        }
    }

    sealed class FileSystem : ContentType("FileSystem") {
        object Folder : FileSystem()

        object File : FileSystem()

        data class Other(override val otherType: String) : FileSystem(), OtherType {
            override fun toString() = super.toString()
        }
    }

    /**
     * Because `majorType` is a `const`, it is inlined at compile time. Reading it in the supertype
     * call therefore needs no instance, and other code can refer to the "Unknown" string without
     * creating a `ContentType`.
     */
    sealed class Unknown : ContentType(Unknown.majorType) {
        companion object {
            const val majorType: String = "Unknown"
        }

        object Unspecified : Unknown()

        data class Other(override val otherType: String) : Unknown(), OtherType {
            override fun toString() = super.toString()
        }
    }

    /**
     * The printed form is the same string that `writeToParcel` stores and `CREATOR` parses back.
     */
    override fun toString() = ContentTypeUtils.toStringSerialization(this)

    /**
     * Returning 0 reports that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    // A content type is parcelled as its string serialization.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ContentTypeUtils.toStringSerialization(this))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ContentType> = object : Parcelable.Creator<ContentType> {
            override fun createFromParcel(parcel: Parcel): ContentType {
                // This reads the single string written by `writeToParcel`. If a null string sits
                // at that position, `!!` throws a NullPointerException.
                return ContentTypeUtils.fromStringSerialization(parcel.readString()!!)
            }

            // Following the `Parcelable.Creator` contract, this returns an all-null array of the
            // requested size for `Parcel` to fill.
            override fun newArray(size: Int): Array<ContentType?> {
                return arrayOfNulls(size)
            }
        }
    }
}
