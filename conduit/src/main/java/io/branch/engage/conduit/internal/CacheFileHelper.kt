/*
 * Reads and writes versioned catalog cache files through VersionedFileStorage. Each file holds a
 * fixed-size FileHeader followed by a JSON array of CatalogSerial, gzip-compressed when the header
 * says so. Writes go through serializeCatalogsToFile or transferFrom. Reads either stop after the
 * header (getHeader, getSourceReceivedTime, getFileState) or load everything with
 * loadCachedCatalogs: that parses bytes to a JsonArray on ioDispatcher, then decodes catalogs on
 * Dispatchers.Default. Each instance is bound to one file name built by the companion factories,
 * and a version of -1 means "latest" as input and "no version" as a storage result.
 */
package io.branch.engage.conduit.internal

import android.os.Handler
import android.os.ParcelFileDescriptor
import androidx.annotation.VisibleForTesting
import io.branch.engage.conduit.debug
import io.branch.engage.conduit.json
import io.branch.engage.conduit.log
import io.branch.engage.conduit.warn
import io.branch.engage.conduit.internal.storage.VersionedFileStorage
import io.branch.engage.conduit.v1.CacheFileState
import io.branch.engage.conduit.v1.CatalogSerial
import io.branch.engage.conduit.v1.EngageDataModel
import io.branch.engage.conduit.v1.FileHeader
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.encodeToStream
import kotlinx.serialization.json.jsonArray

/**
 * Every operation targets the single `filename` given at construction; blocking storage calls are
 * wrapped in withContext(ioDispatcher), except the descriptor and latestVersion calls, which run
 * on the caller's context.
 */
