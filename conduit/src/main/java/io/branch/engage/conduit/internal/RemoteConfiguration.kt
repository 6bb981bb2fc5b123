/*
 * Wraps an optional raw remote configuration and answers questions against it, hashing plain
 * package names with toPackageHash before looking up the per-package entries. For this app's own
 * settings, the entry under its package hash takes precedence over the global sink or source
 * config. Hard-coded defaults apply when both are absent or raw is null. determineTargetSink
 * combines a package manager query for content providers, the default launcher and the configured
 * priority list to choose a sink package. Each decision is logged through doLog.
 */
package io.branch.engage.conduit.internal

import android.content.Context
import android.content.pm.PackageManager
import io.branch.engage.conduit.debug
import io.branch.engage.conduit.log
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A wrapper around [RawRemoteConfiguration].
 * Performs all package name hashing nuances behind the scenes.
 */
internal class RemoteConfiguration(context: Context, private val raw: RawRemoteConfiguration?) {

    private val context: Context = context.applicationContext

    private val pm: PackageManager = context.packageManager
    /**
     * This is computed once at construction and serves as the key for this app's own entry in
     * packageSignatures.
     */
    private val currentPackageHash = context.packageName.toPackageHash()

    override fun toString(): String = "RemoteConfiguration(raw=$raw)"

    val hasSignatures: Boolean
        get() {

            val packageSignatures = raw?.packageSignatures

            // A null raw config and an empty map both give false.
            if (packageSignatures.isNullOrEmpty()) {
                return false
            }

            // Returns true at the first package entry that lists at least one signature hash;
            // entries with empty lists are skipped.
            packageSignatures.forEach { (_, v) ->
                if (v.signatureHashes.isNotEmpty()) {
                    return true
                }
            }

            return false
        }

    private fun certsForPackages(vararg names: String): Set<String> {

        // With no raw config there is nothing to compare against, so hasSignatureMatch then always
        // returns false.
        if (raw == null) return emptySet()

        return buildSet {

            for (name in names) {

                // Map keys are salted hashes, so each plain name is hashed before lookup; names
                // with no entry add nothing.
                val packageSignatures = raw.packageSignatures[name.toPackageHash()]

                packageSignatures?.signatureHashes?.let {
                    addAll(it)
                }
            }
        }
    }

    /***
     * Returns true on signature match
     */
    fun hasSignatureMatch(signatures: Set<String>, name: String): Boolean {

        val configCerts = certsForPackages(name)
        // One shared hash is enough to verify; an empty set on either side gives false.
        val verified = configCerts.intersect(signatures).isNotEmpty()

        log.debug("CND_-PackageVerifier") {
            "Config(${raw?.metadata?.lastUpdatedOn}) verification for " +
                    "$name/${name.toPackageHash()} -> '$verified'. " +
                    "Its signatures $signatures VS config signatures $configCerts"
        }

        return verified
    }

    val configDownloadInterval: Long get() {

        raw?.configDownloadInterval?.let {
            return it
        }

        // The fallback is one day, which is 86,400,000 ms.
        return 1.toDuration(DurationUnit.DAYS).inWholeMilliseconds
    }


    fun getConfigDownloadOnStart(): Boolean {

        raw?.configDownloadOnStart?.let {
            return it
        }

        return false
    }

    fun getEnablePingService(): Boolean {

        // The package-specific value wins even when it is false; only a missing value falls
        // through to the global one, and then to true.
        raw?.packageSignatures?.get(currentPackageHash)
            ?.sinkConfig?.enablePingService?.let {
                return it
            }

        raw?.sinkConfig?.enablePingService?.let {
            return it
        }

        return true
    }

    // Helper to get SinkConfig with fallback
    private inline fun <T> sinkConfig(block: SinkConfig.() -> T?): T? {
        // If block yields null for the package entry, the global config is tried, so a package
        // entry may override only some fields.
        raw?.packageSignatures?.get(currentPackageHash)?.sinkConfig?.let {
            val result = it.block()
            if (result != null) return result
        }
        raw?.sinkConfig?.let {
            val result = it.block()
            if (result != null) return result
        }

        return null
    }

    // Helper to get SourceConfig with fallback
    private inline fun <T> sourceConfig(block: SourceConfig.() -> T?): T? {
        raw?.packageSignatures?.get(currentPackageHash)?.sourceConfig?.let {
            val result = it.block()
            if (result != null) return result
        }
        raw?.sourceConfig?.let {
            val result = it.block()
            if (result != null) return result
        }
        return null
    }

    fun determineTargetSink(): String? {

        val possibleProviders =
            pm.queryIntentContentProviders(ConduitConsts.WHAT_SOURCE_LOOKS_FOR, 0)

        // Providers without providerInfo are dropped, and for duplicate hashes associateBy keeps
        // the last package.
        val providersByHash = possibleProviders
            .mapNotNull {
                it.providerInfo?.packageName
            }
            .associateBy { it.toPackageHash() }

        val prioritizeDefaultLauncher = sourceConfig {
            prioritizeDefaultLauncher
        } ?: true

        val knownSinks = sourceConfig {
            sinkPackagePriority
        }

        if (prioritizeDefaultLauncher) {

            val defaultLauncher = Utils.getLauncherPackage(context)
            val defaultLauncherHash = defaultLauncher?.toPackageHash()

            // A null knownSinks lets any launcher through, while a present list must contain it.
            // Example: knownSinks = [h1, h2] and the launcher hashes to h2 with a provider, so the
            // launcher is returned even though h1 is listed first.
            if (knownSinks?.contains(defaultLauncherHash) != false) {
                providersByHash[defaultLauncherHash]?.let {
                    return doLog(prioritizeDefaultLauncher, knownSinks, it)
                }
            }
        }

        // Otherwise the first hash in priority order that has a matching provider wins.
        knownSinks?.forEach {
            providersByHash[it]?.let {
                return doLog(prioritizeDefaultLauncher, knownSinks, it)
            }
        }

        // The result is null when no provider matched.
        return doLog(prioritizeDefaultLauncher, knownSinks, null)
    }

    private fun doLog(
        prioritizeDefaultLauncher: Boolean,
        knownSinks: List<String>?,
        result: String?
    ): String? {

        log.debug("CND_-PackageVerifier") {
            "Config(${raw?.metadata?.lastUpdatedOn}) determineTargetSink -> '$result' with " +
                    "config $prioritizeDefaultLauncher & $knownSinks"
        }

        return result
    }

    companion object {
        private const val TAG = "CND_-RemoteConfiguration"
    }
}
