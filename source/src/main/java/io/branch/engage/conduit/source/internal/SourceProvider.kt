/*
 * Serves cached catalog data to a verified sink app over Android's content provider interface:
 * call() answers state and version requests, and openFile() hands out read-only file descriptors.
 * Every request first checks its caller through getVerifiedCaller, which awaits the package
 * verifier started in onCreate. The sink's model version decides the path: v2 sinks get
 * per-catalog-type state and the v2 cache files themselves. v1 sinks get state that prepareState
 * builds by converting v2 files into v1 files in storage, and openFile later serves those files.
 * Close listeners run on handlerThread: a v1 close deletes the served version, and a v2 close
 * stamps the sink-received time.
 */
package io.branch.engage.conduit.source.internal

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor

import androidx.core.os.bundleOf

import io.branch.engage.conduit.NoOpConduitLogger
import io.branch.engage.conduit.PackageVerifier
import io.branch.engage.conduit.PackageVerifier.Companion.initPackageVerifier
import io.branch.engage.conduit.debug
import io.branch.engage.conduit.json
import io.branch.engage.conduit.log
import io.branch.engage.conduit.warn
import io.branch.engage.conduit.internal.ConduitConsts
import io.branch.engage.conduit.internal.Utils
import io.branch.engage.conduit.internal.storage.VersionedFileStorage
import io.branch.engage.conduit.schema.CatalogTypeSerial
import io.branch.engage.conduit.schema.ModelConverters
import io.branch.engage.conduit.schema.ModelVersion
import io.branch.engage.conduit.schema.ModelVersionUtils
import io.branch.engage.conduit.schema.ModelVersionUtils.getModelVersion
import io.branch.engage.conduit.schema.ModelVersionUtils.withModelVersion
import io.branch.engage.conduit.schema.v1.CacheFileHelperV1
import io.branch.engage.conduit.schema.v1.CacheFileStateV1
import io.branch.engage.conduit.schema.v1.EngageDataModel
import io.branch.engage.conduit.schema.v1.EngageDataModel.RECOMMENDATION
import io.branch.engage.conduit.schema.v1.EngageDataModel.USAGE_HISTORY
import io.branch.engage.conduit.schema.v1.EngageDataModel.USER_DATA
import io.branch.engage.conduit.schema.v1.EngageSourceStateV1
import io.branch.engage.conduit.schema.v1.FileHeaderV1
import io.branch.engage.conduit.schema.v1.MODEL_VERSION_1
import io.branch.engage.conduit.schema.v2.CacheFileHelperV2
import io.branch.engage.conduit.schema.v2.EngageSourceStateV2
import io.branch.engage.conduit.schema.v2.MODEL_VERSION_2
import io.branch.engage.conduit.source.SearchProvider

import java.io.IOException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking

/**
 * Reads data from cache files and sends it to the Sink app when requested.
 */
internal class SourceProvider : ContentProvider(), CoroutineScope by MainScope() {

    /**
     * Coroutine dispatcher for IO.
     */
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * A ContentProvider's context is only available once the provider is attached, so the storage
     * is built on first use rather than during construction, where context!! would throw.
     */
    internal val storage by lazy {
        VersionedFileStorage.storageForIPC(context!!)
    }

    /**
     * Runs [ParcelFileDescriptor] close callbacks.
     */
    private val handlerThread = HandlerThread("CSRC-SourceProvider-onClose").apply { start() }

    /**
     * Delivers close callbacks on [handlerThread].
     */
    private val handler = Handler(handlerThread.looper)

    /**
     * Deferred package verifier, initialised in [onCreate].
     */
    private lateinit var packageVerifier: Deferred<PackageVerifier>

    override fun onCreate(): Boolean {
        // Assigns NoOpConduitLogger to the shared log before the first log call, so every later
        // log call in this provider goes through it.
        log = NoOpConduitLogger

        log.debug(TAG) { "onCreate" }

        // kick off asynchronous package verifier initialization
        packageVerifier = initPackageVerifier(
            this.context!!,
            ConduitConsts.WHAT_SOURCE_LOOKS_FOR
        )

        // Returns before the verifier is ready; requests that arrive early wait for it inside
        // getVerifiedCaller instead of failing.
        return true
    }

