/*
 * Plugs ContentType into kotlinx.serialization as a single string, handing both directions to
 * ContentTypeUtils so that encoded values match its text form.
 */
package io.branch.engage.conduit.internal

import io.branch.engage.conduit.v1.ContentType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Custom serializer for [ContentType].
 *
 * Serialization: `majorType:minorType`, e.g.
 * - `Unknown:Foo`
 *
 * @see ContentTypeUtils.toStringSerialization
 * @see ContentTypeUtils.fromStringSerialization
 */
internal class ContentTypeSerializer : KSerializer<ContentType> {
    /**
     * Declaring a STRING primitive makes formats such as JSON write the type as one quoted string.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("MyType", PrimitiveKind.STRING)

    /**
     * Names that match no known type fall back to ContentType.Unknown.Other here instead of
     * failing.
     */
    override fun deserialize(decoder: Decoder): ContentType =
        decoder.decodeString().let(ContentTypeUtils::fromStringSerialization)

    override fun serialize(encoder: Encoder, value: ContentType) =
        encoder.encodeString(ContentTypeUtils.toStringSerialization(value))
}
