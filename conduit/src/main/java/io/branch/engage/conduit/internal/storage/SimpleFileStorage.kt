package io.branch.engage.conduit.internal.storage

import android.content.Context

import io.branch.engage.conduit.error
import io.branch.engage.conduit.log
import io.branch.engage.conduit.warn

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FilenameFilter

import kotlinx.serialization.KSerializer

/**
 * # The interface for local storage
 *
 * ------------------------------------------------------------------
 *
 * Think of a storage like a folder of files.
 *  - Files can be written, deleted, or queried for existence / size
 *  - A [SimpleFileStorage] instance is a directory and files are named by their relative paths
 *  - It does mkdir if the directory doesn't exist and otherwise just does file access.
 *    Leftover tmp files are pruned based on a per-directory reference count.
 *  - [RawSingleFile] and [SingleFile] offer partial functionality of a storage.
 *    Fundamentally they are just a file so just like a file you can just have one in one
 *    place. The primary difference here is that the file written in atomically, with a
 *    tmp file then rename. So partial writes don't happen and the old file isn't over-
 *    written till the new one exists.
 *  - [RawSingleFile] and [SingleFile] also offer file watchers for convenience
 *  - This is not a logical grouping of data, just a physical one. To make a logical
 *    grouping, group into directories or put a prefix in the name like so:
 *       - "prefixABC.txt"
 *       - "prefixDEF.txt"
 *       - "prefixGHI.txt"
 *
 * ------------------------------------------------------------------
 */