    /**
     * @param callingPackage If not null, will use this value instead of deducing it from
     * the binder PID.
     */
    private suspend fun getVerifiedCaller(
        requestStr: String,
        callingPackage: String? = null
    ): String? {
        // Both call and openFile pass the package they already looked up, so the binder lookup
        // here runs only for callers that pass null.
        val pkg: String? = callingPackage ?: Utils.getCallingPackage(
            provider = this
        )
        // Debug builds stop at once with an AssertionError when no usable package name was found,
        // instead of passing it on to the verifier.
        if (Utils.isDebug) {
            if (pkg == null || pkg.isBlank()) {
                throw AssertionError(
                    "Unable to get calling package name for $requestStr. " +
                        "isNull=${pkg == null}, isEmpty=${pkg?.isEmpty()}, isBlank=${pkg?.isBlank()}"
                )
            }
        }

        // Suspends until the initialization started in onCreate completes, so a request that
        // arrives right after startup may block here.
        val verifier = packageVerifier.await()
        if (!verifier.isPackageVerified(pkg!!)) {
            log.warn(TAG) {
                "Failed to verify package '$pkg'. Cancelling $requestStr request."
            }
            // Null means rejection; call and openFile turn it into a SecurityException.
            return null
        }
        return pkg
    }

    /**
     * Picks the reply by the sink's major version: a major at or above MODEL_VERSION_2's gets v2
     * state, one equal to MODEL_VERSION_1's gets v1 state, and any other (a major below v1) gets a
     * failure bundle with an error message.
     */
    private suspend fun prepareState(sinkPackage: String, sinkVersion: ModelVersion): Bundle {
        return if (sinkVersion.major >= MODEL_VERSION_2.major) {
            val sourcePackage = context!!.applicationContext.packageName

            val hasSearchProvider = SearchProvider.hasSearchProvider(context!!)

            // Builds one file state for each CatalogTypeSerial value, whether or not its file
            // exists, and replaces each fileUri with a content URI built from this app's package
            // and the catalog type.
            val state = CatalogTypeSerial.values().map { ct ->
                CacheFileHelperV2
                    .ofSource(context!!, ct, ioDispatcher)
                    .getFileState()
                    .copy(
                        fileUri = ConduitConsts.createSourceFileUri(sourcePackage, ct).toString()
                    )
            }.let { fileStates ->
                EngageSourceStateV2(
                    sinkPackageName = sinkPackage,
                    sourcePackageName = sourcePackage,
                    hasDeepSearch = hasSearchProvider,
                    fileStates = fileStates
                )
            }.let { source ->
                json.encodeToString(EngageSourceStateV2.serializer(), source)
            }
            // The state travels as a JSON string under KEY_SOURCE_STATE, and the bundle is tagged
            // with MODEL_VERSION_2 so the sink can tell which serializer to decode it with.
            bundleOf(
                ConduitConsts.KEY_SUCCESS to true,
                ConduitConsts.KEY_SOURCE_STATE to state
            ).withModelVersion(MODEL_VERSION_2)
        } else if (sinkVersion.major == MODEL_VERSION_1.major) {
            val sourcePackageName = context!!.applicationContext.packageName

            // Each of these calls writes the model's v1 file from the v2 files as a side effect,
            // so a later v1 openFile finds current data; each returns null when the model has no
            // v2 file.
            val usrDataState = runBlocking {
                userDataState(this@SourceProvider, sourcePackageName)
            }
            val histState = runBlocking {
                historyState(this@SourceProvider, sourcePackageName)
            }
            val recoState = runBlocking {
                recosState(this@SourceProvider, sourcePackageName)
            }

            val hasSearchProvider = SearchProvider.hasSearchProvider(context!!)

            val engageSourceState = EngageSourceStateV1(
                schemaVersion = MODEL_VERSION_1.major,
                sinkPackageName = sinkPackage,
                sourcePackageName = sourcePackageName,
                hasDeepSearch = hasSearchProvider,
                userData = usrDataState,
                usageHistory = histState,
                recommendations = recoState
            )

            // Encoded with the v1 serializer, so a v1 sink receives the shape it expects even
            // though the source now stores v2 files.
            val state = json.encodeToString(EngageSourceStateV1.serializer(), engageSourceState)
            bundleOf(
                ConduitConsts.KEY_SUCCESS to true,
                ConduitConsts.KEY_SOURCE_STATE to state
            ).withModelVersion(MODEL_VERSION_1)
        } else {
            // The failure reply is tagged with this provider's CURRENT_VERSION rather than the
            // version the sink sent.
            bundleOf(
                ConduitConsts.KEY_SUCCESS to false,
                ConduitConsts.KEY_ERROR_MESSAGE to "Unknown version $sinkVersion from $sinkPackage"
            ).withModelVersion(ConduitConsts.CURRENT_VERSION)
        }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val callingPackage = Utils.getCallingPackage(provider = this)
        log.debug(TAG) {
            "call: callingPackage=$callingPackage, method=$method, arg=$arg"
        }

        // runBlocking holds the binder thread until the verifier is ready and has answered.
        val verifiedCallingPackage = runBlocking {
            getVerifiedCaller(
                requestStr = "call:${method}",
                callingPackage = callingPackage
            )
        }
        // The exception crosses the binder back to the caller, so an unverified app gets no bundle
        // at all.
        if (verifiedCallingPackage.isNullOrBlank()) {
            throw SecurityException("Failed to verify Sink calling package $callingPackage")
        }

        // Missing extras, or extras without a model version, are treated as a v1 sink.
        val sinkVersion = extras?.getModelVersion() ?: MODEL_VERSION_1

        return when (method) {
            ConduitConsts.SOURCE_METHOD_GET_STATE -> runBlocking {
                prepareState(verifiedCallingPackage, sinkVersion)
            }
            // The version handshake returns only a success flag and CURRENT_VERSION, without
            // reading any cache file.
            ConduitConsts.SOURCE_METHOD_GET_VERSION -> {
                bundleOf(
                    ConduitConsts.KEY_SUCCESS to true
                ).withModelVersion(ConduitConsts.CURRENT_VERSION)
            }
            else -> {
                bundleOf(
                    ConduitConsts.KEY_SUCCESS to false,
                    ConduitConsts.KEY_ERROR_MESSAGE to "Unknown method $method"
                ).withModelVersion(ConduitConsts.CURRENT_VERSION)
            }
        }
    }

