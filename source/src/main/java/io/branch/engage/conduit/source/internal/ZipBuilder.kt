package io.branch.engage.conduit.source.internal

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal class ZipBuilder(private val name: String, outputStream: FileOutputStream): Closeable {
    private val output = ZipOutputStream(outputStream)

    fun addContent(name: String, content: String) {
        val entry = ZipEntry(name)
        // Each putNextEntry closes the previous entry, so entries are never closed here.
        output.putNextEntry(entry)
        content.toByteArray().inputStream().copyTo(output)
    }

    fun addFile(file: File) {
        // Entry paths are relative to the parent, so the file or directory's own name leads each
        // path. A relative path is made absolute first, so a single segment still has a parent.
        file.absoluteFile.let { f -> f.parentFile?.let { parent -> addFile(parent, f) } }
    }
    private fun addFile(root: File, file: File) {
        if (file.isFile) {
            // Skips the archive being written and any other zip, so archives never nest inside
            // this one.
            if (file.name == name) { return }
            if (file.extension == "zip") { return }

            file.inputStream().use { fi ->
                BufferedInputStream(fi).use { origin ->
                    val entry = ZipEntry(file.relativeTo(root).toString())
                    output.putNextEntry(entry)
                    origin.copyTo(output)
                }
            }
        }

        if (file.isDirectory) {
            // listFiles gives null for an unreadable directory, which aborts the whole zip.
            file.listFiles()?.forEach { child ->
                addFile(root, child)
            } ?: throw Exception("Can't zip from a non-directory: $root")
        }
    }

    override fun close() {
        output.close()
    }
}
