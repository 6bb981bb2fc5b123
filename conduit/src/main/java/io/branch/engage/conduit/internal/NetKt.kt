/*
 * Wraps a stream in GZIPInputStream when the encoding is "gzip" in any letter case, and otherwise
 * returns it unchanged.
 */
@file:JvmName("NetKt")

package io.branch.engage.conduit.internal

import java.io.InputStream
import java.util.zip.GZIPInputStream

fun streamForEncoding(encoding: String?, stream: InputStream): InputStream =
    if ("gzip".equals(encoding, ignoreCase = true)) {
        GZIPInputStream(stream)
    } else {
        stream
    }
