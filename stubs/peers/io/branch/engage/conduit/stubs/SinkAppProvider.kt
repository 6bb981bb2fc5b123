// Stand-in for the sink app (a launcher), for the tests and the example: its content provider
// answers notifyNewData(arg = a source file URI) by reading that file through the source's
// provider and storing it as the sink's cache file, then replies with the file's state.
package io.branch.engage.conduit.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import io.branch.engage.conduit.internal.ConduitConsts
import io.branch.engage.conduit.json
import io.branch.engage.conduit.schema.CatalogTypeSerial
import io.branch.engage.conduit.schema.ModelVersionUtils.appendVersionParameters
import io.branch.engage.conduit.schema.ModelVersionUtils.withModelVersion
import io.branch.engage.conduit.schema.v2.CacheFileHelperV2
import io.branch.engage.conduit.schema.v2.CacheFileStateV2
import io.branch.engage.conduit.schema.v2.MODEL_VERSION_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class SinkAppProvider : ContentProvider() {

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        if (method != ConduitConsts.SINK_METHOD_NOTIFY_NEW_DATA || arg == null) {
            return failure("Unknown method $method")
        }
        val sourceUri = Uri.parse(arg)
        val sourcePackage = sourceUri.authority!!.removeSuffix(".branch.engage.source.provider")
        val catalogType = CatalogTypeSerial.valueOf(sourceUri.lastPathSegment!!)
        val state = try {
            val versioned = sourceUri.buildUpon().appendVersionParameters(MODEL_VERSION_2).build()
            val pfd = context!!.contentResolver.openFileDescriptor(versioned, "r")
                ?: return failure("No file at $versioned")
            ParcelFileDescriptor.AutoCloseInputStream(pfd).use { input ->
                runBlocking {
                    CacheFileHelperV2.ofSink(context!!, sourcePackage, catalogType, Dispatchers.IO).transferFrom(input)
                }
            }
        } catch (e: SecurityException) {
            return failure("Refused by $sourcePackage: ${e.message}")
        }
        return Bundle().apply {
            putBoolean(ConduitConsts.KEY_SUCCESS, true)
            putString(ConduitConsts.KEY_FILE_STATE, json.encodeToString(CacheFileStateV2.serializer(), state))
        }.withModelVersion(MODEL_VERSION_2)
    }

    private fun failure(message: String) = Bundle().apply {
        putBoolean(ConduitConsts.KEY_SUCCESS, false)
        putString(ConduitConsts.KEY_ERROR_MESSAGE, message)
    }.withModelVersion(MODEL_VERSION_2)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
