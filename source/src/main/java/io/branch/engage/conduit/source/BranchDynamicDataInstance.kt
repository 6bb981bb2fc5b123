/*
 * Turns catalog submissions into serialized cache files, one per catalog type, and then tells a
 * sink app through a ContentResolver call that new data is ready. submit and submitCatalogs
 * convert the public models, submitCatalogsInternal writes the file, and only a PENDING write goes
 * on to notifySink. notifySink picks the target package from the remote configuration, waits on
 * the package verifier, and decodes the sink's reply according to its model version. validate runs
 * the same conversion only to gather messages, and getEngageDataState reads file state without
 * sending anything. All of this shares the storage, the config manager and a single-thread
 * executor, which close releases.
 */
package io.branch.engage.conduit.source

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.DeadObjectException
import io.branch.engage.conduit.LogcatConduitLogger
import io.branch.engage.conduit.PackageVerifier.Companion.initPackageVerifier
import io.branch.engage.conduit.ContextDelegate
import io.branch.engage.conduit.debug
import io.branch.engage.conduit.error
import io.branch.engage.conduit.json
import io.branch.engage.conduit.log
import io.branch.engage.conduit.internal.ConduitConsts
import io.branch.engage.conduit.internal.ConfigUrl
import io.branch.engage.conduit.internal.RemoteConfigurationManager
import io.branch.engage.conduit.internal.Utils
import io.branch.engage.conduit.internal.storage.VersionedFileStorage
import io.branch.engage.conduit.schema.CatalogTypeSerial
import io.branch.engage.conduit.schema.ModelVersionUtils.getModelVersion
import io.branch.engage.conduit.schema.ModelVersionUtils.withModelVersion
import io.branch.engage.conduit.schema.v1.CacheFileStateV1
import io.branch.engage.conduit.schema.v1.MODEL_VERSION_1
import io.branch.engage.conduit.schema.v2.CacheFileHelperV2
import io.branch.engage.conduit.schema.v2.CacheFileStateV2
import io.branch.engage.conduit.schema.v2.CatalogSerialV2
import io.branch.engage.conduit.schema.v2.MODEL_VERSION_2
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV2
import io.branch.engage.conduit.source.internal.Message
import io.branch.engage.conduit.source.internal.ValidationAccum
import io.branch.engage.conduit.source.internal.ZipBuilder
import io.branch.engage.conduit.source.internal.convertToSerial
import java.io.Closeable
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import org.json.JSONObject

/**
 * Holds the application context, so keeping this instance does not keep an Activity alive; call
 * close when finished to stop the executor and release storage and configuration.
 */
class BranchDynamicDataInstance(ctx: Context, branchKey: String): Closeable {
    private val TAG = "CSRC-BranchDynamicData"

    /**
     * Kotlin runs initializers in declaration order, so the logger and debug flag are set before
     * the verifier, storage and config manager below are built and can log.
     */
    init {
        log = LogcatConduitLogger
        // The infix `and` binds tighter than `!=`, so this reads as (flags and FLAG_DEBUGGABLE) !=
        // 0: the host app's manifest debuggable flag.
        Utils.isDebug = ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        log.debug(TAG) { "Initializing BranchEngage: isDebug=${Utils.isDebug}" }
    }

    private val context: Context = ctx.applicationContext
    val ioDispatcher = Dispatchers.IO
    private val queueExecutor = Executors.newSingleThreadScheduledExecutor()
    private val queueContext = queueExecutor.asCoroutineDispatcher()
    /**
     * Package verification starts on the single-thread queue dispatcher; the result is awaited
     * later in notifySink.
     */
    private val packageVerifier = CoroutineScope(queueContext).initPackageVerifier(context, ConduitConsts.WHAT_SOURCE_LOOKS_FOR)
    private val storage = VersionedFileStorage.storageForIPC(context)
    private val remoteConfigurationManager = RemoteConfigurationManager(
        context,
        branchKey,
        // The JVM system property conduit.config.url, when set, points the download elsewhere.
        object : ConfigUrl { override val url = System.getProperty("conduit.config.url") ?: "https://config.example"; override val includeParamsInRequest = false },
        {
            /* noop */
        }
    )

