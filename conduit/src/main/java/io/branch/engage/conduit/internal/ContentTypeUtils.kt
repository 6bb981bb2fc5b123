/*
 * Converts ContentType values to and from `majorType:minorType` text, using
 * ContentTypeReflectionCache for the reverse lookup.
 */
package io.branch.engage.conduit.internal

import io.branch.engage.conduit.v1.ContentType

object ContentTypeUtils {
    /**
     * Core part of `ContentType` serialization. Format:
     * `majorType:minorType`, e.g.
     * - `Unknown:Foo`
     *
     * @see fromStringSerialization
     */
    fun toStringSerialization(type: ContentType): String {
        // Other-kind types hold a free-form minor name, so that name is written instead of the
        // class name, letting it survive a round trip.
        val minorType =
            if (type is OtherType) {
                type.otherType
            } else {
                type::class.simpleName
            }

        return "${type.majorType}:$minorType"
    }

    /**
     * Reverse of `toStringSerialization(type)`, see the docs there.
     */
    fun fromStringSerialization(fullName: String): ContentType {
        val hasSeparator = fullName.contains(':')
        if (Utils.isDebug && !hasSeparator) throw AssertionError(
            "Expected at least one ':' for ContentType parsing; found '$fullName'")

        return ContentTypeReflectionCache.run {
            reflectionCache.let { reflectData ->
                val majorType = fullName.substringBefore(':')
                val minorType = fullName.substringAfter(':')
                val minorTypeDetails = reflectData[majorType]

                minorTypeDetails?.minorObjs?.get(minorType)
                    ?: if (majorType == "Unknown") {
                        val m = minorType.substringBefore(':')
                        val o = if (minorType.contains(':')) minorType.substringAfter(':') else ""

                        (reflectData[m]?.minorObjs?.get(o)
                            ?: (reflectData[m]?.otherCtor?.call(o)
                                ?: ContentType.Unknown.Other(minorType)))
                    } else minorTypeDetails?.otherCtor?.call(minorType)
                        ?: ContentType.Unknown.Other(minorType)
            }
        }
    }
}
