/*
 * Robolectric tests of catalog submission. A source instance writes catalogs to its per-type cache
 * files and notifies the sink app installed by the Peers rule, which copies the file and reports
 * its state back. Each test builds catalogs with the companion's helpers and submits them through
 * submit, submitCatalogs or submitCatalogsInternal. It then checks the submit status that
 * getEngageDataState or the internal call reports. When a sink must take part, instanceWithConfig
 * has to run after the sink is installed and the server body is set, because it fetches the config
 * and fixes the provider's caller before opening the instance under test.
 */
package io.branch.engage.conduit.source

import android.content.Intent
import android.net.Uri
import io.branch.engage.conduit.Peers
import io.branch.engage.conduit.Peers.Companion.SINK
import io.branch.engage.conduit.Peers.Companion.config
import io.branch.engage.conduit.Peers.Companion.eventually
import io.branch.engage.conduit.internal.ConduitConsts
import io.branch.engage.conduit.json
import io.branch.engage.conduit.schema.v2.CacheFileHelperV2
import io.branch.engage.conduit.schema.v2.CatalogSerialV2
import io.branch.engage.conduit.source.EngageDataState.SubmitStatus
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV2
import io.branch.engage.conduit.source.internal.convertToSerial
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class SubmitTest {
    @get:Rule
    val peers = Peers()

    /** Downloads the config, then opens the instance, so that its verifier starts from that config. */
    private fun instanceWithConfig(): BranchDynamicDataInstance {
        // The first instance is closed as soon as the download call returns, so the instance
        // returned below is created only after that download.
        BranchDynamicDataInstance(peers.context, KEY).use { it.forceConfigDownload_sync() }
        // The sink reads the source file through SourceProvider, which Android tells the caller.
        val source = ShadowContentResolver.getProvider(ConduitConsts.createSourceCallUri(peers.context.packageName))
        // Robolectric lets a test fix the package a provider sees as its caller, so the source's
        // provider treats every call as coming from the installed sink.
        shadowOf(source).setCallingPackage(SINK)
        return BranchDynamicDataInstance(peers.context, KEY)
    }

    @Test
    fun submitHandsEachCatalogTypeToTheSink() = runBlocking {
        peers.installSink()
        instanceWithConfig().use { instance ->
            val episodes = episodeCatalog("episodes", episode("e1"), episode("e2"))
            val series = PodcastSeriesCatalog("series").setLabel("Library").addItem(
                PodcastSeries("s1").setName("Series").setIcon(Image.WebUrl("https://img/s1", 1 to 1))
                    .setOpensDirectlyTo(Intent(Intent.ACTION_VIEW, Uri.parse("app://s1")))
            )
            // CONTINUE gets the episode catalog and USER_LIBRARY the series catalog, and the loop
            // below checks each type against the catalog it was given.
            val submission = CatalogSubmission().setContinue(listOf(episodes)).setUserLibrary(listOf(series))

            // isSuccess covers only the submit call, and the sink's copy may land later, which is
            // why each type's state is awaited below.
            assertTrue(instance.submit(submission).isSuccess)

            for ((type, catalog) in listOf(CatalogType.CONTINUE to episodes, CatalogType.USER_LIBRARY to series)) {
                // takeIf turns any status other than SUBMITTED into null, which is what eventually
                // is given to wait on.
                val state = eventually {
                    runBlocking { instance.getEngageDataState(type) }.takeIf { it.submitStatus == SubmitStatus.SUBMITTED }
                }
                val sourceFile = CacheFileHelperV2.ofSource(peers.context, type.toSerial(), Dispatchers.IO)
                // The size the state reports must equal the byte length of the source's own cache
                // file for the same type.
                assertEquals(sourceFile.cacheFile.length(), state.fileSize)
                val sinkCopy = CacheFileHelperV2.ofSink(peers.context, peers.context.packageName, type.toSerial(), Dispatchers.IO)
                val catalogs = ListSerializer(CatalogSerialV2.serializer())
                // Both sides are encoded with one serializer and compared as JSON text. The
                // expected side is the submitted catalog in serial form (.first of
                // convertToSerial's result), and the actual side is the list held in second of
                // what the sink's file gives back from disk.
                assertEquals(
                    json.encodeToString(catalogs, listOf(catalog).convertToSerial(ContextNeededForCreateV2(type)).first),
                    json.encodeToString(catalogs, sinkCopy.deserializeFromDisk().second)
                )
            }
        }
    }

    @Test
    fun stateIsNoDataBeforeAWriteAndPendingBeforeTheSinkReadsIt() = runBlocking {
        BranchDynamicDataInstance(peers.context, KEY).use { instance ->
            assertEquals(SubmitStatus.NO_DATA, instance.getEngageDataState(CatalogType.CONTINUE).submitStatus)
            val catalogs = listOf(episodeCatalog("episodes", episode("e1")))
                .convertToSerial(ContextNeededForCreateV2(CatalogType.CONTINUE)).first
            // With performSend = false the file is written but no sink is called, so no sink needs
            // to be installed and the status stays PENDING.
            instance.submitCatalogsInternal(CatalogType.CONTINUE.toSerial(), catalogs, performSend = false)
            assertEquals(SubmitStatus.PENDING, instance.getEngageDataState(CatalogType.CONTINUE).submitStatus)
        }
    }

    @Test
    fun submitFailsWithoutATrustedSinkThatAccepts() = runBlocking {
        val catalogs = listOf<Catalog>(episodeCatalog("episodes", episode("e1")))
        // No sink in the config.
        peers.installSink()
        // The sink app is still installed, so this failure comes from the empty sink list in the
        // config, not from a missing app.
        peers.server.body = config(sinks = emptyList())
        instanceWithConfig().use { instance ->
            assertFalse(instance.submitCatalogs(CatalogType.CONTINUE, catalogs).isSuccess)
            // With no configured sink, even an empty list ends in ERROR, and
            // submitCatalogsInternal returns that state directly.
            val state = instance.submitCatalogsInternal(CatalogType.CONTINUE.toSerial(), emptyList())
            assertEquals(SubmitStatus.ERROR, state.submitStatus)
        }
        // A sink whose certificate is not the configured one.
        peers.installSink(cert = byteArrayOf(9, 9, 9))
        peers.server.body = config()
        instanceWithConfig().use { instance ->
            assertFalse(instance.submitCatalogs(CatalogType.CONTINUE, catalogs).isSuccess)
        }
        // A trusted sink that answers success=false: the source refuses it the file.
        peers.installSink()
        // The helper set SINK as the caller, and this overrides it with a package outside the
        // config, so the source's provider refuses the read. SinkAppProvider turns the resulting
        // SecurityException into success=false.
        instanceWithConfig().use { instance ->
            shadowOf(ShadowContentResolver.getProvider(ConduitConsts.createSourceCallUri(peers.context.packageName)))
                .setCallingPackage("com.example.unlisted")
            assertFalse(instance.submitCatalogs(CatalogType.CONTINUE, catalogs).isSuccess)
        }
    }

    companion object {
        /**
         * The same key is shared with ValidateTest, which opens its instance with it.
         */
        const val KEY = "key_test"

        /**
         * Sets name, icon and intent, which ValidateTest treats as a complete item that draws no
         * message.
         */
        fun episode(id: String) = PodcastEpisode(id).setName("Episode $id")
            .setIcon(Image.WebUrl("https://img/$id", 1 to 1))
            .setOpensDirectlyTo(Intent(Intent.ACTION_VIEW, Uri.parse("app://$id")))

        /**
         * The label is set so these catalogs pass the setLabel check that ValidateTest exercises.
         */
        fun episodeCatalog(id: String, vararg items: PodcastEpisode) =
            PodcastEpisodeCatalog(id).setLabel("Label $id").addAllItems(items.toList())
    }
}
