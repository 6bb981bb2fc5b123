package io.branch.engage.conduit.internal.storage

import java.io.File
import java.io.IOException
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
        val versions = (1..3).map { n -> storage.write("a.catalogs") { it.write(n) } }

        assertTrue(storage.delete("a.catalogs", versions[1]))
        assertEquals(listOf(versions[2]), storage.versions("a.catalogs").toList())

        storage.write("a.catalogs") { it.write(4) }
        storage.close()
        VersionedFileStorage.storageFor(dir).use { reopened ->
            assertEquals(1, reopened.versions("a.catalogs").size)
            assertEquals(4, reopened.read("a.catalogs")!!.use { it.read() })
        }
    }

    @Test
    fun aFailedWriteKeepsTheOldFileAndLeavesNoTemporaryFile() {
        SimpleFileStorage.storageFor(dir).use { storage ->
            assertTrue(storage.write("config.json") { it.write(1) })
            assertFalse(storage.write("config.json") { it.write(2); throw IOException("disk full") })
            assertEquals(1, storage.read("config.json")!!.use { it.read() })
            assertEquals(listOf("config.json"), dir.list()!!.toList())
        }
    }
}