class SimpleFileStorage private constructor(
    private val directory: File
): Closeable {

    companion object {
        // -----------------------------------------------------------------------------
        // User APIs

        /**
         * Create a [SimpleFileStorage] for the provided directory
         */
        fun storageFor(directory: File): SimpleFileStorage {
            // Every instance adds a reference to its directory in the shared counter and must be
            // closed to release it.
            return SimpleFileStorage(directory)
        }

        /**
         * A convenience function to create a specific [SimpleFileStorage] used for writing
         * single remote configs. This points to a folder for holding exactly one config,
         * but is written atomically so others could read while a new config is being
         * written.
         *
         * ## IMPORTANT
         *
         * This is hardcoded to a specific directory. If another user of this storage
         * opens this directory later and closes it first, the prune will be done to
         * the directory. Most likley this is happening within the same process, so just
         * make sure to construct this single instance in any process you want to use and
         * just share it around.
         *
         * This will be in its own tree in the cache folder.
         */
        fun storageForRemoteConfig(context: Context): SimpleFileStorage {
            // All instances for this path share one process-wide reference count, which decides
            // when temp files here are pruned.
            return storageFor(File("${context.cacheDir}/branch/conduit/single"))
        }

        // -----------------------------------------------------------------------------

        private val dirCounter = Counter()

        const val TAG = "CND_-SimpleFileStorage"
    }

    // -----------------------------------------------------------------------------
    // Wrapper

    /**
     * A raw file wrapper. If offers a simpler API (less serialization / type safety) and
     * partially does the interface of [SimpleFileStorage]. It's a way to manage a file
     * individually.
     */
    class RawSingleFile(
        private val name: String,
        private val storage: SimpleFileStorage,
    ) {
        fun write(fn: (raw: FileOutputStream) -> Unit) = storage.write(name, fn)

        fun delete() = storage.delete(name)

        fun read() = storage.read(name)

        fun exists() = storage.exists(name)

        fun size() = storage.size(name)

        fun watcher(onChange: (fileName: String) -> Unit) =
            storage.watcher(name, onChange)

        fun close() = storage.close()
    }

    /**
     * Like [RawSingleFile], except with serialization
     */
    class SingleFile<T>(
        private val serde: SerDe,
        private val serializer: KSerializer<T>,
        private val name: String,
        private val storage: SimpleFileStorage,
    ) {
        fun write(data: T) = storage.write(serde, serializer, name, data)

        fun delete() = storage.delete(name)

        fun read() = storage.read(serde, serializer, name)

        fun exists() = storage.exists(name)

        fun size() = storage.size(name)

        fun watcher(onChange: (fileName: String, data: T?) -> Unit) =
            storage.watcher(serde, serializer, name, onChange)

        val file get() = storage.file(name)

        /**
         * Closes the copy made for this wrapper, not the storage that created it.
         */
        fun close() {
            storage.close()
        }
    }

    // -----------------------------------------------------------------------------
    // Constructing wrapped versions of single file storages

    private fun copy() = storageFor(directory)

    /**
     * Each wrapper gets its own instance and its own directory reference, so closing it releases
     * only that reference.
     */
    fun rawFile(name: String) = RawSingleFile(name, copy())

    fun <T> file(
        serde: SerDe,
        serializer: KSerializer<T>,
        name: String
    ) = SingleFile(serde, serializer, name, copy())

    // -----------------------------------------------------------------------------
    // Validate names

    private fun <T> assertValidName(name: String, fn: () -> T): T {
        val checkName = File(directory, name)
        // File(directory, name).name keeps only the last path segment, so a name with separators
        // such as "a/b" fails here, as does a name that is an existing directory.
        if (
            checkName.name != name ||
            checkName.isDirectory
        ) throw IllegalArgumentException("name may not be a path : $name, ${checkName.absolutePath}")
        return fn()
    }

    /**
     * Get all the file objects in the directory
     */
    @Deprecated(message = "Don't use this. We should not be exposing actual files")
    fun listFiles(filter: FilenameFilter? = null) =
        directory.listFiles { f, n ->
            !n.endsWith(".tmp") && (filter?.accept(f, n) ?: true)
        } ?: emptyArray()

    /**
     * Get all the names of the files in the directory
     */
    fun list(filter: FilenameFilter? = null) =
        directory.list { f, n ->
            !n.endsWith(".tmp") && (filter?.accept(f, n) ?: true)
        } ?: emptyArray()

    /**
     * Gets a [File] pointer for the file of name [name] in the directory. This does not
     * guarantee that the file actually exists or that you have permission to read it.
     * Just gets a file object with that name in the directory, a simple path concat.
     */
    private fun file(name: String) = File(directory, name)

    /** Shortcut to a [FileInputStream] of the provided name, null if does not exist */
    fun read(name: String): FileInputStream? =
        assertValidName(name) {
            // The caller owns the returned stream and must close it.
            try { file(name).inputStream() }
            catch (e: FileNotFoundException) { null }
        }

    /** Reads the file of the provided name with the serializer, null if it does not exist */
    fun <T> read(
        serde: SerDe,
        serializer: KSerializer<T>,
        name: String
    ): T? =
        assertValidName(name) {
            // use closes the stream even if deserialization throws; only a missing file maps to
            // null, and serde errors propagate.
            try { file(name).inputStream().use { serde.read(serializer, it) } }
            catch (e: FileNotFoundException) { null }
        }

    /** check for existence */
    fun exists(name: String) = assertValidName(name) { file(name).exists() }

    /** Get size of a file */
    fun size(name: String) =
        assertValidName(name) {
            try { file(name).length() } catch (e: FileNotFoundException) { -1L }
        }

    /**
     * An atomic write based on a target file and anything written to an output stream
     */
    fun File.safeWrite(
        fn: (raw: FileOutputStream) -> Unit
    ): Boolean {
        var tmpFile: File? = null
        return try {
            // With a null suffix, createTempFile names the file with a ".tmp" ending in the
            // target's own folder, which is what list(), listFiles() and pruneAll() rely on to
            // tell temp files apart. The prefix is padded to the three characters it must have.
            tmpFile = File.createTempFile(
                this.name.padEnd(3, '_'),
                null,
                this.parentFile
            )
            // The stream is closed before the rename, so the target is only replaced once the
            // whole content has been written.
            tmpFile.outputStream().use { fn(it) }
            tmpFile.renameTo(this)
        }
        catch (e: Exception) {
            log.error(TAG, e) { "Failed to write to ${this.name}" }
            false
        }
        finally {
            // After a rename the temp path no longer exists, so this only removes a temp file left
            // by a failed write or rename.
            tmpFile?.delete()
        }
    }

    /** Shortcut to a [FileOutputStream] of the provided name */
    fun write(
        name: String,
        fn: (raw: FileOutputStream) -> Unit
    ): Boolean =
        assertValidName(name) {
            // A bad name still throws IllegalArgumentException from assertValidName, because that
            // check runs outside this try; write failures return false.
            try { file(name).safeWrite(fn) }
            catch (failure: Exception) { false }
        }

    /** Shortcut to a [FileOutputStream] of the provided name and serializer */
    fun <T> write(
        serde: SerDe,
        serializer: KSerializer<T>,
        name: String,
        data: T
    ) : Boolean =
        assertValidName(name) {
            try {
                file(name).safeWrite {
                    serde.write(serializer, it, data)
                }
            }
            catch (failure: Exception) { false }
        }

    /** Deletes the file of the provided name */
    fun delete(name: String) = assertValidName(name) { file(name).delete() }

    /** Watches this entire directory */
    fun watcher(onChange: (fileName: String) -> Unit) =
        FileWatcher.create(
            directory,
            onChange = onChange
        )

    /** Watches the file of the provided name */
    fun watcher(name: String, onChange: (fileName: String) -> Unit) =
        FileWatcher.create(
            file(name),
            onChange = onChange
        )

    /** Watches this entire directory */
    fun <T> watcher(
        serde: SerDe,
        serializer: KSerializer<T>,
        onChange: (fileName: String, data: T?) -> Unit
    ) =
        FileWatcher.create(
            serde,
            serializer,
            this,
            directory,
            onChange = onChange
        )

    /** Watches the file of the provided name */
    fun <T> watcher(
        serde: SerDe,
        serializer: KSerializer<T>,
        name: String,
        onChange: (fileName: String, data: T?) -> Unit
    ) =
        FileWatcher.create(
            serde,
            serializer,
            this,
            file(name),
            onChange = onChange
        )

    private var isClosed = false

    // -----------------------------------------------------------------------------
    // Prune from last run, if any existed

    init {
        // ensure directory exists & delete temp files from last run, if necessary
        directory.mkdirs()
        // dirCounter lives in the companion, so the count is shared by every instance in the
        // process that uses the same directory.
        dirCounter.incrementDirRef(
            directory = directory,
            zeroFn = ::pruneAll
        )
    }

    /**
     * Deletes every ".tmp" file in the directory, whichever instance created it.
     */
    private fun pruneAll() {
        directory.listFiles { _, name ->
            name.endsWith(".tmp")
        }?.forEach { it.delete() }
    }

    /**
     * Synchronized together with isClosed, so a repeated close, or close from finalize, decrements
     * the count only once.
     */
    @Synchronized
    override fun close() {
        if (!isClosed) {
            dirCounter.decrementDirRef(
                directory = directory,
                zeroFn = ::pruneAll
            )
            isClosed = true
        }
    }

    /**
     * Still releases the directory reference when close() was never called, logging a warning
     * first.
     */
    fun finalize() {
        if (!isClosed) {
            log.warn(TAG) {
                "${SimpleFileStorage::class.simpleName} " +
                "for ${directory.canonicalFile} not closed properly"
            }
        }
        close()
    }
}
