/*
 * Tests remote configuration from the source's side. A forced download is stored with its
 * timestamps and makes a running PackageVerifier accept the sink. Overrides decide ahead of the
 * stored configuration, and failed or malformed downloads leave the stored copy unchanged. A
 * downloaded interval reschedules the periodic requests. Each test gets a fresh Peers rule, whose
 * init records a recent download so that no periodic request fires early.
 */
package io.branch.engage.conduit.source

import io.branch.engage.conduit.PackageVerifier
import io.branch.engage.conduit.PackageVerifier.Companion.initPackageVerifier
import io.branch.engage.conduit.Peers
import io.branch.engage.conduit.Peers.Companion.LAST_UPDATED
import io.branch.engage.conduit.Peers.Companion.SINK
import io.branch.engage.conduit.Peers.Companion.SINK_CERT
import io.branch.engage.conduit.Peers.Companion.config
import io.branch.engage.conduit.Peers.Companion.eventually
import io.branch.engage.conduit.internal.ConduitConsts
import io.branch.engage.conduit.internal.RawConfigStorage
import io.branch.engage.conduit.internal.RawRemoteConfiguration
import io.branch.engage.conduit.internal.RemoteConfigurationManager
import io.branch.engage.conduit.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    @get:Rule
    val peers = Peers()

    /**
     * Opens the stored package-signature file, reads it and closes the handle before returning the
     * content, or null.
     */
    private fun stored(): RawConfigStorage? =
        RemoteConfigurationManager.packageSignaturesFile(peers.context).run { read().also { close() } }

    @Test
    fun downloadIsStoredAndReloadsTheVerifier() {
        val otherCert = "com.example.othercert"
        peers.installSink()
        // Installed with certificate bytes that differ from the ones the configuration will list
        // for it.
        peers.install(otherCert, 10_101, byteArrayOf(7))
        // Signed with the sink's certificate but missing from the configuration, so a matching
        // certificate alone is not enough.
        peers.install("com.example.unlisted", 10_102, SINK_CERT)
        // Lists both packages with SINK_CERT, which matches only the sink's installed certificate.
        peers.server.body = config(mapOf(SINK to SINK_CERT, otherCert to SINK_CERT))
        val verifier = runBlocking {
            CoroutineScope(Dispatchers.IO).initPackageVerifier(peers.context, ConduitConsts.WHAT_SOURCE_LOOKS_FOR).await()
        }
        // Nothing has been downloaded yet, so even the sink is refused.
        assertFalse(verifier.isPackageVerified(SINK))

        val before = System.currentTimeMillis()
        BranchDynamicDataInstance(peers.context, SubmitTest.KEY).use { it.forceConfigDownload_sync() }

        val stored = stored()!!
        // receivedOn is taken when the download is stored, so it is no earlier than before.
        assertTrue(stored.receivedOn >= before)
        assertEquals(LAST_UPDATED, stored.lastServerUpdateOn)
        // Re-encoding the stored content reproduces the served body exactly.
        assertEquals(peers.server.body, json.encodeToString(RawRemoteConfiguration.serializer(), stored.content))
        // The verifier created before the download picks up the new configuration on another
        // thread, so the test polls until it accepts the sink.
        eventually { verifier.isPackageVerified(SINK).takeIf { it } }
        assertFalse(verifier.isPackageVerified(otherCert))
        assertFalse(verifier.isPackageVerified("com.example.unlisted"))
        verifier.close()
    }

    @Test
    fun overridesWinOverTheCache() {
        peers.installSink()
        BranchDynamicDataInstance(peers.context, SubmitTest.KEY).use { it.forceConfigDownload_sync() }
        val overrides = object : io.branch.engage.conduit.PackageVerifierOverrides {
            // Returns true or false for the two listed packages and null for any other package.
            override fun checkPackage(packageName: String) = mapOf("com.example.allowed" to true, SINK to false)[packageName]
        }
        val verifier: PackageVerifier = runBlocking {
            CoroutineScope(Dispatchers.IO).initPackageVerifier(peers.context, ConduitConsts.WHAT_SOURCE_LOOKS_FOR, overrides).await()
        }
        // A true override accepts a package the configuration never lists. A false override
        // refuses the sink that the configuration accepts.
        assertTrue(verifier.isPackageVerified("com.example.allowed"))
        assertFalse(verifier.isPackageVerified(SINK))

        val fallsThrough = runBlocking {
            CoroutineScope(Dispatchers.IO).initPackageVerifier(peers.context, ConduitConsts.WHAT_SOURCE_LOOKS_FOR).await()
        }
        // Without overrides, the same stored configuration accepts the sink.
        assertTrue(fallsThrough.isPackageVerified(SINK))
        verifier.close()
        fallsThrough.close()
    }

    @Test
    fun failedDownloadKeepsTheStoredConfig() {
        BranchDynamicDataInstance(peers.context, SubmitTest.KEY).use { instance ->
            instance.forceConfigDownload_sync()
            val good = stored()
            // A server error must not overwrite the stored copy.
            peers.server.status = 500
            instance.forceConfigDownload_sync()
            assertEquals(good, stored())
            peers.server.status = 200
            // A 200 reply whose body does not decode as a configuration is discarded too.
            peers.server.body = "{\"packageSignatures\": 3}"
            instance.forceConfigDownload_sync()
            assertEquals(good, stored())
        }
    }

    @Test
    fun newIntervalReschedulesThePeriodicDownload() {
        BranchDynamicDataInstance(peers.context, SubmitTest.KEY).use { instance ->
            Thread.sleep(300)
            assertEquals(0, peers.server.requests.get())
            // Serves a configuration that carries an interval of 100 for the periodic download.
            peers.server.body = config(interval = 100)
            instance.forceConfigDownload_sync()
            // The forced download counts as one request, so a count of four shows that repeated
            // downloads follow the new interval.
            eventually { peers.server.requests.get().takeIf { it >= 4 } }
        }
    }
}
