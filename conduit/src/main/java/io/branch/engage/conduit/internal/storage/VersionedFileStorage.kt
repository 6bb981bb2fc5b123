/*
 * Keeps several timestamped versions of each named file in one directory, on top of
 * SimpleFileStorage, storing every version as "<version>.<name>". Each write makes a new version
 * from the clock. Reads, exists, size and descriptors that are given no version resolve the newest
 * version by filename order. SingleFile and RawSingleFile bind one name to a storage instance. On
 * construction each instance registers its directory with a counter shared by the companion
 * object, and close unregisters it; both calls pass pruneAll, which deletes every version except
 * the newest of each name.
 */
package io.branch.engage.conduit.internal.storage

import android.content.Context
import android.os.Handler
import android.os.ParcelFileDescriptor
import androidx.annotation.VisibleForTesting
import io.branch.engage.conduit.debug
import io.branch.engage.conduit.log
import io.branch.engage.conduit.warn
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.serialization.KSerializer

internal class VersionedFileStorage @VisibleForTesting constructor(
    private val directory: File,
    private val storage: SimpleFileStorage
) : Closeable {
    /**
     * Stream-based view of one name; every call forwards to the wrapped storage with the bound
     * name.
     */
    class RawSingleFile(
        private val name: String,
        private val storage: VersionedFileStorage
    ) {
        fun versions() = storage.versions(name)
        fun latestVersion() = storage.latestVersion(name)
        fun write(name: String, fn: (FileOutputStream) -> Unit) = storage.write(name, fn)
        fun delete() = storage.delete(name)
        fun delete(olderThanOrEqualVersion: Long) = storage.delete(name, olderThanOrEqualVersion)
        fun read() = storage.read(name)
        fun read(version: Long) = storage.read(name, version)
        fun exists() = storage.exists(name)
        fun exists(version: Long) = storage.exists(name, version)
        fun size(): Long = storage.size(name)
        fun size(version: Long) = storage.size(name, version)
        fun watcher(onChange: (String) -> Unit) = storage.watcher(name, onChange)
    }

    /**
     * Typed view of one name that serializes through the given SerDe and KSerializer. When
     * obtained from file(), the wrapped storage is a separate copy, so close only closes that copy
     * and not the storage that created it.
     */
    class SingleFile<T>(
        private val serde: SerDe,
        private val serializer: KSerializer<T>,
        private val name: String,
        private val storage: VersionedFileStorage
    ) {
        fun versions() = storage.versions(name)
        fun latestVersion() = storage.latestVersion(name)
        fun write(data: T) = storage.write(serde, serializer, name, data)
        fun delete() = storage.delete(name)
        fun delete(olderThanOrEqualVersion: Long) = storage.delete(name, olderThanOrEqualVersion)
        fun read(): T? = storage.read(serde, serializer, name)
        fun read(version: Long): T? = storage.read(serde, serializer, name, version)
        fun exists() = storage.exists(name)
        fun exists(version: Long) = storage.exists(name, version)
        fun size(): Long = storage.size(name)
        fun size(version: Long) = storage.size(name, version)
        fun watcher(onChange: (String, T?) -> Unit) = storage.watcher(serde, serializer, name, onChange)
        fun close() = storage.close()
    }


    companion object {
        const val TAG = "CND_-VersionedFileStorage"

        /**
         * Lives in the companion object, so one instance is shared by every VersionedFileStorage
         * and counts references per directory.
         */
        private val dirCounter = Counter()

        /**
         * Creates a new versioned file storage instance for handling storage in the given [directory].
         *
         * @param directory The directory in which to store files.
         * @return File storage ready for reading/writing.
         */
        fun storageFor(directory: File) = VersionedFileStorage(
            directory = directory,
            storage = SimpleFileStorage.storageFor(directory)
        )

        /**
         * Gets the IPC-specific storage mechanism within the Conduit cache directory.
         *
         * @return The IPC storage mechanism.
         */
        fun storageForIPC(context: Context) = storageFor(File("${context.cacheDir}/branch/conduit/ipc"))

        /**
         * Matches the text after the first dot exactly, so "5.a" belongs to "a" but "5.a.b"
         * belongs to "a.b". Sorting is descending by filename string, so index 0 is the newest
         * version when versions have the same number of digits.
         */
        private fun allFileVersions(storage: SimpleFileStorage, name: String): Array<File> =
            storage.listFiles { _, filename -> filename.substringAfter(".") == name }
                .sortedByDescending {it.name}
                .toTypedArray()
                .also {
                    log.debug(TAG) { "found ${it.size} versions for $name" }
                }

        private fun allFilenameVersions(storage: SimpleFileStorage, name: String): Array<String> =
            storage.list { _, filename -> filename.substringAfter(".") == name }
                .sortedArrayDescending()

        /**
         * Returns null when the name has no versions.
         */
        private fun latestFile(storage: SimpleFileStorage, name: String): File? =
            allFileVersions(storage, name).maxByOrNull {it.name}

        private fun latestFilename(storage: SimpleFileStorage, name: String): String? =
            allFilenameVersions(storage, name).maxOrNull()

        /**
         * Drops the first entry so that the newest version survives pruning.
         */
        private fun oldFileVersions(storage: SimpleFileStorage, name: String): Array<File> =
            allFileVersions(storage, name).drop(1).toTypedArray()

        /**
         * The result is true only if allTrue accepts every individual delete result.
         */
        private fun deleteOldVersions(storage: SimpleFileStorage, name: String): Boolean {
            val deleted = oldFileVersions(storage, name).map {it.delete()}
            log.debug(TAG) { "deleted ${deleted.size} versions for $name" }
            return deleted.allTrue()
        }

        private fun filename(name: String, version: Long): String {
            return "$version.$name"
        }

        /**
         * Splits at the first dot: "1700.a.b" gives ("a.b", 1700). A filename without a dot makes
         * toLong throw.
         */
        internal fun nameAndVersion(filename: String): Pair<String, Long> =
            filename.substringAfter(".") to filename.substringBefore(".").toLong()
    }

    /**
     * Runs for every instance, including each copy made by file(), so each must later be closed to
     * balance the count.
     */
    init { dirCounter.incrementDirRef(directory) { pruneAll() } }

    /**
     * Stops a second close or finalize from decrementing the directory count again.
     */
    private var isClosed = false

    /**
     * A fresh instance over the same directory, with its own registration and its own close.
     */
    private fun copy() = storageFor(directory)

    /**
     * Distinct logical names: files "10.a", "12.a" and "11.b" give ["a", "b"].
     */
    fun list(): List<String> = storage.listFiles()
        .groupBy { it.name.substringAfter(".") }
        .keys.toList()

    /**
     * Version numbers in the same newest-first order as allFileVersions.
     */
    fun versions(name: String): Array<Long> = allFileVersions(storage, name)
        .map { it.name.substringBefore(".").toLong() }.toTypedArray()

    // Timestamp-based version; the short sleep keeps consecutive versions distinct.
    @Synchronized
    private fun nextVersion(name: String): Long = System.currentTimeMillis().also { Thread.sleep(1L) }

    /**
     * Returns -1 when no version exists.
     */
    fun latestVersion(name: String): Long = latestFile(storage, name)?.name?.substringBefore(".")?.toLong() ?: -1L

    private fun fileVersion(name: String, version: Long): File = File(directory, filename(name, version))

    /**
     * Returns null when the name has no versions. Otherwise it opens the newest file read-only,
     * and Android calls onCloseListener on the handler once the descriptor is closed.
     */
    fun readableParcelFileDescriptor(
        name: String,
        handler: Handler,
        onCloseListener: ParcelFileDescriptor.OnCloseListener
    ): ParcelFileDescriptor? =
        latestFile(storage, name)?.let {
            ParcelFileDescriptor.open(
                it,
                ParcelFileDescriptor.parseMode("r"),
                handler,
                onCloseListener
            )
        }

    /**
     * Opens exactly the requested version without looking it up first.
     */
    fun readableParcelFileDescriptor(
        name: String,
        version: Long,
        handler: Handler,
        onCloseListener: ParcelFileDescriptor.OnCloseListener
    ): ParcelFileDescriptor? =
        ParcelFileDescriptor.open(
            fileVersion(name, version),
            ParcelFileDescriptor.parseMode("r"),
            handler,
            onCloseListener
        )

    @VisibleForTesting
    fun readableParcelFileDescriptor(
        name: String,
        version: Long
    ): ParcelFileDescriptor? =
        ParcelFileDescriptor.open(
            fileVersion(name, version),
            ParcelFileDescriptor.parseMode("r")
        )

    /**
     * Gives the view its own copy, so its lifetime is independent of this instance.
     */
    fun <T> file(serde: SerDe, serializer: KSerializer<T>, name: String) = SingleFile(serde, serializer, name, copy())

    fun read(name: String): FileInputStream? = latestFile(storage, name)?.let { FileInputStream(it) }

    fun read(name: String, version: Long): FileInputStream? = storage.read(filename(name, version))

    /**
     * Resolves the newest filename first, then lets SimpleFileStorage read and deserialize it.
     */
    fun <T> read(serde: SerDe, serializer: KSerializer<T>, name: String): T? =
        latestFilename(storage, name)?.let { storage.read(serde, serializer, it) }

    fun <T> read(serde: SerDe, serializer: KSerializer<T>, name: String, version: Long): T? =
        storage.read(serde, serializer, filename(name, version))

    fun exists(name: String): Boolean = latestFile(storage, name)?.exists() ?: false

    fun exists(name: String, version: Long): Boolean = storage.exists(filename(name, version))

    /**
     * Returns -1 when no version exists.
     */
    fun size(name: String): Long = latestFile(storage, name)?.length() ?: -1L

    fun size(name: String, version: Long): Long = storage.size(filename(name, version))

    /**
     * The version is taken before writing and is returned on success. A failed write returns -1,
     * and the timestamp is not reused.
     */
    fun write(name: String, fn: (FileOutputStream) -> Unit): Long = nextVersion(name).let {
        if (storage.write(filename(name, it), fn)) it else -1L
    }


    private fun <T> write(serde: SerDe, serializer: KSerializer<T>, name: String, version: Long, data: T): Boolean =
        storage.write(serde, serializer, filename(name, version), data)

    fun <T> write(serde: SerDe, serializer: KSerializer<T>, name: String, data: T): Long =
        nextVersion(name).let {
            if (storage.write(serde, serializer, filename(name, it), data)) it else -1L
        }

    /**
     * Every version is at most the latest, so this removes all versions of the name.
     */
    fun delete(name: String): Boolean = delete(name, latestVersion(name))

    /**
     * Inclusive: with versions 10, 12 and 15, a call with 12 removes 10 and 12 and keeps 15.
     */
    fun delete(name: String, olderThanOrEqualVersion: Long): Boolean =
        allFileVersions(storage, name)
            .filter { olderThanOrEqualVersion >= it.name.substringBefore(".").toLong() }
            .map { it.delete() }.allTrue()

    private fun prune(name: String): Boolean = deleteOldVersions(storage, name)

    private fun pruneAll(): Boolean = list().map { prune(it) }.allTrue()

    /**
     * Strips the version, so callers see only the logical name of the changed file.
     */
    fun watcher(onChange: (String) -> Unit) = storage.watcher { onChange(nameAndVersion(it).first) }

    fun watcher(name: String, onChange: (String) -> Unit) = storage.watcher(name) { onChange(nameAndVersion(it).first) }

    fun <T> watcher(serde: SerDe, serializer: KSerializer<T>, onChange: (String, T?) -> Unit) =
        storage.watcher(serde, serializer) { filename, data ->
            onChange(nameAndVersion(filename).first, data)
        }

    fun <T> watcher(serde: SerDe, serializer: KSerializer<T>, name: String, onChange: (String, T?) -> Unit) =
        storage.watcher(serde, serializer, name) { filename, data ->
            onChange(nameAndVersion(filename).first, data)
        }

    @Synchronized
    override fun close() {
        // Both the guard and the @Synchronized annotation keep the decrement to one per instance.
        if(!isClosed) {
            // Passes pruneAll as the callback for the shared counter. The directory reference is
            // released before the underlying storage closes, so the callback still has a usable
            // storage.
            dirCounter.decrementDirRef(directory) { pruneAll() }
            isClosed = true
            storage.close()
        }
    }

    /**
     * Last resort for instances nobody closed. It logs a warning and then runs the normal close
     * path, which does nothing if the instance is already closed.
     */
    fun finalize() {
        if(!isClosed) {
            log.warn(TAG) {
                "${VersionedFileStorage::class.simpleName} for ${directory.canonicalFile} not closed properly"
            }
        }
        close()
    }
}
