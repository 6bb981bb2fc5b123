/*
 * Wraps an Android FileObserver on one directory and passes changed file names to a callback. When
 * it is given a single file, it filters the events down to that file and its numbered versions.
 * The callback runs on the observer's own thread and only between startWatching and stopWatching.
 * The second factory reads the changed file back through a storage before calling back.
 */
package io.branch.engage.conduit.internal.storage

import android.os.FileObserver
import java.io.File
import kotlinx.serialization.KSerializer

/**
 * Watches a directory, or one file of it, and reports the name of each file that changed. A file
 * stands for its versions too, stored by [VersionedFileStorage] as "<version>.<name>".
 *
 * [SimpleFileStorage] replaces a file by renaming a ".tmp" file over it: devices report that as
 * MOVED_TO (a direct write as CLOSE_WRITE), Robolectric's shadow as CREATE (a write as MODIFY), so
 * the mask holds all of them. The temporary files themselves are not reported.
 */
class FileWatcher private constructor(
    private val file: File,
    private val onChange: (String) -> Unit
) {
    /**
     * A path that is not an existing directory is watched through its parent. A file that does not
     * exist yet can therefore still be watched.
     */
    private val directory: File = if (file.isDirectory) file else file.absoluteFile.parentFile!!

    @Suppress("DEPRECATION") // FileObserver(File, Int) needs API 29
    private val observer = object : FileObserver(directory.path, MASK) {
        override fun onEvent(event: Int, path: String?) {
            if (path == null || path.endsWith(".tmp")) return
            // Watching a directory reports every name. Watching a file lets through only that file
            // itself or one of its "<version>.<name>" entries.
            if (directory == file || path == file.name || isVersionOf(path)) onChange(path)
        }
    }

    /**
     * Example: for file "count.json", the name "1700.count.json" matches because 1700 parses as a
     * Long. "a.count.json" and "count.json.bak" do not match.
     */
    private fun isVersionOf(path: String) =
        path.substringAfter(".") == file.name && path.substringBefore(".").toLongOrNull() != null

    fun startWatching() = observer.startWatching()

    fun stopWatching() = observer.stopWatching()

    companion object {
        private const val MASK = FileObserver.CREATE or FileObserver.MODIFY or FileObserver.DELETE or
            FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO

        fun create(file: File, onChange: (String) -> Unit) = FileWatcher(file, onChange)

        /**
         * Also hands on the file's data as read back from [storage], null once it is deleted.
         */
        fun <T> create(
            serde: SerDe,
            serializer: KSerializer<T>,
            storage: SimpleFileStorage,
            file: File,
            onChange: (String, T?) -> Unit
        ) = FileWatcher(file) { name -> onChange(name, storage.read(serde, serializer, name)) }
    }
}
