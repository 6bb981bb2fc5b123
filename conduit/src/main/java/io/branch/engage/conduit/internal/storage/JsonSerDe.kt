/*
 * Implements SerDe with kotlinx.serialization JSON streaming. A storage therefore encodes straight
 * into its file streams and decodes straight out of them, with no intermediate string.
 */
package io.branch.engage.conduit.internal.storage

import io.branch.engage.conduit.json
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

/**
 * Files as JSON, through the shared [json] instance.
 */
@OptIn(ExperimentalSerializationApi::class)
object JsonSerDe : SerDe {
    /**
     * Decoding errors reach the caller as kotlinx.serialization exceptions; nothing here catches
     * them.
     */
    override fun <T> read(serializer: KSerializer<T>, input: InputStream): T =
        json.decodeFromStream(serializer, input)

    override fun <T> write(serializer: KSerializer<T>, output: OutputStream, data: T) =
        json.encodeToStream(serializer, data, output)
}
