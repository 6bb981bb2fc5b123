/*
 * Exercises the file storages against a real directory under the app cache. It covers versioned
 * writes, deletion and pruning, replacement in SimpleFileStorage, per-name version tracking,
 * watchers, and the cache helpers reading catalogs by version. Every storage is closed through use
 * or close, so the last release can prune the directory.
 */
package io.branch.engage.conduit.internal.storage

import io.branch.engage.conduit.Peers.Companion.eventually
import io.branch.engage.conduit.internal.CacheFileHelper
import io.branch.engage.conduit.schema.v1.CacheFileHelperV1
import io.branch.engage.conduit.schema.v1.EngageDataModel.USAGE_HISTORY
import io.branch.engage.conduit.v1.EngageDataModel.USER_DATA
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val dir = File(RuntimeEnvironment.getApplication().cacheDir, "storage")

    @Test
    fun versionsAreDeletedUpToTheGivenOneAndPrunedWhenTheLastStorageCloses() {
        val storage = VersionedFileStorage.storageFor(dir)
        // Each write returns the version it created, so three writes give three versions of one
        // name.
        val versions = (1..3).map { n -> storage.write("a.catalogs") { it.write(n) } }

        // Deleting up to versions[1] removes the first two versions and keeps only versions[2].
        assertTrue(storage.delete("a.catalogs", versions[1]))
        assertEquals(listOf(versions[2]), storage.versions("a.catalogs").toList())

        storage.write("a.catalogs") { it.write(4) }
        // Closing the only storage on dir releases the last reference. Reopening then finds only
        // the newest version of the name.
        storage.close()
        VersionedFileStorage.storageFor(dir).use { reopened ->
            assertEquals(1, reopened.versions("a.catalogs").size)
            // The single remaining version holds the byte written last, 4.
            assertEquals(4, reopened.read("a.catalogs")!!.use { it.read() })
        }
    }

    @Test
    fun aFailedWriteKeepsTheOldFileAndLeavesNoTemporaryFile() {
        SimpleFileStorage.storageFor(dir).use { storage ->
            assertTrue(storage.write("config.json") { it.write(1) })
            // When the block throws, write returns false instead of passing the IOException on.
            assertFalse(storage.write("config.json") { it.write(2); throw IOException("disk full") })
            assertEquals(1, storage.read("config.json")!!.use { it.read() })
            // Only the final file remains; the failed write leaves no ".tmp" file behind.
            assertEquals(listOf("config.json"), dir.list()!!.toList())
        }
    }

    @Test
    fun eachNameKeepsItsOwnVersionsAndTheirSizes() {
        VersionedFileStorage.storageFor(dir).use { storage ->
            val first = storage.write("user_data.catalogs") { it.write(ByteArray(3)) }
            // A name with the __CND_TEMP- prefix keeps versions separate from the plain name.
            storage.write("__CND_TEMP-user_data.catalogs") { it.write(ByteArray(5)) }
            storage.write("user_data.catalogs") { it.write(ByteArray(7)) }
            // There are two versions of user_data.catalogs; the other name's write does not add to
            // them.
            assertEquals(2, storage.versions("user_data.catalogs").size)
            // size reads back the first version's 3 bytes, even though a 7-byte version was
            // written later.
            assertEquals(3L, VersionedFileStorage.RawSingleFile("user_data.catalogs", storage).size(first))

            // A typed handle on count.json; each write returns its own version.
            val count = storage.file(JsonSerDe, Long.serializer(), "count.json")
            val one = count.write(1L)
            count.write(22L)
            // 1L encodes as the one-byte JSON text 1, while 22 takes two bytes, so size shows
            // which version was read.
            assertEquals(1L, count.size(one))
            count.close()

            // Deleting a name with no version given removes all of its versions but leaves the
            // prefixed name's version in place.
            assertTrue(storage.delete("user_data.catalogs"))
            assertEquals(1, storage.versions("__CND_TEMP-user_data.catalogs").size)
        }
    }

    @Test
    fun aWatcherOnOneNameReportsItsNewVersions() {
        VersionedFileStorage.storageFor(dir).use { storage ->
            val seen = CopyOnWriteArrayList<Pair<String, Long?>>()
            // The watcher reads each changed file back through JsonSerDe and passes on the name
            // together with the decoded value.
            val watcher = storage.watcher(JsonSerDe, Long.serializer(), "count.json") { name, data -> seen += name to data }
            watcher.startWatching()
            try {
                storage.write(JsonSerDe, Long.serializer(), "count.json", 5L)
                // The event arrives on the observer's thread, so the test polls until the first
                // report appears.
                assertEquals("count.json" to 5L, eventually { seen.firstOrNull() })
            } finally {
                // Stopped in finally, so a failed assertion does not leave the observer running.
                watcher.stopWatching()
            }
        }
    }

    @Test
    fun cachedCatalogsAreReadAtTheRequestedVersion() = runBlocking {
        VersionedFileStorage.storageFor(dir).use { storage ->
            val helper = CacheFileHelper.ofSource(storage, USER_DATA, Dispatchers.IO)
            val helperV1 = CacheFileHelperV1.ofSource(storage, USAGE_HISTORY, Dispatchers.IO)
            val versions = (1000L..1001L).map { time ->
                helper.serializeCatalogsToFile(emptyList(), USER_DATA, false, time)
                helperV1.serializeCatalogsToFile(emptyList(), USAGE_HISTORY, false, time)
                helper.latestVersion() to helperV1.latestVersion()
            }
            // Reading at the first recorded version returns the catalogs written at 1000, not the
            // ones written later at 1001.
            assertEquals(1000L, helper.getCachedCatalogs(versions[0].first)!!.first.sourceReceivedTime)
            assertEquals(1000L, helperV1.getCachedCatalogs(versions[0].second)!!.first.sourceReceivedTime)
        }
    }
}