    fun forceConfigDownload_sync() : Unit = remoteConfigurationManager.doUpdate_sync()
    /**
     * Returns true only when a provider instance can be created, and closes it at once; a null
     * from newInstance becomes false through `== true`.
     */
    fun canInstantiateSearchProvider() = SearchProvider.newInstance(context)?.let { it.close(); true } == true
    fun validate(submission: CatalogSubmission) : Map<Pair<String?, String?>, List<Message>> {
        // Each catalog list is converted with its own catalog type; first holds the serialized
        // catalogs and second holds the validation messages.
        val result = submission.catalogs.map { it.value.convertToSerial(ContextNeededForCreateV2(it.key)) }
        // Folding from an empty Overall, a submission with no catalogs gives no messages.
        val messages = result.map { it.second }.fold(ValidationAccum.Overall()) { acc, item -> acc + item }.flatten()

        // Launch an IO task to package up a debug zip file of all the Conduit related things
        GlobalScope.launch(ioDispatcher + SupervisorJob()) {
            val filename = "conduit-debug.zip"
            val zipFile = ContextDelegate(context).createTempFile(filename)
            FileOutputStream(zipFile).use {
                ZipBuilder(filename, it).use { zb ->
                    zb.addContent("timestamp", System.currentTimeMillis().toString())
                    zb.addContent("validationOuput", json.encodeToString(ListSerializer(CatalogSerialV2.serializer()), result.flatMap { it.first }))
                    zb.addContent("validationMessages", messages.map { "${it.key} -> ${it.value}" }.joinToString("\n"))
                    // Also adds everything under the app's cache "branch" directory.
                    zb.addFile(context.cacheDir.resolve("branch"))
                    CatalogType.values().forEach { catalogType ->
                        CacheFileHelperV2.ofSource(context, catalogType.toSerial(), ioDispatcher).apply {
                            // Catalog types that have no cache file on disk add no entries to the
                            // zip.
                            if (cacheFile.exists()) {
                                readJsonFromDisk().let { (headerJson, catalogsJson) ->
                                    zb.addContent("$catalogType.catalogs.header.json", headerJson.toFormattedString())
                                    zb.addContent("$catalogType.catalogs.content.json", json.encodeToString(JsonArray.serializer(), catalogsJson))
                                }
                            }
                        }
                    }
                }
            }
            log.debug(TAG) { "adb pull -Z ${zipFile} /tmp/" }
        }

        return messages
    }


    /**
     * Catalog types are submitted one after another in map order, and the result is true only if
     * every one succeeds. An empty submission gives true, because all() over an empty list is
     * true.
     */
    suspend fun submit(submission: CatalogSubmission) = SubmissionResult(
        submission.catalogs.map {
            submitCatalogs(catalogType = it.key, catalogs = it.value)
        }.all { it.isSuccess }
        .also {
            log.debug(TAG) { "submit -> $it" }
        }
    )

    /**
     * Only the serialized catalogs (first) are sent on; validation messages are dropped here.
     */
    suspend fun submitCatalogs(catalogType: CatalogType, catalogs: List<Catalog>) : SubmissionResult =
        submitCatalogsInternal(
            catalogType = catalogType.toSerial(),
            catalogs = catalogs.convertToSerial(ContextNeededForCreateV2(catalogType)).first
        ).also {
            log.debug(TAG) { "submitCatalogs $catalogType -> $it" }
        }.toSubmissionResult()

