/*
 * Reads and writes one named catalog cache file in versioned storage, where each version holds a
 * fixed-size FileHeaderV1 followed by a JSON array of CatalogSerialV1, gzip-compressed when the
 * header says so. Writes go through serializeCatalogsToFile, which encodes catalogs, or
 * transferFrom, which copies bytes already in that layout. Reads go through getHeader,
 * getFileState, getSourceReceivedTime or getCachedCatalogs, which all parse the header before
 * touching the body. File I/O runs on the injected ioDispatcher, and turning JSON into catalog
 * objects runs on Dispatchers.Default. The companion maps each EngageDataModel to a fixed source
 * filename or a per-package sink filename, and builds temp-file helpers.
 */
package io.branch.engage.conduit.schema.v1

import android.os.Handler
import android.os.ParcelFileDescriptor
import androidx.annotation.VisibleForTesting
import io.branch.engage.conduit.debug
import io.branch.engage.conduit.internal.Strs
import io.branch.engage.conduit.internal.Utils
import io.branch.engage.conduit.internal.storage.VersionedFileStorage
import io.branch.engage.conduit.json
import io.branch.engage.conduit.log
import io.branch.engage.conduit.warn
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.encodeToStream
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.JsonArray

/**
 * Each instance is bound to one file: every storage call below passes dataName, so a helper only
 * reads, writes or deletes versions of that name.
 */
