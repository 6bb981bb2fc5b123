package io.branch.engage.conduit

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import io.branch.engage.conduit.internal.ConduitConsts
import io.branch.engage.conduit.internal.Metadata
import io.branch.engage.conduit.internal.PackageSignatures
import io.branch.engage.conduit.internal.PeriodicExecutionInfo
import io.branch.engage.conduit.internal.RawRemoteConfiguration
import io.branch.engage.conduit.internal.RemoteConfigurationManager
import io.branch.engage.conduit.internal.SourceConfig
import io.branch.engage.conduit.internal.Strs
import io.branch.engage.conduit.internal.toPackageHash
import io.branch.engage.conduit.stubs.ConfigServerStandIn
import io.branch.engage.conduit.stubs.SinkAppProvider
import java.io.Closeable
import java.security.MessageDigest
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part in the tests: other installed apps, the sink app's provider, the config server
 * (its URL handed to the library through conduit.config.url). A test rule: closed after each test.
 */
class Peers : ExternalResource(), Closeable {
    val context: Context = RuntimeEnvironment.getApplication()
    val server = ConfigServerStandIn(config())

    init {
        System.setProperty("conduit.config.url", server.url)
        // A download is on record as just done, so the periodic one waits its interval.
        RemoteConfigurationManager.executionRemoteConfig(context).apply {
            write(PeriodicExecutionInfo(System.currentTimeMillis(), true))
            close()
        }
    }

    /**
     * Registers a package whose only signature is cert. A configuration lists it by
     * certHash(cert), so the bytes given here decide whether the two match.
     */
    fun install(pkg: String, uid: Int, cert: ByteArray): ApplicationInfo {
        val app = ApplicationInfo().also { it.packageName = pkg; it.uid = uid }
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
        shadowOf(context.packageManager).installPackage(PackageInfo().also {
            it.packageName = pkg
            it.applicationInfo = app
            it.signingInfo = signing
        })
        // Returned so that installSink can attach it to the provider it registers.
        return app
    }

    /** Installs [pkg] as a sink app whose provider is the sink stand-in. */
    fun installSink(pkg: String = SINK, uid: Int = 10_100, cert: ByteArray = SINK_CERT) {
        val provider = ProviderInfo().also {
            // The authority comes from the same URI the library builds for sink calls, so calls
            // aimed at pkg resolve to this provider.
            it.authority = ConduitConsts.createSinkCallUri(pkg).authority
            it.packageName = pkg
            it.name = SinkAppProvider::class.java.name
            it.applicationInfo = install(pkg, uid, cert)
            it.exported = true
        }
        val pm = shadowOf(context.packageManager)
        pm.addOrUpdateProvider(provider)
        // The filter on the beacon action lets a query for providers that answer that action find
        // this package.
        pm.addIntentFilterForProvider(ComponentName(pkg, provider.name), IntentFilter(ConduitConsts.SINK_BEACON_ACTION))
    }

    /**
     * Undoes init: it clears the URL property and shuts the server, so no later test inherits this
     * configuration source.
     */
    override fun close() {
        System.clearProperty("conduit.config.url")
        server.close()
    }

    /**
     * Runs after each test when Peers is used as a JUnit rule.
     */
    override fun after() = close()

    companion object {
        const val SINK = "com.example.launcher"
        // Any bytes will do, because configurations carry only their SHA-256 hash.
        val SINK_CERT = byteArrayOf(1, 2, 3)
        // A fixed server timestamp that tests compare with the stored lastServerUpdateOn.
        const val LAST_UPDATED = 1_700_000_000_000L

        // Hex-encoded SHA-256 of the raw certificate bytes, the form that packageSignatures
        // entries take in a configuration.
        fun certHash(cert: ByteArray): String =
            Strs.encodeToHex(MessageDigest.getInstance("SHA-256").digest(cert))

        /** A configuration listing each package with its certificate, and the sinks in priority. */
        fun config(
            certs: Map<String, ByteArray> = mapOf(SINK to SINK_CERT),
            sinks: List<String> = listOf(SINK),
            interval: Long? = null
        ): String = json.encodeToString(
            RawRemoteConfiguration.serializer(),
            RawRemoteConfiguration(
                metadata = Metadata(LAST_UPDATED),
                packageSignatures = certs.entries.associate { (pkg, cert) ->
                    pkg.toPackageHash() to PackageSignatures(setOf(certHash(cert)))
                },
                configDownloadInterval = interval,
                sourceConfig = SourceConfig(sinkPackagePriority = sinks.map { it.toPackageHash() })
            )
        )

        /** Polls [block] until it answers non-null, as the library's watchers and close handlers run on threads of their own. */
        fun <T : Any> eventually(timeoutMs: Long = 5_000, block: () -> T?): T {
            // The deadline uses wall-clock time. With a timeoutMs of zero or less the loop never
            // runs block and throws at once.
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                // Any non-null answer ends the wait. Callers therefore use takeIf to turn false
                // into null and wait for true.
                block()?.let { return it }
                // A 20 ms pause between tries, so the 5000 ms default allows about 250 polls.
                Thread.sleep(20)
            }
            // Thrown as AssertionError so that JUnit reports the timeout as a test failure.
            throw AssertionError("Timed out after $timeoutMs ms")
        }
    }
}
