/*
 * Drives SourceProvider through the content resolver the way a sink would. It covers a v2 state
 * query with a catalog file read, refusal of an unverified caller, a v1 state with one combined
 * file, and the version handshake. setUp installs the sink, downloads the configuration and writes
 * library and history catalogs without sending them. It then takes the provider instance
 * Robolectric created and makes the sink its caller. Each test therefore starts with two catalog
 * types filled and every other type empty.
 */
package io.branch.engage.conduit.source

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import io.branch.engage.conduit.Peers
import io.branch.engage.conduit.Peers.Companion.SINK
import io.branch.engage.conduit.Peers.Companion.eventually
import io.branch.engage.conduit.internal.ConduitConsts
import io.branch.engage.conduit.json
import io.branch.engage.conduit.schema.CatalogTypeSerial
import io.branch.engage.conduit.schema.ModelVersionUtils.appendVersionParameters
import io.branch.engage.conduit.schema.ModelVersionUtils.getModelVersion
import io.branch.engage.conduit.schema.ModelVersionUtils.withModelVersion
import io.branch.engage.conduit.schema.v1.CacheFileHelperV1
import io.branch.engage.conduit.schema.v1.CatalogSerialV1
import io.branch.engage.conduit.schema.v1.EngageDataModel
import io.branch.engage.conduit.schema.v1.EngageSourceStateV1
import io.branch.engage.conduit.schema.v2.CacheFileHelperV2
import io.branch.engage.conduit.schema.v2.EngageSourceStateV2
import io.branch.engage.conduit.schema.v2.MODEL_VERSION_2
import io.branch.engage.conduit.source.SubmitTest.Companion.episode
import io.branch.engage.conduit.source.SubmitTest.Companion.episodeCatalog
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV2
import io.branch.engage.conduit.source.internal.SourceProvider
import io.branch.engage.conduit.source.internal.convertToSerial
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class SourceProviderTest {
    @get:Rule
    val peers = Peers()
    private lateinit var provider: SourceProvider
    /**
     * Getters, so that each access uses the context of the current Peers.
     */
    private val resolver get() = peers.context.contentResolver
    private val callUri get() = ConduitConsts.createSourceCallUri(peers.context.packageName)

    /** Writes the catalog files, downloads the config, then lets the sink call the provider Android creates. */
    @Before
    fun setUp() {
        peers.installSink()
        BranchDynamicDataInstance(peers.context, SubmitTest.KEY).use { instance ->
            instance.forceConfigDownload_sync()
            // One catalog each for USER_LIBRARY and USAGE_HISTORY, each holding one episode named
            // after its id.
            for ((type, id) in listOf(CatalogType.USER_LIBRARY to "library", CatalogType.USAGE_HISTORY to "history")) {
                val catalogs = listOf(episodeCatalog(id, episode("$id-1"))).convertToSerial(ContextNeededForCreateV2(type)).first
                // With performSend false, the cache files are written and nothing is sent to the
                // sink.
                runBlocking { instance.submitCatalogsInternal(type.toSerial(), catalogs, performSend = false) }
            }
        }
        // The instance registered for the call authority, needed to set its caller and to reach
        // its storage.
        provider = ShadowContentResolver.getProvider(callUri) as SourceProvider
        shadowOf(provider).setCallingPackage(SINK)
    }

    @Test
    fun v2SinkGetsTheStateAndReadsEachCatalogFile() {
        // A Bundle that carries MODEL_VERSION_2 asks for the state in the v2 format.
        val reply = resolver.call(callUri, "getSourceState", null, Bundle().withModelVersion(MODEL_VERSION_2))!!
        assertTrue(reply.getBoolean("success"))
        assertEquals(MODEL_VERSION_2, reply.getModelVersion())
        val state = json.decodeFromString(EngageSourceStateV2.serializer(), reply.getString("source_state")!!)
        // The state lists every catalog type in declaration order, whether its file exists or not.
        assertEquals(CatalogTypeSerial.values().toList(), state.fileStates.map { it.catalogType })
        // Only the two types written in setUp report an existing file.
        assertEquals(
            listOf(CatalogTypeSerial.USER_LIBRARY, CatalogTypeSerial.USAGE_HISTORY),
            state.fileStates.filter { it.fileExists }.map { it.catalogType }
        )

        val library = state.fileStates.first { it.catalogType == CatalogTypeSerial.USER_LIBRARY }
        // The provider serves the file only with the version parameters appended.
        val fileUri = Uri.parse(library.fileUri).buildUpon().appendVersionParameters(MODEL_VERSION_2).build()
        // Read before the sink closes its descriptor, which stamps the header.
        val expected = CacheFileHelperV2.ofSource(peers.context, CatalogTypeSerial.USER_LIBRARY, Dispatchers.IO).cacheFile.readBytes()
        // AutoCloseInputStream closes the descriptor together with the stream.
        val bytes = ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(fileUri, "r")).use { it.readBytes() }
        assertArrayEquals(expected, bytes)

        // Write mode is refused with a SecurityException, even for the verified sink.
        assertThrows(SecurityException::class.java) { provider.openFile(fileUri, "w") }
        // An unknown catalog type in the path gives null, not an exception.
        assertNull(provider.openFile(Uri.withAppendedPath(callUri, "NOT_A_TYPE").buildUpon().appendVersionParameters(MODEL_VERSION_2).build(), "r"))
    }

    @Test
    fun anUnverifiedCallerIsRefused() {
        // A package the configuration does not list; both call and openFile refuse it.
        shadowOf(provider).setCallingPackage("com.example.unlisted")
        assertThrows(SecurityException::class.java) { resolver.call(callUri, "getSourceVersion", null, null) }
        assertThrows(SecurityException::class.java) { provider.openFile(Uri.withAppendedPath(callUri, "USER_DATA"), "r") }
    }

    @Test
    fun v1SinkGetsModelsWithUserDataAndHistoryInOneFile() {
        // With no version Bundle, the provider answers in the v1 format, schema 1.
        val reply = resolver.call(callUri, "getSourceState", null, null)!!
        val state = json.decodeFromString(EngageSourceStateV1.serializer(), reply.getString("source_state")!!)
        assertEquals(1, state.schemaVersion)
        val userData = checkNotNull(state.userData)
        assertEquals(ConduitConsts.createSourceFileUri(peers.context.packageName, EngageDataModel.USER_DATA).toString(), userData.fileUri)
        // No recommendations were written in setUp, so that model is null.
        assertNull(state.recommendations)

        val pfd = resolver.openFileDescriptor(Uri.parse(userData.fileUri), "r")!!
        val (header, catalogs) = CacheFileHelperV1.deserializeToJson_sync(FileInputStream(pfd.fileDescriptor))
        assertEquals(EngageDataModel.USER_DATA, header.dataModel)
        val v1 = json.decodeFromJsonElement(ListSerializer(CatalogSerialV1.serializer()), catalogs)
        // Both catalog types come back in one USER_DATA file, library first and history second.
        assertEquals(listOf("library" to "library-1", "history" to "history-1"), v1.map { it.id to it.items.single().id })
        // In the v1 form, library items are marked as saved by the user.
        assertTrue(v1.first().items.single().isSavedByUser)

        // While its descriptor is open, the combined file exists as a versioned temporary name in
        // the provider's storage.
        val combo = "__CND_TEMP-v1_combo.catalogs"
        assertFalse(provider.storage.latestVersion(combo) == -1L)
        pfd.close()
        // Closing the descriptor removes the combined version on another thread, and latestVersion
        // answers -1 once no version is left.
        eventually { (provider.storage.latestVersion(combo) == -1L).takeIf { it } }
    }

    @Test
    fun versionHandshakeAndUnknownMethods() {
        val version = resolver.call(callUri, "getSourceVersion", null, null)!!
        assertTrue(version.getBoolean("success"))
        // The handshake reports the library's current model version.
        assertEquals(ConduitConsts.CURRENT_VERSION, version.getModelVersion())

        val unknown = resolver.call(callUri, "dance", null, null)!!
        assertFalse(unknown.getBoolean("success"))
        // Unknown methods answer with success false and an error message rather than throwing.
        assertEquals("Unknown method dance", unknown.getString("error_message"))
    }
}
