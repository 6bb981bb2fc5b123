/*
 * Keeps a remote configuration current by loading it from disk or a bundled fallback at startup
 * and then downloading fresh copies on a schedule. Construction reads the stored config, passes it
 * to onChange, and starts PeriodicExecution, which uses the config's download interval and keeps
 * its own state in a second file. Each run of doUpdate_sync downloads and wraps the result with
 * its receive time, saves it, replaces _config and then calls onChange. A changed interval
 * reschedules the downloader, and close releases the downloader and both files.
 */
package io.branch.engage.conduit.internal

import android.content.Context

import io.branch.engage.conduit.ConfigServer
import io.branch.engage.conduit.ContextDelegate
import io.branch.engage.conduit.debug
import io.branch.engage.conduit.error
import io.branch.engage.conduit.internal.storage.JsonSerDe
import io.branch.engage.conduit.internal.storage.SimpleFileStorage
import io.branch.engage.conduit.log

import java.io.Closeable

internal class RemoteConfigurationManager(
    private val context: Context,
    private val branchKey: String,
    private val url: ConfigUrl,
    private val onChange: (RemoteConfiguration) -> Unit
): Closeable {

    private val configBacking = packageSignaturesFile(context)
    private val periodBacking = executionRemoteConfig(context)
    /**
     * apply hands the loaded config to onChange during construction, before _config is assigned
     * and before packageHash, server and downloader exist.
     */
    private var _config = RemoteConfiguration(context, configBacking.readWithFallback(ContextDelegate(context))).apply(onChange)
    private val packageHash = context.packageName.toPackageHash()
    val config: RemoteConfiguration get() = _config

    private val server = ConfigServer(context, branchKey, url)
    /**
     * Declared after server and _config because it reads _config's interval and its callback uses
     * both. Kotlin initializes properties in declaration order.
     */
    private val downloader = PeriodicExecution(periodBacking, _config.configDownloadInterval, ::doUpdate_sync)

    /**
     * Runs on the caller's thread. A failed download returns null here, which leaves _config, the
     * stored file and onChange untouched.
     */
    fun doUpdate_sync() {
        log.debug(TAG) { "Begin config download" }

        val raw = download()

        log.debug(TAG) { "Finished config download and get: $raw" }

        if (raw != null) {
            val newConfig = write(raw)
            onChange(newConfig)
        }
    }

    private fun download(): RawConfigStorage? {
        // Attempt download
        val startNanos = System.nanoTime()
        val resp = server.getConfiguration(packageHash)
        // Wall-clock time is kept as receivedOn, while nanoTime is used only to measure elapsed
        // durations for logging.
        val recvTime = System.currentTimeMillis()

        // Either an error flag or a missing body counts as failure, so a non-null body is only
        // trusted when error is false.
        return if (resp.error || resp.responseBody == null) {
            // Failed, do nothing. We'll use the last config or the config from when we
            // created the library

            log.error(TAG) { "Failed to get response from ${resp.requestUrl}" }

            // Log stack trace if present
            resp.cause?.let { log.error(TAG, it) }

            null
        }
        else {
            // Success, try to parse json
            val downloadedNanos = System.nanoTime()
            log.debug(TAG) { "Response body from ${resp.requestUrl} (elapsed downloading ${Strs.formatDuration(downloadedNanos - startNanos)})" }

            val data = resp.responseBody

            val lastServerUpdateOn = data.metadata.lastUpdatedOn
            val pkgSignatures = data.packageSignatures
            val parsedNanos = System.nanoTime()

            log.debug(TAG) {
                "Parsed ${
                    pkgSignatures.values.sumOf { it.signatureHashes.size }
                } hashes for ${pkgSignatures.size} packages (elapsed parsing=${Strs.formatDuration(parsedNanos - downloadedNanos)})"
            }

            RawConfigStorage(
                receivedOn = recvTime,
                lastServerUpdateOn = lastServerUpdateOn,
                content = data
            )
        }
    }

    /**
     * The new interval is compared against the still-current _config, so the comparison must run
     * before _config is replaced. The file is written before the in-memory swap.
     */
    private fun write(raw: RawConfigStorage): RemoteConfiguration {

        val newConfig = RemoteConfiguration(context, raw.content)

        // If the old and new intervals are equal, the downloader's schedule is left as it is.
        if (_config.configDownloadInterval != newConfig.configDownloadInterval) {
            log.debug(TAG) { "Config download interval changed from ${_config.configDownloadInterval} -> ${newConfig.configDownloadInterval}" }

            downloader.modifyPeriod(newConfig.configDownloadInterval)
        }

        configBacking.write(raw)
        _config = newConfig
        return newConfig
    }

    override fun close() {
        // The downloader is closed before the two files that it and doUpdate_sync use.
        downloader.close()
        configBacking.close()
        periodBacking.close()
    }

    companion object {
        private const val TAG = "CND_-RemoteConfigurationManager"

        /**
         * Both files live in the same remote-config storage area and differ only by name and
         * serializer.
         */
        fun packageSignaturesFile(context: Context): SimpleFileStorage.SingleFile<RawConfigStorage> {
            return SimpleFileStorage.storageForRemoteConfig(context)
                .file(JsonSerDe, RawConfigStorage.serializer(), "package_signature.json")
        }

        fun executionRemoteConfig(context: Context): SimpleFileStorage.SingleFile<PeriodicExecutionInfo> {
            return SimpleFileStorage.storageForRemoteConfig(context)
                .file(JsonSerDe, PeriodicExecutionInfo.serializer(), "execution_remote_config.json")
        }

        /**
         * The disk copy wins. The config bundled at library creation is used only when read() or
         * its content is null. If both are missing, the result is null.
         */
        fun SimpleFileStorage.SingleFile<RawConfigStorage>.readWithFallback(
            context: ContextDelegate
        ): RawRemoteConfiguration? {
            return read()?.content?.also {
                log.debug(TAG) { "Loaded config from disk: $it" }
            } ?: context.remoteConfigAtTimeOfLibraryCreation?.also {
                log.debug(TAG) { "Loaded config from assets: $it" }
            }
        }
    }
}
