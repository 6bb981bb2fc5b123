/*
 * The format boundary that storages call through. Each call pairs a serializer with a stream, so
 * one storage can work with any format that implements this interface.
 */
package io.branch.engage.conduit.internal.storage

import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.KSerializer

/**
 * How a storage turns its typed files into bytes and back. The caller opens and closes the streams.
 */
interface SerDe {
    fun <T> read(serializer: KSerializer<T>, input: InputStream): T

    fun <T> write(serializer: KSerializer<T>, output: OutputStream, data: T)
}