    /**
     * Generates a `USER_DATA` file with both USER_DATA and USAGE_HISTORY bundled into one.
     *
     * @param userDataVersion Version of USER_DATA catalogs to bundle.
     * @param historyVersion Version of USAGE_HISTORY catalogs to bundle.
     *
     * @return A cache file helper on a temp file where bundle was written, or `null` if there
     * was nothing to write.
     */
    private fun fileForCombinedUserDataAndHistory(
        userDataVersion: Long,
        historyVersion: Long
    ): CacheFileHelperV1? = runBlocking {
        val userDataHelper = CacheFileHelperV1.ofSource(
            storage,
            USER_DATA,
            ioDispatcher
        )
        val histHelper = CacheFileHelperV1.ofSource(
            storage,
            USAGE_HISTORY,
            ioDispatcher
        )

        // When nothing is cached at the requested version the result is null, and the fallback
        // pair destructures both header and catalogs to null.
        val serializedResponse = userDataHelper.getCachedCatalogs(userDataVersion)
        val (userHeader, userCatalogs) = serializedResponse
            ?: Pair(null, null)

        val histResponse = histHelper.getCachedCatalogs(historyVersion)
        val (histHeader, histCatalogs) = histResponse
            ?: Pair(null, null)

        // A model counts as present only when both its header and its catalog list were read.
        val hasUserData = userHeader != null && userCatalogs != null
        val hasHistoryData = histHeader != null && histCatalogs != null
        if (!hasUserData && !hasHistoryData) {
            log.warn(TAG) {
                "openFile: Not data in either ${userDataHelper.filename} or ${histHelper.filename}"
            }
            return@runBlocking null
        }

        // assume USER_DATA.
        val combinedHeader = FileHeaderV1(
            FileHeaderV1.VERSION,
            USER_DATA,
            true,
            maxOf(
                // Get the newer source received time
                userHeader?.sourceReceivedTime ?: -1L,
                histHeader?.sourceReceivedTime ?: -1L
            ),
            System.currentTimeMillis()
        )
        // The header built above takes the later sourceReceivedTime: user data at 1000 and no
        // history header gives maxOf(1000, -1) = 1000. The combined list puts user catalogs first
        // and history catalogs after them, and a missing side adds an empty list.
        val combinedBundle = (userCatalogs ?: emptyList()) + (histCatalogs ?: emptyList())

        // The combined bundle goes into a temp file named v1_combo.catalogs in storage; this
        // helper is returned to openFile, and its close listener later deletes through the same
        // helper.
        val comboHelper = CacheFileHelperV1.ofTempFile(
            storage,
            "v1_combo.catalogs",
            ioDispatcher
        )
        // The byte count is only used in the debug line below.
        val bytesWritten = comboHelper.serializeCatalogsToFile(
            combinedHeader,
            combinedBundle
        )
        log.debug(TAG) {
            "openFile: Created temporary combo file ($bytesWritten bytes) at ${comboHelper.filename}"
        }

        comboHelper
    }