    /**
     * With performSend false the data is only written to disk. NO_DATA and ERROR results are
     * returned as they are and never reach the sink.
     */
    suspend fun submitCatalogsInternal(catalogType: CatalogTypeSerial, catalogs: List<CatalogSerialV2>, performSend: Boolean = true): EngageDataState =
        writeDataToFile(catalogType, catalogs).let {
            if (performSend && it.submitStatus == EngageDataState.SubmitStatus.PENDING) {
                notifySink(catalogType).also {
                    log.debug(TAG) { "submitCatalogsInternal -> $it" }
                }
            } else {
                it
            }
        }

    private suspend fun writeDataToFile(catalogType: CatalogTypeSerial, catalogs: List<CatalogSerialV2>): EngageDataState {
        val now = System.currentTimeMillis()
        val cacheFileHelper = CacheFileHelperV2.ofSource(context, catalogType, ioDispatcher)

        log.debug(TAG) { "writeDataToFile: Writing ${catalogs.size} Catalogs to cache file for $catalogType" }

        // Write File
        val cacheFileState = cacheFileHelper.serializeToDisk(catalogs, now)

        // A file that exists with 0 bytes gives NO_DATA, so the sink is not notified. A missing
        // file gives ERROR with fileSize -1.
        return when {
            // Success
            cacheFileState.fileExists && cacheFileState.fileSize > 0 ->
                EngageDataState(catalogType = catalogType, submitStatus = EngageDataState.SubmitStatus.PENDING, fileSize = cacheFileState.fileSize)
            // No Data
            cacheFileState.fileExists && cacheFileState.fileSize <= 0 ->
                EngageDataState(catalogType = catalogType, submitStatus = EngageDataState.SubmitStatus.NO_DATA, fileSize = cacheFileState.fileSize)
            // Error
            else ->
                EngageDataState(catalogType = catalogType, submitStatus = EngageDataState.SubmitStatus.ERROR, fileSize = -1)
        }
    }