internal class CacheFileHelperV1(
    private val storage: VersionedFileStorage,
    internal val dataName: String,
    private val ioDispatcher: CoroutineDispatcher
) {
    init {
        log.debug(TAG) { "Created CacheFileHelper file at $dataName" }
    }

    val filename: String
        get() = dataName

    /**
     * Returns null when getHeader does, that is when the file is missing or shorter than a header.
     * The existence flag and size come from separate storage calls made after the header read, and
     * the last field is always passed as null.
     */
    suspend fun getFileState(): CacheFileStateV1? {
        val header = getHeader() ?: return null
        return CacheFileStateV1(
            header.dataModel,
            storage.exists(dataName),
            getFileSize(),
            header.isDataCompressed,
            header.sourceReceivedTime,
            header.sinkReceivedTime,
            null
        )
    }

    /**
     * Passes the version, handler and close listener through to storage, which opens that version
     * of this file as a descriptor.
     */
    suspend fun readableParcelFileDescriptor(
        handler: Handler,
        version: Long,
        listener: ParcelFileDescriptor.OnCloseListener
    ): ParcelFileDescriptor? {
        return storage.readableParcelFileDescriptor(
            dataName,
            version,
            handler,
            listener
        )
    }

    @VisibleForTesting
    suspend fun readableParcelFileDescriptor(version: Long): ParcelFileDescriptor? {
        return storage.readableParcelFileDescriptor(dataName, version)
    }

    suspend fun serializeCatalogsToFile(
        data: List<CatalogSerialV1>,
        dataModel: EngageDataModel,
        compress: Boolean,
        sourceReceivedTime: Long,
    ): Long {
        // sinkReceivedTime is written as -1 here. The compress flag travels in the header, so
        // readers know whether to wrap the body in gzip.
        val header = FileHeaderV1(
            FileHeaderV1.VERSION,
            dataModel,
            compress,
            sourceReceivedTime,
            -1L
        )

        return serializeCatalogsToFile(header, data)
    }

    suspend fun latestVersion(): Long {
        return storage.latestVersion(dataName)
    }

    /**
     * Returns the size of the latest version of the file, not the value returned by storage.write.
     */
    suspend fun serializeCatalogsToFile(
        header: FileHeaderV1,
        data: List<CatalogSerialV1>,
    ): Long {
        val timeStart = System.nanoTime()
        val size = withContext(ioDispatcher) {
            storage.write(dataName) { stream ->
                stream.write(header.toBytes())

                val outStream = if (header.isDataCompressed) {
                    GZIPOutputStream(stream)
                } else {
                    stream
                }

                // Closing the gzip stream writes its trailer; without it the compressed body would
                // be truncated. In the uncompressed case this closes the storage stream itself.
                outStream.use {
                    json.encodeToStream(
                        ListSerializer(CatalogSerialV1.serializer()),
                        data,
                        it
                    )
                }
            }
            storage.size(dataName)
        }

        val timeElapsed = System.nanoTime() - timeStart
        log.debug(TAG) {
            """serializeDataToFile: ${data.size} items, type=${'$'}${header.dataModel}, isCompressed=${header.isDataCompressed}, fileSize=${size} bytes; elapsed=${
                Strs.formatDuration(
                    timeElapsed
                )
            }"""
        }

        return size
    }

    private suspend fun deserializeToJson(
        storage: VersionedFileStorage,
        version: Long
    ): Pair<FileHeaderV1, JsonArray>? {
        return withContext(ioDispatcher) {
            // A null stream from storage makes the whole result null instead of throwing.
            storage.read(dataName, version)?.use {
                deserializeToJson_sync(it)
            }
        }
    }

    private suspend fun getCachedCatalogs(
        storage: VersionedFileStorage,
        version: Long
    ): Pair<FileHeaderV1, List<CatalogSerialV1>>? {
        // For example, version -1 with a latest stored version of 5 reads version 5, while -1 with
        // nothing stored resolves to -1 again and returns null.
        var resolvedVersion = version
        // -1 requests the latest version; -1 after resolving means there is no version
        if (resolvedVersion == -1L) {
            resolvedVersion = storage.latestVersion(dataName)
        }

        if (resolvedVersion == -1L) {
            return null
        }

        val (header, jsonArray) = withContext(ioDispatcher) {
            deserializeToJson(storage, resolvedVersion)
        } ?: return null

        // Parsing text into a JsonArray happens on the I/O dispatcher; decoding that tree into
        // typed catalogs is CPU work and runs on Dispatchers.Default.
        val catalogList = withContext(Dispatchers.Default) {
            deserializeJsonCatalogs(jsonArray)
        }

        return Pair(header, catalogList)
    }

    /**
     * With the default of -1, this returns the latest stored version's header and catalogs, or
     * null if none exists.
     */
    suspend fun getCachedCatalogs(
        version: Long = -1L
    ): Pair<FileHeaderV1, List<CatalogSerialV1>>? {
        return getCachedCatalogs(storage, version)
    }

    /**
     * Copies the source file byte for byte without checking its header, so the input must already
     * be in header-plus-body layout. Returns 0 when storage reports -1, otherwise the size of the
     * version just written.
     */
    suspend fun transferFrom(
        sourceStream: FileInputStream
    ): Long {
        val startTime = System.nanoTime()

        return withContext(ioDispatcher) {
            // Here the value from storage.write is treated as the new version number and passed to
            // the size lookup.
            val version = storage.write(dataName) { stream ->
                val inChannel = sourceStream.channel
                // Copies from position 0 for the full current size of the input channel.
                stream.channel.transferFrom(inChannel, 0, inChannel.size())
            }
            if (version == -1L) {
                return@withContext 0L
            }

            val size = storage.size(dataName, version)
            val timeElapsed = System.nanoTime() - startTime
            log.debug(TAG) {
                "Wrote $size bytes to $dataName; elapsed=${
                    Strs.formatDuration(timeElapsed)
                }"
            }

            size
        }
    }

    suspend fun getFileSize(): Long {
        return withContext(ioDispatcher) {
            storage.size(dataName)
        }
    }

    suspend fun getHeader(): FileHeaderV1? {
        val startTime = System.nanoTime()

        return withContext(ioDispatcher) {
            // A missing or too-short file gives a warning and null instead of an attempt to parse
            // a partial header.
            val sanityCheckErrorString = sanityCheckDataFile(storage, "getHeader")
            if (sanityCheckErrorString != null) {
                log.warn(TAG) { sanityCheckErrorString }
                return@withContext null
            }

            // Reads the latest version, since no version is passed; only the first
            // FileHeaderV1.SIZE bytes are consumed.
            storage.read(dataName)?.use { stream ->
                val headerBuffer = ByteArray(FileHeaderV1.SIZE)
                Utils.fillByteArray(stream, headerBuffer)
                val header = FileHeaderV1.fromBytes(headerBuffer)

                val timeElapsed = System.nanoTime() - startTime
                log.debug(TAG) {
                    """Read header: ${header.toFormattedString()}, elapsed=${
                        Strs.formatDuration(timeElapsed)
                    }"""
                }

                header
            }
        }
    }

    suspend fun delete(): Boolean {
        return withContext(ioDispatcher) {
            storage.delete(dataName)
        }
    }

    suspend fun delete(version: Long): Boolean {
        return withContext(ioDispatcher) {
            storage.delete(dataName, version)
        }
    }

    /**
     * Same read path as getHeader but returns only sourceReceivedTime; here timing starts inside
     * the I/O context.
     */
    suspend fun getSourceReceivedTime(): Long? {
        return withContext(ioDispatcher) {
            val startTime = System.nanoTime()
            val sanityCheckErrorString = sanityCheckDataFile(
                storage,
                "getSourceReceivedTime"
            )
            if (sanityCheckErrorString != null) {
                log.warn(TAG) { sanityCheckErrorString }
                return@withContext null
            }

            storage.read(dataName)?.use { inStream ->
                val headerBuffer = ByteArray(FileHeaderV1.SIZE)

                Utils.fillByteArray(inStream, headerBuffer)
                val header = FileHeaderV1.fromBytes(headerBuffer)

                val timeElapsed = System.nanoTime() - startTime
                log.debug(TAG) { "Read header: ${header.toFormattedString()}, elapsed=${Strs.formatDuration(timeElapsed)}" }

                header.sourceReceivedTime
            }
        }
    }

    /**
     * Returns null when the file exists and is at least one header long, otherwise a message for
     * the caller to log. For example, a 10-byte file yields the bad-size message.
     */
    private fun sanityCheckDataFile(
        storage: VersionedFileStorage,
        calledBy: String
    ): String? {
        return if (!storage.exists(dataName)) {
            "$calledBy: File $dataName does not exist"
        } else if (storage.size(dataName) < FileHeaderV1.SIZE) {
            "$calledBy: Bad size of $dataName: expected at least 22 bytes, found ${storage.size(dataName)} bytes"
        } else {
            null
        }
    }

    companion object {
        fun nameForSource(
            model: EngageDataModel,
        ): String {
            // The when covers all three models, so adding a model forces a new filename here.
            return when (model) {
                EngageDataModel.USER_DATA -> SOURCE_USER_DATA_FILENAME
                EngageDataModel.USAGE_HISTORY -> SOURCE_USAGE_HISTORY_FILENAME
                EngageDataModel.RECOMMENDATION -> SOURCE_RECOMMENDATIONS_FILENAME
            }
        }

        fun ofSource(
            storage: VersionedFileStorage,
            model: EngageDataModel,
            ioDispatcher: CoroutineDispatcher
        ): CacheFileHelperV1 {
            return CacheFileHelperV1(storage, nameForSource(model), ioDispatcher)
        }

        /**
         * For example, USER_DATA with package "a.b" gives "user_data-a.b.catalogs", so each source
         * package gets its own sink file per model.
         */
        fun nameForSink(sourcePackage: String, model: EngageDataModel): String {
            val prefix = when (model) {
                EngageDataModel.USER_DATA -> USER_DATA_FILE_PREFIX
                EngageDataModel.USAGE_HISTORY -> USAGE_HISTORY_FILE_PREFIX
                EngageDataModel.RECOMMENDATION -> RECOMMENDATIONS_FILE_PREFIX
            }
            return "$prefix$sourcePackage.catalogs"
        }

        /**
         * Creates a sink-side cache catalog file whose name is built from
         * the data model prefix and the source package name.
         */
        fun ofSink(
            storage: VersionedFileStorage,
            sourcePackage: String,
            model: EngageDataModel,
            ioDispatcher: CoroutineDispatcher
        ): CacheFileHelperV1 {
            return CacheFileHelperV1(storage, nameForSink(sourcePackage, model), ioDispatcher)
        }

        /**
         * The temp prefix is prepended to the given name, so temp files never share a name with a
         * filename passed in without it.
         */
        fun ofTempFile(
            storage: VersionedFileStorage,
            filename: String,
            ioDispatcher: CoroutineDispatcher
        ): CacheFileHelperV1 {
            return CacheFileHelperV1(
                storage,
                "$TEMP_FILE_PREFIX$filename",
                ioDispatcher
            )
        }

        /**
         * @return parsed [CatalogSerialV1] list; guaranteed to be non-null
         */
        suspend fun deserializeJsonCatalogs(jsonArray: JsonArray): List<CatalogSerialV1> {
            log.debug(TAG) {
                "deserializeJsonCatalogs: Parsing ${jsonArray.size} JSON " +
                        "items using ${CatalogSerialV1.serializer()}"
            }
            return withContext(Dispatchers.Default) {
                json.decodeFromJsonElement(
                    ListSerializer(CatalogSerialV1.serializer()),
                    jsonArray
                )
            }
        }

        /**
         * Closes the given stream when done. The body is read fully into memory as text before
         * parsing, so memory use grows with the uncompressed body size.
         */
        fun deserializeToJson_sync(inputStream: FileInputStream): Pair<FileHeaderV1, JsonArray> {
            val startTime = System.nanoTime()

            val result = inputStream.use {
                val headerBuffer = ByteArray(FileHeaderV1.SIZE)
                Utils.fillByteArray(it, headerBuffer)
                val header = FileHeaderV1.fromBytes(headerBuffer)
                // Only debug builds reject a header version other than FileHeaderV1.VERSION; other
                // builds go on parsing.
                if (Utils.isDebug && header.version != FileHeaderV1.VERSION) {
                    throw AssertionError("Unexpected cache version: found ${header.version}, but expected 1")
                }

                // Header bytes are already consumed, so gzip wrapping starts exactly at the body,
                // matching the write order.
                val dataInStream = if (header.isDataCompressed) {
                    GZIPInputStream(it)
                } else {
                    it
                }

                // jsonArray throws if the parsed top-level element is not an array.
                val jsonArray = json.parseToJsonElement(
                    InputStreamReader(dataInStream, Charsets.UTF_8).readText()
                ).jsonArray

                header to jsonArray
            }

            val timeElapsed = System.nanoTime() - startTime
            log.debug(TAG) {
                "deserializeFileToJson: isDataCompressed=${result.first.isDataCompressed}" +
                        ": deserialized ${result.second.size} items: elapsed=${Strs.formatDuration(timeElapsed)}"
            }
            return result
        }

        private const val TAG = "CND_-CacheFileHelperV1"
        /**
         * Used by ofTempFile to mark temp files apart from source and sink files.
         */
        private const val TEMP_FILE_PREFIX = "__CND_TEMP-"

        /**
         * The filename for cache data read or collected from a source to be served to a sink.
         */
        private const val SOURCE_USER_DATA_FILENAME = "user_data.catalogs"
        /**
         * Source filenames are fixed, so each storage holds one source file per data model.
         */
        private const val SOURCE_USAGE_HISTORY_FILENAME = "usage_history.catalogs"
        private const val SOURCE_RECOMMENDATIONS_FILENAME = "recommendations.catalogs"

        /**
         * Prefixes for sink-side cache data filenames. The full filenames are built at
         * run-time using the source package name.
         */
        const val USER_DATA_FILE_PREFIX: String = "user_data-"
        /**
         * These prefixes are public so code outside the companion can recognise sink files by
         * name.
         */
        const val USAGE_HISTORY_FILE_PREFIX: String = "usage_history-"
        const val RECOMMENDATIONS_FILE_PREFIX: String = "recommendations-"
    }
}