    /**
     * Rows are not exposed here: data moves only through call and openFile, so query, getType,
     * insert, delete and update return null or 0 without touching storage.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        log.debug(TAG) {
            "openFile: passthrough uri=$uri; mode=$mode"
        }
        // Passes a null signal, so both overloads go through the same mode, caller and version
        // checks.
        return openFile(uri, mode, null)
    }

    /**
     * Returns a [ParcelFileDescriptor] for the cache file represented by [uri].
     *
     * Depending on the target version's support for model files vs workstream files, may return a
     * cache file referenced directly by this provider, or an intermediate temporary file.
     */
    override fun openFile(
        uri: Uri,
        mode: String,
        signal: CancellationSignal?
    ): ParcelFileDescriptor? {
        // Checked before caller verification; since only "r" gets past this line, the
        // parseMode(mode) call below always yields a read-only descriptor.
        if (mode != "r") throw SecurityException("Only read mode supported")

        return runBlocking {
            val callingPackage = Utils.getCallingPackage(provider = this@SourceProvider)
            log.debug(TAG) {
                "openFile: callingPackage=$callingPackage, uri=$uri, mode=$mode, signal=$signal"
            }

            val verifiedCallingPackage = getVerifiedCaller(
                requestStr = "openFile",
                callingPackage = callingPackage
            )
            if (verifiedCallingPackage.isNullOrBlank()) {
                throw SecurityException("Failed to verify calling package $callingPackage")
            }

            // A URI that carries no model version is treated as coming from a v1 sink.
            val sinkVersion = ModelVersionUtils.fromUri(uri) ?: MODEL_VERSION_1
            val nowMs = System.currentTimeMillis()
            val sourceVersion = ConduitConsts.CURRENT_VERSION

            var pfdToSend: ParcelFileDescriptor? = null
            // A sink whose major is below v2's but not equal to v1's matches neither inner branch,
            // so pfdToSend stays null and the request ends in the null return below.
            if (sinkVersion.major < MODEL_VERSION_2.major) {
                if (sinkVersion.major == MODEL_VERSION_1.major) {
                    // A URI with no path segments becomes "", which valueOf rejects, so the
                    // request returns null.
                    val modelStr = uri.lastPathSegment ?: ""

                    val model = try {
                        EngageDataModel.valueOf(modelStr)
                    } catch (e: IllegalArgumentException) {
                        log.debug(TAG) {
                            "openFile: Invalid URI path: $modelStr does not match to ${EngageDataModel.values()
                                .joinToString()}"
                        }
                        return@runBlocking null
                    }

                    // Requests for USER_DATA and for USAGE_HISTORY are both answered with the same
                    // combined file, built from the latest stored version of each v1 file.
                    val helper =
                        if (model == USER_DATA || model == USAGE_HISTORY) {
                            // USER_DATA and USAGE_HISTORY are sent combined in one file
                            val userDataVersion = storage.latestVersion(
                                CacheFileHelperV1.nameForSource(USER_DATA)
                            )
                            val historyVersion = storage.latestVersion(
                                CacheFileHelperV1.nameForSource(USAGE_HISTORY)
                            )
                            fileForCombinedUserDataAndHistory(
                                userDataVersion,
                                historyVersion
                            )
                        } else {
                            CacheFileHelperV1.ofSource(storage, model, ioDispatcher)
                        }
                    // Only the combined path can produce null, when neither user data nor history
                    // holds catalogs.
                    if (helper == null) {
                        log.warn(TAG) {
                            "openFile: Unable to create a temp file to send: " +
                                "sinkVersion=$sinkVersion, uri=$uri"
                        }
                        return@runBlocking null
                    } else {
                        // Get latest version for when the listener invokes at close time
                        val versionToSend = helper.latestVersion()
                        // The version is fixed before the descriptor is handed out, so the close
                        // listener deletes the version that was actually served, and a version
                        // written while the sink reads stays.
                        val pfdOnClose = ParcelFileDescriptor.OnCloseListener { ioException ->
                            runBlocking {
                                onCloseV1(ioException, helper, versionToSend)
                            }
                        }
                        // The listener is delivered on handler, so onCloseV1 runs on
                        // handlerThread, not on the binder thread.
                        pfdToSend = helper
                            .readableParcelFileDescriptor(handler, versionToSend, pfdOnClose)
                    }
                }
            } else {
                // v2 sinks name a CatalogTypeSerial value in the last path segment, and an unknown
                // value returns null.
                val catalogTypeStr = uri.lastPathSegment ?: ""

                val catalogType = try {
                    CatalogTypeSerial.valueOf(catalogTypeStr)
                } catch (e: IllegalArgumentException) {
                    log.debug(TAG) {
                        "openFile: Invalid URI path: $catalogTypeStr does not match to " +
                            CatalogTypeSerial.values().joinToString()
                    }
                    return@runBlocking null
                }

                val helper = CacheFileHelperV2.ofSource(
                    context!!,
                    catalogType,
                    ioDispatcher
                )

                // When the catalog type has no file on disk, pfdToSend stays null and the sink
                // receives null.
                if (helper.getFileState().fileExists) {
                    val pfdOnClose = ParcelFileDescriptor.OnCloseListener { ioException ->
                        runBlocking {
                            onCloseV2(ioException, helper)
                        }
                    }
                    // Opens the cache file itself rather than a copy, so the sink reads the same
                    // file that onCloseV2 stamps after the read.
                    pfdToSend = ParcelFileDescriptor.open(
                        helper.cacheFile,
                        ParcelFileDescriptor.parseMode(mode),
                        handler,
                        pfdOnClose
                    )
                }
            }

            if (pfdToSend == null) {
                log.warn(TAG) {
                    "openFile: Unable to create ParcelFileDescriptor to send: " +
                        "sinkVersion=$sinkVersion, sourceVersion=$sourceVersion uri=$uri"
                }
                return@runBlocking null
            }
            // Cancellation is checked only once the descriptor exists; in that case it is closed
            // with an error message rather than returned.
            if (signal?.isCanceled == true) {
                log.warn(TAG) {
                    "openFile: Received cancellation signal before sending ParcelFileDescriptor"
                }
                pfdToSend.closeWithError("Cancellation signal received")
                return@runBlocking null
            }

            log.debug(TAG) { "openFile: Sending PFD of file at $uri" }
            return@runBlocking pfdToSend
        }
    }

    /**
     * The sink has read the file: its version and older are deleted. After an error they stay.
     */
    private suspend fun onCloseV1(ioException: IOException?, helper: CacheFileHelperV1, version: Long) {
        // Runs on handlerThread through runBlocking, so that thread stays blocked until the delete
        // finishes.
        if (ioException == null) {
            helper.delete(version)
        } else {
            log.warn(TAG) { "onCloseV1: ${helper.filename} v$version closed with $ioException" }
        }
    }

    /**
     * The sink has read the file: its header is stamped with the sink-received time, which turns
     * the catalog type's state to SUBMITTED.
     */
    private fun onCloseV2(ioException: IOException?, helper: CacheFileHelperV2) {
        if (ioException == null) {
            // CacheFileHelperV2.fileLock is shared, so this header rewrite never overlaps any
            // other code that holds the same lock.
            synchronized(CacheFileHelperV2.fileLock) {
                helper.updateSinkReceivedTime_sync(System.currentTimeMillis())
            }
        } else {
            // After a failed read the header is left unchanged, so the catalog type's state is not
            // moved to SUBMITTED.
            log.warn(TAG) { "onCloseV2: ${helper.filename} closed with $ioException" }
        }
    }

    companion object {
        private const val TAG = "CSRC-SourceProvider"
    }
}