internal class CacheFileHelper @VisibleForTesting constructor(
    private val storage: VersionedFileStorage,
    dataName: String,
    private val ioDispatcher: CoroutineDispatcher
) {
    /**
     * Holds dataName unchanged; the companion factories are what give it the source, sink or temp
     * form.
     */
    val filename: String = dataName

    init {
        log.debug("CND_-CacheFileHelper") { "CacheFileHelper file at $dataName" }
    }

    /**
     * Returns null whenever getHeader does, i.e. when the file is absent, shorter than a header,
     * or unreadable; otherwise it combines header fields with the current existence flag and size.
     */
    suspend fun getFileState(): CacheFileState? {
        val header = getHeader() ?: return null
        return CacheFileState(
            header.dataModel,
            storage.exists(filename),
            getFileSize(),
            header.isDataCompressed,
            header.sourceReceivedTime,
            header.sinkReceivedTime,
            null
        )
    }

    /**
     * Passes the handler and close listener straight to storage, so the descriptor refers to the
     * requested stored version and callbacks run on that handler.
     */
    suspend fun readableParcelFileDescriptor(
        handler: Handler,
        version: Long,
        listener: ParcelFileDescriptor.OnCloseListener
    ): ParcelFileDescriptor? {
        return storage.readableParcelFileDescriptor(filename, version, handler, listener)
    }

    @VisibleForTesting
    suspend fun readableParcelFileDescriptor(version: Long): ParcelFileDescriptor? {
        return storage.readableParcelFileDescriptor(filename, version)
    }

    /**
     * Builds a current-version header from the arguments, filling the remaining header field with
     * -1L, and returns the resulting file size.
     */
    suspend fun serializeCatalogsToFile(
        data: List<CatalogSerial>,
        dataModel: EngageDataModel,
        compress: Boolean,
        sourceReceivedTime: Long
    ): Long = serializeCatalogsToFile(
        FileHeader(FileHeader.CURRENT_VERSION, dataModel, compress, sourceReceivedTime, -1L),
        data
    )

    suspend fun latestVersion(): Long = storage.latestVersion(filename)

    /**
     * The header is written raw before any gzip wrapping, so readers can always read it without
     * decompressing; the returned value is the size storage reports for the name, not the version
     * number write produces.
     */
    suspend fun serializeCatalogsToFile(header: FileHeader, data: List<CatalogSerial>): Long {
        val startTime = System.nanoTime()
        val fileSize = withContext(ioDispatcher) {
            storage.write(filename) { stream ->
                stream.write(header.toBytes())
                // closing the gzip stream also closes the underlying file stream
                val outputStream: OutputStream =
                    if (header.isDataCompressed) GZIPOutputStream(stream) else stream
                // Closing here is required: for gzip it flushes the compressed data and writes the
                // trailer, and without it the payload would be truncated.
                outputStream.use {
                    json.encodeToStream(
                        ListSerializer(CatalogSerial.serializer()),
                        data,
                        it
                    )
                }
            }
            storage.size(filename)
        }
        val elapsed = System.nanoTime() - startTime
        log.debug("CND_-CacheFileHelper") {
            "serializeDataToFile: ${data.size} items, type=$${header.dataModel}, " +
                "isCompressed=${header.isDataCompressed}, fileSize=$fileSize bytes; " +
                "elapsed=${Strs.formatDuration(elapsed)}"
        }
        return fileSize
    }

    /**
     * The default -1 asks loadCachedCatalogs for the latest version.
     */
    suspend fun getCachedCatalogs(version: Long = -1L): Pair<FileHeader, List<CatalogSerial>>? =
        loadCachedCatalogs(storage, version)

    /**
     * Uses the storage argument rather than the field, so the same file name can be loaded from
     * another storage. Example: version -1 with no stored versions makes latestVersion return -1
     * and the result null; version 3 is used as given.
     */
    suspend fun loadCachedCatalogs(storage: VersionedFileStorage, version: Long): Pair<FileHeader, List<CatalogSerial>>? {
        val targetVersion = if (version == -1L) storage.latestVersion(filename) else version
        if (targetVersion == -1L) {
            return null
        }
        // Reading and JSON parsing are I/O-bound and run on ioDispatcher; a null read result ends
        // the load with null.
        val (header, jsonCatalogs) = withContext(ioDispatcher) {
            deserializeToJson(storage, targetVersion)
        } ?: return null
        val catalogs = withContext(Dispatchers.Default) {
            deserializeJsonCatalogs(jsonCatalogs)
        }
        return header to catalogs
    }

    /**
     * Returns null when storage has no stream for that version; exceptions from parsing, such as a
     * non-array payload, propagate.
     */
    private suspend fun deserializeToJson(storage: VersionedFileStorage, version: Long): Pair<FileHeader, JsonArray>? {
        return withContext(ioDispatcher) {
            val inputStream = storage.read(filename, version) ?: return@withContext null
            inputStream.use { deserializeToJson_sync(it) }
        }
    }

    /**
     * FileChannel.transferFrom reads from the source channel's current position, so a partly
     * consumed source copies fewer bytes than its size; the result is the size of the newly
     * written version.
     */
    suspend fun transferFrom(sourceStream: FileInputStream): Long {
        val startTime = System.nanoTime()
        return withContext(ioDispatcher) {
            val transferVersion = storage.write(filename) { outputStream ->
                val sourceChannel = sourceStream.channel
                outputStream.channel.transferFrom(sourceChannel, 0L, sourceChannel.size())
            }
            // A -1 version means nothing was written, reported to the caller as 0 bytes.
            if (transferVersion == -1L) {
                return@withContext 0L
            }
            val size = storage.size(filename, transferVersion)
            val elapsed = System.nanoTime() - startTime
            log.debug("CND_-CacheFileHelper") {
                "Wrote $size bytes to $filename; elapsed=${Strs.formatDuration(elapsed)}"
            }
            size
        }
    }

    suspend fun getFileSize(): Long =
        withContext(ioDispatcher) {
            storage.size(filename)
        }

    /**
     * Reads only the header bytes and never touches the payload, so it stays cheap even for large
     * files.
     */
    suspend fun getHeader(): FileHeader? {
        val startTime = System.nanoTime()
        return withContext(ioDispatcher) {
            // A non-null message means the check failed; it is logged as a warning and the method
            // returns null instead of reading.
            sanityCheckDataFile(storage, "getHeader")?.let {
                log.warn("CND_-CacheFileHelper") { it }
                return@withContext null
            }
            storage.read(filename)?.use {
                // the header occupies the first 22 bytes of the file
                val headerBytes = ByteArray(FileHeader.SIZE)
                Utils.fillByteArray(it, headerBytes)
                val header = FileHeader.fromBytes(headerBytes)
                val elapsed = System.nanoTime() - startTime
                log.debug("CND_-CacheFileHelper") {
                    "Read header: ${header.toFormattedString()}, elapsed=${Strs.formatDuration(elapsed)}"
                }
                header
            }
        }
    }

    suspend fun delete(): Boolean = withContext(ioDispatcher) {
        storage.delete(filename)
    }

    suspend fun delete(version: Long): Boolean = withContext(ioDispatcher) {
        storage.delete(filename, version)
    }

    /**
     * Same header read as getHeader but yields only sourceReceivedTime; here the timer starts
     * after switching to ioDispatcher, so dispatch time is excluded.
     */
    suspend fun getSourceReceivedTime(): Long? {
        return withContext(ioDispatcher) {
            val startTime = System.nanoTime()
            sanityCheckDataFile(storage, "getSourceReceivedTime")?.let {
                log.warn("CND_-CacheFileHelper") { it }
                return@withContext null
            }
            storage.read(filename)?.use {
                // the header occupies the first 22 bytes of the file
                val headerBytes = ByteArray(FileHeader.SIZE)
                Utils.fillByteArray(it, headerBytes)
                val header = FileHeader.fromBytes(headerBytes)
                val elapsed = System.nanoTime() - startTime
                log.debug("CND_-CacheFileHelper") {
                    "Read header: ${header.toFormattedString()}, elapsed=${Strs.formatDuration(elapsed)}"
                }
                header.sourceReceivedTime
            }
        }
    }

    /**
     * Returns an error message rather than a Boolean so callers can log why; null means the file
     * exists and is at least header-sized. Both shown callers run it inside ioDispatcher.
     */
    private fun sanityCheckDataFile(storage: VersionedFileStorage, calledBy: String): String? {
        return if (!storage.exists(filename)) {
            "$calledBy: File $filename does not exist"
        } else if (storage.size(filename) < FileHeader.SIZE) {
            "$calledBy: Bad size of $filename: expected at least 22 bytes, " +
                "found ${storage.size(filename)} bytes"
        } else null
    }

    companion object {
        /**
         * An exhaustive when over the enum, so adding a model fails to compile until it is named
         * here; e.g. USER_DATA gives "user_data.catalogs".
         */
        fun nameForSource(model: EngageDataModel) = when (model) {
            EngageDataModel.USER_DATA -> "user_data.catalogs"
            EngageDataModel.USAGE_HISTORY -> "usage_history.catalogs"
            EngageDataModel.RECOMMENDATION -> "recommendations.catalogs"
        }

        fun ofSource(
            storage: VersionedFileStorage,
            model: EngageDataModel,
            ioDispatcher: CoroutineDispatcher
        ) = CacheFileHelper(storage, nameForSource(model), ioDispatcher)

        /**
         * Prefix by model plus the package; e.g. ("pkg.a", USAGE_HISTORY) gives
         * "usage_history-pkg.a.catalogs".
         */
        fun nameForSink(
            sourcePackage: String,
            model: EngageDataModel
        ) = when (model) {
            EngageDataModel.USER_DATA -> "user_data-"
            EngageDataModel.USAGE_HISTORY -> "usage_history-"
            EngageDataModel.RECOMMENDATION -> "recommendations-"
        } + "$sourcePackage.catalogs"

        fun ofSink(
            storage: VersionedFileStorage,
            sourcePackage: String,
            model: EngageDataModel,
            ioDispatcher: CoroutineDispatcher
        ) = CacheFileHelper(storage, nameForSink(sourcePackage, model), ioDispatcher)

        /**
         * Prefixes the given name, e.g. "x.catalogs" becomes "__CND_TEMP-x.catalogs", keeping temp
         * files apart from source and sink names.
         */
        fun ofTempFile(
            storage: VersionedFileStorage,
            filename: String,
            ioDispatcher: CoroutineDispatcher
        ) = CacheFileHelper(storage, "__CND_TEMP-$filename", ioDispatcher)

        /**
         * Decoding an already-parsed tree is CPU-bound, hence Dispatchers.Default.
         */
        suspend fun deserializeJsonCatalogs(jsonArray: JsonArray): List<CatalogSerial> {
            log.debug("CND_-CacheFileHelper") {
                "deserializeJsonCatalogs: Parsing ${jsonArray.size} JSON items using ${CatalogSerial.serializer()}"
            }
            return withContext(Dispatchers.Default) {
                json.decodeFromJsonElement(
                    ListSerializer(CatalogSerial.serializer()),
                    jsonArray
                )
            }
        }

        /**
         * Blocking and synchronous; callers must keep it off the main thread. The stream is closed
         * when it returns or throws.
         */
        fun deserializeToJson_sync(inputStream: FileInputStream): Pair<FileHeader, JsonArray> {
            val startTime = System.nanoTime()
            val result: Pair<FileHeader, JsonArray> = inputStream.use {
                // the header occupies the first 22 bytes of the file
                val headerBytes = ByteArray(FileHeader.SIZE)
                Utils.fillByteArray(inputStream, headerBytes)
                val header = FileHeader.fromBytes(headerBytes)
                val versionMatches = header.version == FileHeader.CURRENT_VERSION
                // Only debug builds reject a version mismatch; other builds go on parsing with the
                // current format.
                if (Utils.isDebug && !versionMatches) {
                    throw AssertionError(
                        "Unexpected cache version: found ${header.version}, but expected 1"
                    )
                }
                // The stream is already past the header, so gzip wraps only the payload, matching
                // how serializeCatalogsToFile wrote it.
                val dataStream: InputStream =
                    if (header.isDataCompressed) GZIPInputStream(inputStream) else inputStream
                // The whole payload is read into one String before parsing, so memory grows with
                // file size; a top-level value that is not a JSON array makes jsonArray throw.
                header to
                    json.parseToJsonElement(
                        dataStream.reader().readText()
                    ).jsonArray
            }
            val elapsed = System.nanoTime() - startTime
            log.debug("CND_-CacheFileHelper") {
                "deserializeFileToJson: isDataCompressed=${result.first.isDataCompressed}: " +
                    "deserialized ${result.second.size} items: elapsed=${Strs.formatDuration(elapsed)}"
            }
            return result
        }
    }
}
