/*
 * Wraps the Android Context to give the library its package name, storage directories and the
 * configuration JSON bundled in assets.
 */
package io.branch.engage.conduit

import android.content.Context
import io.branch.engage.conduit.internal.RawRemoteConfiguration
import java.io.File
import kotlinx.serialization.json.decodeFromStream

internal class ContextDelegate(private val context: Context) {

    private companion object {
        private const val TAG = "CND_-ContextDelegate"
    }

    /**
     * The file is read and parsed on every access. Any failure to open or decode it is logged and
     * yields null.
     */
    val remoteConfigAtTimeOfLibraryCreation: RawRemoteConfiguration?
        get() = try { context.assets.open("conduit-remote-config.json").use {
           json.decodeFromStream(RawRemoteConfiguration.serializer(), it)
        }
        } catch(e: Exception) {
            log.error(TAG, e) { "Failed to read config file in assets." }
            null
        }

    val appPackage: String
        get() = context.packageName
    val filesDir: File
        get() = context.filesDir

    fun createTempFile(name: String) = File(context.cacheDir, name).also { it.deleteOnExit() }
}
