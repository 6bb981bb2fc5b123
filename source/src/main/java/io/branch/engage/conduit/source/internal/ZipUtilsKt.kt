/*
 * Creates a temp file through the context, lets the block write entries into a ZipBuilder over it,
 * closes both, and returns the file's path.
 */
@file:JvmName("ZipUtilsKt")

package io.branch.engage.conduit.source.internal

import io.branch.engage.conduit.ContextDelegate
import java.io.FileOutputStream

internal inline fun buildZip(context: ContextDelegate, block: ZipBuilder.() -> Unit): String {
    val name = "conduit-debug.zip"
    val file = context.createTempFile(name)
    return file.also {
        FileOutputStream(file).use {
            // Passing the name lets ZipBuilder skip the archive itself when it zips a folder
            // holding it.
            ZipBuilder(name, it).use { zipFile ->
                block(zipFile)
            }
        }
    }.toString()
}