/**
 * Each of these three helpers fixes one EngageDataModel for modelState; prepareState's v1 branch
 * calls all three in turn.
 */
internal suspend fun userDataState(provider: SourceProvider, sourcePackageName: String) =
    modelState(provider, sourcePackageName, USER_DATA)

internal suspend fun historyState(provider: SourceProvider, sourcePackageName: String) =
    modelState(provider, sourcePackageName, USAGE_HISTORY)

internal suspend fun recosState(provider: SourceProvider, sourcePackageName: String) =
    modelState(provider, sourcePackageName, RECOMMENDATION)

/**
 * Nothing writes v1 files: the v2 files of the catalog types that map to [model] are converted
 * into its v1 file in [SourceProvider.storage], which the v1 openFile serves. Null when none of
 * them exists.
 */
private suspend fun modelState(
    provider: SourceProvider,
    sourcePackageName: String,
    model: EngageDataModel
): CacheFileStateV1? {
    // Keeps the catalog types that convert to model, opens their v2 helpers, drops those whose
    // cache file is missing and reads each remaining file as a header and catalogs pair. For
    // example, if two types map to RECOMMENDATION and only one file exists, files holds one pair.
    val files = CatalogTypeSerial.values()
        .filter { ModelConverters.convertFromCatalogType(it) == model }
        .map { CacheFileHelperV2.ofSource(provider.context!!, it, provider.ioDispatcher) }
        .filter { it.cacheFile.exists() }
        .map { it.deserializeFromDisk() }
    // Returning early here leaves any existing v1 file for the model unchanged.
    if (files.isEmpty()) return null

    val helper = CacheFileHelperV1.ofSource(provider.storage, model, provider.ioDispatcher)
    // All catalogs are converted to v1 and written into one file, whose sourceReceivedTime is the
    // latest among the headers: files stamped 500 and 800 give 800.
    helper.serializeCatalogsToFile(
        files.flatMap { (_, catalogs) -> catalogs.map(ModelConverters::convertToCatalogV1) },
        model,
        true,
        files.maxOf { (header, _) -> header.sourceReceivedTime }
    )
    // The fileUri is replaced with the content URI for this package and model; a null file state
    // makes the whole result null.
    return helper.getFileState()
        ?.copy(fileUri = ConduitConsts.createSourceFileUri(sourcePackageName, model).toString())
}
