/*
 * Models a two-level content classification as a sealed hierarchy: each category class fixes the
 * major type string, and each singleton object or Other data class supplies the minor type. Every
 * instance is turned into text by ContentTypeUtils.toStringSerialization, which toString and
 * writeToParcel share. CREATOR rebuilds an instance from that single string with
 * ContentTypeUtils.fromStringSerialization, so the two utility functions must round-trip for
 * parceling to preserve the type. kotlinx serialization is routed through ContentTypeSerializer,
 * and each category's Other class holds free-form minor types beyond the fixed set.
 */
package io.branch.engage.conduit.schema

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable(with = ContentTypeSerializer::class)
sealed class ContentType(
    val majorType: String,
    val minorType: String
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ContentType> {
            override fun createFromParcel(parcel: Parcel): ContentType {
                // This mirrors writeToParcel, which writes exactly one string. The !! throws
                // NullPointerException if the parcel holds null at this position.
                val fullName = parcel.readString()!!
                // All the type information is in this one string, such as a major and minor pair,
                // so no further parcel reads follow.
                return ContentTypeUtils.fromStringSerialization(fullName)
            }

            override fun newArray(size: Int): Array<ContentType?> {
                // The framework fills the slots later, so every element starts as null.
                return arrayOfNulls(size)
            }
        }
    }



    /*
      Content Type Hierarchy --------------------------------------------------------
     */

    /**********
     Video */
    sealed class Video(minorType: String) : ContentType("Video", minorType) {
        /**
         * Fixed minor types are singletons, so each one is a single shared instance; for example,
         * Film yields major "Video" and minor "Film".
         */
        object Film : Video("Film")
        object LiveStream : Video("LiveStream")
        object TelevisionEpisode : Video("TelevisionEpisode")
        object TelevisionSeason : Video("TelevisionSeason")
        object TelevisionSeries : Video("TelevisionSeries")
        /**
         * The minor type is otherType itself, so Other("Film") carries the same strings as Film
         * but is a different class. Its generated equals compares only otherType.
         */
        data class Other(override val otherType: String) : Video(otherType), OtherType {

            /**
             * A data class would otherwise generate its own toString and hide the base
             * serialization; this override restores it.
             */
            override fun toString(): String {
                return ContentTypeUtils.toStringSerialization(this)
            }
        }
    }

    /**********
     Audio */
    sealed class Audio(minorType: String) : ContentType("Audio", minorType) {
        object Audiobook : Audio("Audiobook")
        object AudiobookChapter : Audio("AudiobookChapter")
        object PodcastSeries : Audio("PodcastSeries")
        object PodcastEpisode : Audio("PodcastEpisode")
        object MusicalAlbum : Audio("MusicalAlbum")
        object MusicalArtist : Audio("MusicalArtist")
        object MusicalTrack : Audio("MusicalTrack")
        object Playlist : Audio("Playlist")
        object LiveStream : Audio("LiveStream")
        /**
         * As with Video.Other, the override keeps toString on the shared serialization instead of
         * the data class default.
         */
        data class Other(override val otherType: String) : Audio(otherType), OtherType {

            override fun toString(): String {
                return ContentTypeUtils.toStringSerialization(this)
            }
        }
    }

    /**********
     Text */
    sealed class Text(minorType: String) : ContentType("Text", minorType) {
        object Ebook : Text("Ebook")
        object BookSeries : Text("BookSeries")
        object BlogPost : Text("BlogPost")
        /**
         * Same pattern: otherType becomes the minor type under major "Text".
         */
        data class Other(override val otherType: String) : Text(otherType), OtherType {

            override fun toString(): String {
                return ContentTypeUtils.toStringSerialization(this)
            }
        }
    }

    /**********
     Social */
    sealed class Social(minorType: String) : ContentType("Social", minorType) {
        object Forum : Social("Forum")
        object Group : Social("Group")
        object Channel : Social("Channel")
        object Topic : Social("Topic")
        object TextPost : Social("TextPost")
        object ImagePost : Social("ImagePost")
        object VideoPost : Social("VideoPost")
        /**
         * Same pattern under major "Social".
         */
        data class Other(override val otherType: String) : Social(otherType), OtherType {

            override fun toString(): String {
                return ContentTypeUtils.toStringSerialization(this)
            }
        }
    }

    /**********
     Shopping */
    sealed class Shopping(minorType: String) : ContentType("Shopping", minorType) {
        object Store : Shopping("Store")
        object ShoppingCart : Shopping("ShoppingCart")
        object WishList : Shopping("WishList")
        object Item : Shopping("Item")
        object BuyAgain : Shopping("BuyAgain")
        /**
         * Same pattern under major "Shopping".
         */
        data class Other(override val otherType: String) : Shopping(otherType), OtherType {

            override fun toString(): String {
                return ContentTypeUtils.toStringSerialization(this)
            }
        }
    }

    /**********
     Messaging */
    sealed class Messaging(minorType: String) : ContentType("Messaging", minorType) {
        object GroupChat : Messaging("GroupChat")
        object Channel : Messaging("Channel")
        object Conversation : Messaging("Conversation")
        object Message : Messaging("Message")
        object Contact : Messaging("Contact")
        /**
         * Same pattern under major "Messaging".
         */
        data class Other(override val otherType: String) : Messaging(otherType), OtherType {

            override fun toString(): String {
                return ContentTypeUtils.toStringSerialization(this)
            }
        }
    }

    /**********
     Calendar */
    sealed class Calendar(minorType: String) : ContentType("Calendar", minorType) {
        object OneTimeEvent : Calendar("OneTimeEvent")
        object RecurringEvent : Calendar("RecurringEvent")
        object Invite : Calendar("Invite")
        object TaskList : Calendar("TaskList")
        object Task : Calendar("Task")
        /**
         * Same pattern under major "Calendar".
         */
        data class Other(override val otherType: String) : Calendar(otherType), OtherType {

            override fun toString(): String {
                return ContentTypeUtils.toStringSerialization(this)
            }
        }
    }

    /**********
     FileSystem */
    sealed class FileSystem(minorType: String) : ContentType("FileSystem", minorType) {
        object Folder : FileSystem("Folder")
        object File : FileSystem("File")
        /**
         * Same pattern under major "FileSystem".
         */
        data class Other(override val otherType: String) : FileSystem(otherType), OtherType {

            override fun toString(): String {
                return ContentTypeUtils.toStringSerialization(this)
            }
        }
    }

    /**********
     Unknown */
    sealed class Unknown(minorType: String) : ContentType(majorType, minorType) {
        companion object {
            /**
             * The super-constructor call above cannot read instance members, so majorType there
             * resolves to this constant, giving every Unknown the major type "Unknown".
             */
            const val majorType = "Unknown"
        }
        /**
         * This yields major "Unknown" and minor "Unspecified".
         */
        object Unspecified : Unknown("Unspecified")
        data class Other(override val otherType: String) : Unknown(otherType), OtherType {

            override fun toString(): String {
                return ContentTypeUtils.toStringSerialization(this)
            }
        }
    }



    /*
      Overrides ---------------------------------------------------------------------
     */

    override fun toString(): String {
        // The singleton objects inherit this method, so Audio.Podcast-style objects print in the
        // same form that writeToParcel writes.
        return ContentTypeUtils.toStringSerialization(this)
    }



    /*
      Parcelable --------------------------------------------------------------------
     */

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only this one string is written, and CREATOR's createFromParcel reads it back.
        parcel.writeString(ContentTypeUtils.toStringSerialization(this))
    }

    override fun describeContents(): Int {
        // No file descriptors are written, so no special contents flags apply.
        return 0
    }
}
