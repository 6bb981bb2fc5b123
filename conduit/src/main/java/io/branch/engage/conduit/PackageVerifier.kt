/*
 * Decides whether an installed package is verified by consulting caller-supplied overrides first,
 * then a verification cache. That cache is built from the stored remote configuration and from the
 * packages whose content providers match a beacon intent. Construction goes through
 * initPackageVerifier off the main thread: it reads the signatures file with a fallback, builds
 * the cache, and starts a file watcher that rebuilds the cache whenever the file changes. close
 * stops that watcher and closes the file backing.
 */
package io.branch.engage.conduit

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo

import io.branch.engage.conduit.internal.RawConfigStorage
import io.branch.engage.conduit.internal.RawRemoteConfiguration
import io.branch.engage.conduit.internal.RemoteConfiguration
import io.branch.engage.conduit.internal.RemoteConfigurationManager
import io.branch.engage.conduit.internal.RemoteConfigurationManager.Companion.readWithFallback
import io.branch.engage.conduit.internal.Strs
import io.branch.engage.conduit.internal.storage.FileWatcher
import io.branch.engage.conduit.internal.storage.SimpleFileStorage

import java.io.Closeable

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class PackageVerifier private constructor(
    private val context: Context,
    private val beaconIntent: Intent,
    private val overrideCache: PackageVerifierOverrides,
) : Closeable {
    private val pm: PackageManager

    private val configBacking: SimpleFileStorage.SingleFile<RawConfigStorage>
    private val watcher: FileWatcher

    /**
     * The watcher callback replaces this instance wholesale, so it is volatile rather than locked,
     * and readers take whichever cache is current.
     */
    @Volatile private var cache: IVerificationCache

    init {
        this.pm = this.context.applicationContext.packageManager
        this.configBacking = RemoteConfigurationManager.packageSignaturesFile(context)
        this.cache = createCache(configBacking.readWithFallback(ContextDelegate(context)))
        // When the callback's data is null, the cache is rebuilt from a null raw configuration.
        this.watcher = this.configBacking.watcher { _, data ->
            this.cache = createCache(data?.content)
        }

        // Watching starts only after the initial cache is assigned, so a change notification
        // cannot be overwritten by the first read.
        watcher.startWatching()
    }

    fun isPackageVerified(pkgName: String): Boolean {
        val overridesResult = overrideCache.checkPackage(pkgName)
        // A non-null override, true or false, skips the cache entirely, and only null falls
        // through to it.
        return if (overridesResult != null) {
            log.debug(TAG) { "From overrides: $pkgName -> $overridesResult" }
            overridesResult
        } else {
            val cacheResult = cache.getOrUpdate(pkgName)
            log.debug(TAG) { "From cache: $pkgName -> $cacheResult" }
            cacheResult
        }
    }

    override fun close() {
        watcher.stopWatching()
        configBacking.close()
    }

    private fun createCache(rawConfig: RawRemoteConfiguration?): IVerificationCache {
        val config = RemoteConfiguration(this.context, rawConfig)
        // Without signatures, every lookup goes to DisabledVerificationCache and the beacon
        // package query is skipped.
        return if (config.hasSignatures) {
            VerificationCache(this.pm, config, beaconPackages())
        } else {
            log.debug(TAG) { "Remote configuration has no signatures so we won't be able to connect to anything." }
            DisabledVerificationCache
        }
    }

    private fun beaconPackages(): List<ResolveInfo> {
        val startNanos = System.nanoTime()
        // Packages exposing a content provider that matches the beacon intent
        val packages = pm.queryIntentContentProviders(beaconIntent, 0)
        val elapsed = System.nanoTime() - startNanos
        log.debug(TAG) {
            "Collect packages: Found ${packages.size} packages matching ${beaconIntent.toUri(Intent.URI_INTENT_SCHEME)} in ${Strs.formatDuration(elapsed)}"
        }
        return packages
    }

    companion object {
        const val TAG = "CND_-PackageVerifier"

        fun CoroutineScope.initPackageVerifier(
            context: Context,
            intent: Intent,
            overrideCache: PackageVerifierOverrides = EmptyPackageVerifierOverrides,
            dispatcher: CoroutineDispatcher = Dispatchers.IO,
        ): Deferred<PackageVerifier> {
            // The constructor reads a file and queries PackageManager, so it runs on the given
            // dispatcher, which is IO by default.
            return async (dispatcher) {
                PackageVerifier(context, intent, overrideCache)
            }
        }
    }
}