    /**
     * Returns SUBMITTED only after the sink reports success. Verification failures, a dead sink
     * process or a failure reply give ERROR, and a success reply without file state gives PENDING.
     */
    private suspend fun notifySink(catalogType: CatalogTypeSerial): EngageDataState {
        // Verify a valid targeted package exists
        val targetPackage = remoteConfigurationManager.config.determineTargetSink()
        if (targetPackage == null) {
            log.error(TAG) { "ERROR: Failed to get target package for Sink connection" }
            return EngageDataState(catalogType, EngageDataState.SubmitStatus.ERROR, error = IllegalStateException("Failed to get target package for Sink connection"))
        } else if (!packageVerifier.await().isPackageVerified(targetPackage)) {
            log.error(TAG) { "ERROR: Failed to verify package $targetPackage for Sink connection" }
            return EngageDataState(catalogType, EngageDataState.SubmitStatus.ERROR, error = IllegalStateException("Failed to verify package $targetPackage for Sink connection"))
        }

        // To
        val sinkCallUri = ConduitConsts.createSinkCallUri(targetPackage)
        // Tells the sink which model version this source writes.
        val paramsBundle = Bundle().withModelVersion(ConduitConsts.CURRENT_VERSION)

        // What
        val fromSourceFileUri = ConduitConsts.createSourceFileUri(context.packageName, catalogType)

        log.debug(TAG) { "notifySink: Calling notifyNewData at sinkCallUri=$sinkCallUri to send sourceFileUri=$fromSourceFileUri" }
        // Only DeadObjectException is caught and turned into a null result; any other exception
        // from call() propagates to the caller of submit.
        val result = withContext(ioDispatcher) {
            try {
                context.contentResolver.call(sinkCallUri, ConduitConsts.SINK_METHOD_NOTIFY_NEW_DATA, fromSourceFileUri.toString(), paramsBundle)
            } catch (e: DeadObjectException) {
                log.error(TAG, e) { "Notifying Sink when it died. Call was to $sinkCallUri for method notifyNewData: $fromSourceFileUri" }
                null
            }
        }

        return when {
            // The version is read from the sink's reply, not from CURRENT_VERSION. Only its major
            // number picks the V1 or V2 state decoder.
            result?.getBoolean(ConduitConsts.KEY_SUCCESS, false) == true -> {
                result.getString(ConduitConsts.KEY_FILE_STATE, null)?.let { fileStateJson ->
                    when (result.getModelVersion()?.major) {
                        MODEL_VERSION_1.major -> {
                            json.decodeFromString(CacheFileStateV1.serializer(), fileStateJson).let {
                                log.debug(TAG) { "notifySink: Sent $catalogType data. File state:\n${JSONObject(fileStateJson).toString(4)}" }
                                EngageDataState(catalogType = catalogType, submitStatus = EngageDataState.SubmitStatus.SUBMITTED, fileSize = it.fileSize, lastSubmitted = it.lastSinkReceived)
                            }
                        }
                        MODEL_VERSION_2.major -> {
                            json.decodeFromString(CacheFileStateV2.serializer(), fileStateJson).let {
                                log.debug(TAG) { "notifySink: Sent $catalogType data. File state:\n${JSONObject(fileStateJson).toString(4)}" }
                                EngageDataState(catalogType = catalogType, submitStatus = EngageDataState.SubmitStatus.SUBMITTED, fileSize = it.fileSize, lastSubmitted = it.lastSinkReceived)
                            }
                        }
                        else -> {
                            log.debug(TAG) { "notifySink: Sent $catalogType data. Received unknown version of file state. File state:\n${JSONObject(fileStateJson).toString(4)}" }
                            EngageDataState(catalogType = catalogType, submitStatus = EngageDataState.SubmitStatus.SUBMITTED, fileSize = -1L, lastSubmitted = -1L)
                        }
                    }
                } ?: EngageDataState(catalogType, EngageDataState.SubmitStatus.PENDING)
            }
            else -> {
                // When the sink died, result is null and the message ends in "null"; when the
                // reply lacks an error key, it ends empty.
                val errMsg = result?.getString(ConduitConsts.KEY_ERROR_MESSAGE, "")
                log.debug(TAG) { "notifySink: Failed calling method notifyNewData: $errMsg" }
                EngageDataState(catalogType = catalogType, submitStatus = EngageDataState.SubmitStatus.ERROR, error = RuntimeException("Failed calling method notifyNewData: $errMsg"))
            }
        }
    }

    /**
     * Reads the source cache file state without contacting the sink, and maps any thrown error to
     * ERROR.
     */
    suspend fun getEngageDataState(catalogType: CatalogType) = catalogType.toSerial().let { type ->
        try {
            CacheFileHelperV2.ofSource(context, type, ioDispatcher)
                .getFileState()
                .let {
                    when {
                        it.fileExists && it.fileSize > 0 ->
                            EngageDataState(type, if (it.lastSinkReceived >= it.lastSourceReceived) EngageDataState.SubmitStatus.SUBMITTED else EngageDataState.SubmitStatus.PENDING, it.fileSize, if (it.lastSinkReceived == -1L) null else it.lastSinkReceived)
                        else ->
                            EngageDataState(type, EngageDataState.SubmitStatus.NO_DATA)
                    }
                }
        } catch (e: Throwable) {
            log.error(TAG, e)
            EngageDataState(type, EngageDataState.SubmitStatus.ERROR, error = e)
        }
    }

    /**
     * shutdown lets tasks already queued on the executor finish but accepts no new ones; a debug
     * zip job launched by validate is not stopped.
     */
    override fun close() {
        remoteConfigurationManager.close()
        storage.close()
        queueExecutor.shutdown()
    }
}

/**
 * Simply map the [EngageDataState] interface struct into a simple [SubmissionResult]
 */
fun EngageDataState.toSubmissionResult() =
    SubmissionResult(
        setOf(EngageDataState.SubmitStatus.PENDING, EngageDataState.SubmitStatus.SUBMITTED)
            .contains(submitStatus)
    )
