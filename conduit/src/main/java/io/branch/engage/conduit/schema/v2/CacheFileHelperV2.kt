package io.branch.engage.conduit.schema.v2

import android.content.Context

import io.branch.engage.conduit.debug
import io.branch.engage.conduit.json
import io.branch.engage.conduit.log
import io.branch.engage.conduit.warn
import io.branch.engage.conduit.internal.Strs
import io.branch.engage.conduit.internal.Utils
import io.branch.engage.conduit.schema.CatalogTypeSerial

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import kotlinx.serialization.json.jsonArray

/**
 * Handles all file I/O for a cache file on disk.
 *
 * The catalogs in the cache file are a list of instances of [CatalogSerialV2].
 */
internal class CacheFileHelperV2(
    context: Context,
    val catalogType: CatalogTypeSerial,
    val filename: String,
    val ioDispatcher: CoroutineDispatcher
) {
    val cacheDir = getCacheDirectory(context)
    val cacheFile = File(cacheDir, filename)

    //region Construction and initialization

    init {
        log.debug(TAG) { "Created CacheFileHelper for $filename" }
    }

    companion object {
        private const val TAG = "CND_-CacheFileHelperV2"

        /** Common lock object shared by all CacheFileHelpers. */
        internal val fileLock = Object()

        /** Generates the filename for a source catalogs file: "{catalog-type}.catalogs" */
        fun nameForSource(catalogType: CatalogTypeSerial): String {
            // Locale.US keeps the case mapping the same on every device locale. parseSinkName
            // uppercases it back, so this round trip only works for enum constants whose names are
            // all uppercase.
            return catalogType.name.lowercase(Locale.US) + ".catalogs"
        }

        /** Generates the filename for a sink catalogs file: "{catalog-type}-{source-package}.catalogs" */
        fun nameForSink(sourcePackage: String, catalogType: CatalogTypeSerial): String {
            return catalogType.name.lowercase(Locale.US) + '-' + sourcePackage + ".catalogs"
        }

        /**
         * Parses a sink filename into its component parts as a Pair of source package name and CatalogType.
         *
         * Assumes, but does not check, that the filename ends with the ".catalogs" extension.
         */
        fun parseSinkName(filename: String): Pair<String, CatalogTypeSerial> {
            // Only the first '-' splits, so the catalog type name cannot contain '-' but the
            // package can. For "x-com.a-b.catalogs", catType is "x" and sourcePackage is
            // "com.a-b"; valueOf then needs a constant named "X".
            val catType = filename.substringBefore('-') // may contain additional '-'
            // If the prefix and suffix do not both match, removeSurrounding returns the filename
            // unchanged.
            val sourcePackage = filename.removeSurrounding("$catType-", ".catalogs")

            // valueOf will throw if catalogType isn't valid enum constant
            return Pair(sourcePackage, CatalogTypeSerial.valueOf(catType.uppercase(Locale.US)))
        }

        fun ofSource(context: Context, catalogType: CatalogTypeSerial, ioDispatcher: CoroutineDispatcher): CacheFileHelperV2 {
            return CacheFileHelperV2(context, catalogType, nameForSource(catalogType), ioDispatcher)
        }

        fun ofSink(context: Context, sourcePackage: String, catalogType: CatalogTypeSerial, ioDispatcher: CoroutineDispatcher): CacheFileHelperV2 {
            return CacheFileHelperV2(context, catalogType, nameForSink(sourcePackage, catalogType), ioDispatcher)
        }

        fun getCacheDirectory(context: Context): File {
            // This lives under the app cache directory, which Android may clear, so any file here
            // can vanish between calls.
            return File("${context.cacheDir}/branch/conduit/")
        }
    }

    //endregion Construction and initialization

    //region Serialization

    /**
     * Updates the cache file: overwrites it with the specified catalogs and rewrites the file header.
     * Returns a [CacheFileStateV2] describing the updated state of the cache file.
     *
     * Internally, the catalogs are written to a scratch file which, when done,
     * is renamed over the real file.
     *
     * @param catalogs a List of CatalogSerialV2 instances to write to disk
     * @param sourceReceivedTime the time the source catalogs were received,
     *        to be stored in the file header
     */
    suspend fun serializeToDisk(catalogs: List<CatalogSerialV2>, sourceReceivedTime: Long): CacheFileStateV2 {
        val startNanos = System.nanoTime()

        // The -1 sink time marks "not yet received by a sink". transferFrom fills it in later by
        // rewriting this header in place.
        val headerObj = FileHeaderV2(
            version = MODEL_VERSION_2,
            catalogType = catalogType,
            isDataCompressed = true,
            sourceReceivedTime = sourceReceivedTime,
            sinkReceivedTime = -1L
        )

        val fileState = withContext(ioDispatcher) {

            cacheDir.mkdirs()
            // The scratch file is created in the same directory as cacheFile, so the rename stays
            // on one filesystem.
            val scratchFile = File.createTempFile(filename, null, cacheDir)

            val outputToTemp = scratchFile.outputStream().buffered()

            // The header is written raw, before any GZIP wrapper, so readers can always take the
            // first 27 bytes without decompressing.
            outputToTemp.use { os ->
                os.write(headerObj.toBytes())

                val out = if (headerObj.isDataCompressed) {
                    GZIPOutputStream(os)
                } else {
                    os
                }

                // Closing the GZIP stream writes its trailer. The data must be complete before the
                // rename below publishes the file.
                out.use {
                    json.encodeToStream(
                        serializer = ListSerializer(CatalogSerialV2.serializer()),
                        value = catalogs,
                        stream = it
                    )
                }
            }

            // Readers take fileLock, so they see either the old file or the finished new one,
            // never a partly written one.
            synchronized(fileLock) {
                scratchFile.renameTo(cacheFile)
                getFileState_sync()
            }
        }

        val elapsed = System.nanoTime() - startNanos
        log.debug(TAG) {
            "serializeToDisk: filename=${cacheFile.name} now has ${if (headerObj.isDataCompressed) " compressed " else ""} " +
                "${catalogs.size} Catalogs " +
                "of catalogType=$catalogType" +
                ", fileSize=${fileState.fileSize} bytes" +
                "; elapsed=${Strs.formatDuration(elapsed)}"
        }
        return fileState
    }

    /**
     * Deserializes the catalogs in this cache file as a List of CatalogSerialV2 instances.
     * The file header is also returned.
     */
    suspend fun deserializeFromDisk(): Pair<FileHeaderV2, List<CatalogSerialV2>> {
        val startNanos = System.nanoTime()

        val (headerObj, catalogsList) = withContext(Dispatchers.IO) {
            synchronized(fileLock) {
                // Preliminary sanity-check that fails fast
                sanityCheckCacheFile("deserializeFromDisk")?.let { errMsg ->
                    log.warn(TAG) { errMsg }
                    // Callers get FileNotFoundException both for a missing file and for one
                    // shorter than the 27-byte header.
                    throw FileNotFoundException(errMsg)
                }

                cacheFile.inputStream().buffered().use { fis ->
                    val headerBytes = ByteArray(FileHeaderV2.SIZE)
                    // The header has a fixed length of 27 bytes. Everything after it is the
                    // catalog list as JSON, gzipped when the header flag says so.
                    Utils.fillByteArray(fis, headerBytes)
                    val headerObj = FileHeaderV2.fromBytes(headerBytes)
                    // The major version is checked only in debug builds. In release builds a
                    // mismatched file goes straight to the decoder.
                    if (Utils.isDebug && MODEL_VERSION_2.major != headerObj.version.major) {
                        throw AssertionError("Major version mismatch: expected $MODEL_VERSION_2, found ${headerObj.version}")
                    }

                    val dataStream = if (headerObj.isDataCompressed) GZIPInputStream(fis) else fis

                    val catalogsList: List<CatalogSerialV2> = json.decodeFromStream(
                        deserializer = ListSerializer(CatalogSerialV2.serializer()),
                        stream = dataStream
                    )
                    Pair(headerObj, catalogsList)
                }
            }
        }

        val elapsed = System.nanoTime() - startNanos
        log.debug(TAG) {
            "deserializeFromDisk: filename=${cacheFile.name}, isDataCompressed=${headerObj.isDataCompressed}: " +
                "deserialized ${catalogsList.size} Catalogs: " +
                "elapsed=${Strs.formatDuration(elapsed)}"
        }
        return Pair(headerObj, catalogsList)
    }

    //endregion Serialization

    //region JSON reading

    /**
     * Very similar to [deserializeFromDisk] but returns the catalogs as an untyped [JsonArray].
     * @return a pair of the header and catalogsArr: the latter being the [JsonArray] containing the catalogs.
     */
    suspend fun readJsonFromDisk() : Pair<FileHeaderV2, JsonArray> {
        val startNanos = System.nanoTime()

        val result = withContext(Dispatchers.IO) {
            synchronized(fileLock) {
                // Preliminary sanity-check that fails fast
                sanityCheckCacheFile("readJsonFromDisk")?.let { errMsg ->
                    log.warn(TAG) { errMsg }
                    throw FileNotFoundException(errMsg)
                }

                cacheFile.inputStream().buffered().use { fis ->
                    val headerBytes = ByteArray(FileHeaderV2.SIZE)
                    Utils.fillByteArray(fis, headerBytes)
                    val headerObj = FileHeaderV2.fromBytes(headerBytes)
                    if (Utils.isDebug && MODEL_VERSION_2.major != headerObj.version.major) {
                        throw AssertionError("Major version mismatch: expected $MODEL_VERSION_2, found ${headerObj.version}")
                    }

                    val dataStream = if (headerObj.isDataCompressed) GZIPInputStream(fis) else fis
                    // The whole payload is read into one string before parsing, so memory use
                    // grows with the decompressed size.
                    val jsonStr = InputStreamReader(dataStream, Charsets.UTF_8).readText()
                    // This throws if the top-level JSON value is not an array.
                    val catalogsArr = json.parseToJsonElement(jsonStr).jsonArray
                    headerObj to catalogsArr
                }
            }
        }

        val elapsed = System.nanoTime() - startNanos
        log.debug(TAG) {
            "readJsonFromDisk: filename=${cacheFile.name}, isDataCompressed=${result.first.isDataCompressed}: " +
                "deserialized ${result.second.size} JSON Catalogs: " +
                "elapsed=${Strs.formatDuration(elapsed)}"
        }

        return result
    }

    //endregion JSON reading

    //region File transfer

    /**
     * Replaces this file's content with whatever is in the supplied FileInputStream and updates the
     * [FileHeaderV2.sinkReceivedTime] value in the existing header.
     *
     * @param sourceStream the FileInputStream to read bytes from
     * @return [CacheFileStateV2] describing the updated state of the cache file
     */
    suspend fun transferFrom(sourceStream: FileInputStream): CacheFileStateV2 {
        val startNanos = System.nanoTime()

        return withContext(Dispatchers.IO) {
            cacheDir.mkdirs()
            val scratchFile = File.createTempFile(cacheFile.name, null, cacheDir)
            // Only the output channel is closed here. sourceStream stays open and belongs to the
            // caller. The copy starts at position 0 of the source, regardless of its current
            // position.
            FileOutputStream(scratchFile).channel.use { oc ->
                sourceStream.channel.also { ic ->
                    oc.transferFrom(ic, 0, ic.size())
                }
            }

            // The rename and the sink-time stamp happen under one lock hold, so no reader sees the
            // new file with the old header.
            val fileState = synchronized(fileLock) {
                scratchFile.renameTo(cacheFile)
                updateSinkReceivedTime_sync(System.currentTimeMillis())
                getFileState_sync()
            }

            val elapsed = System.nanoTime() - startNanos
            log.debug(TAG) {
                "Wrote ${fileState.fileSize} bytes to ${cacheFile.name}; elapsed=${Strs.formatDuration(elapsed)}"
            }

            fileState
        }
    }

    //endregion File transfer

    //region Utilities

    /**
     * Retrieves the current state of this cache file as a [CacheFileStateV2] instance.
     *
     * @return [CacheFileStateV2]
     */
    suspend fun getFileState() = withContext(ioDispatcher) {
        synchronized(fileLock) { getFileState_sync() }
    }

    /**
     * The _sync suffix means the caller must already hold fileLock.
     */
    internal fun updateSinkReceivedTime_sync(newSinkReceivedTime: Long) {
        val startNanos = System.nanoTime()

        // Preliminary sanity-check that fails fast
        sanityCheckCacheFile("updateSinkReceivedTime_sync")?.let { errMsg ->
            log.warn(TAG) { errMsg }
            // A missing or short file is skipped silently here. The resulting state comes from
            // getFileState_sync.
            return
        }

        // Mode "rwd" writes content changes through to the storage device before each write
        // returns.
        RandomAccessFile(cacheFile, "rwd").use { raf ->
            val headerBytes = ByteArray(FileHeaderV2.SIZE)
            raf.seek(0L)
            raf.readFully(headerBytes)
            // Only the 27 header bytes are replaced. The catalog data after them is left
            // untouched.
            val newHeader = FileHeaderV2.fromBytes(headerBytes).copy(sinkReceivedTime = newSinkReceivedTime)
            raf.seek(0L)
            raf.write(newHeader.toBytes())
        }

        val elapsed = System.nanoTime() - startNanos
        log.debug(TAG) {
            "Wrote new header of 27 bytes (elapsed=${Strs.formatDuration(elapsed)})"
        }
    }

    internal fun getFileState_sync() : CacheFileStateV2 {

        // Preliminary sanity-check that fails fast
        sanityCheckCacheFile("getFileState_sync")?.let { errMsg ->
            log.warn(TAG) { errMsg }
            // Fallback state: the data is not compressed and both times are -1. exists may still
            // be true when the file is shorter than 27 bytes.
            return CacheFileStateV2(catalogType, cacheFile.exists(), cacheFile.length(), false, -1L, -1L, null)
        }

        // Looks OK so far, extract some details from the header
        try {
            val headerBytes = ByteArray(FileHeaderV2.SIZE)
            cacheFile.inputStream().buffered().use { Utils.fillByteArray(it, headerBytes) }
            val hdr = FileHeaderV2.fromBytes(headerBytes)
            return CacheFileStateV2(hdr.catalogType, true, cacheFile.length(), hdr.isDataCompressed, hdr.sourceReceivedTime, hdr.sinkReceivedTime, null)
        } catch (t: Throwable) {
            log.warn(TAG) { "Failed to read 27 bytes from cache file ${cacheFile.name}" }
            return CacheFileStateV2(catalogType, cacheFile.exists(), cacheFile.length(), false, -1L, -1L, null)
        }
    }

    /**
     * Sanity check method shared by several functions.
     * @return an error message if the sanity check failed
     */
    private fun sanityCheckCacheFile(calledBy: String): String? {
        if (! cacheFile.exists()) return "$calledBy: File ${cacheFile.name} does not exist"
        // 27 is the fixed header size. A file of exactly 27 bytes passes even though it holds no
        // catalog data.
        if (cacheFile.length() < FileHeaderV2.SIZE) return "$calledBy: Bad size of ${cacheFile.name}: expected at least 27 bytes, found ${cacheFile.length()} bytes"
        return null // null on success, error message otherwise
    }

    //endregion Utilities
}
