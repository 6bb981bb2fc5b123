/*
 * Serializes a ContentType as one string primitive, handing both directions to ContentTypeUtils so
 * that writing and reading share the same "major:minor" text format.
 */
package io.branch.engage.conduit.schema

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class ContentTypeSerializer: KSerializer<ContentType> {
    /**
     * Declared as a STRING primitive, so formats write the type as a plain string value rather
     * than as a structured object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ContentType", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): ContentType {
        val typeStr = decoder.decodeString()
        return ContentTypeUtils.fromStringSerialization(typeStr)
    }

    override fun serialize(encoder: Encoder, value: ContentType) {
        encoder.encodeString(ContentTypeUtils.toStringSerialization(value))
    }
}
