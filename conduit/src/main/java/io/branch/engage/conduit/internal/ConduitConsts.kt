/*
 * Holds the shared vocabulary for conduit traffic between source and sink apps: bundle keys,
 * beacon intent actions, provider method names and content URI builders. Each app's provider
 * authority is its package name plus a side-specific suffix. File URIs add a catalog type or model
 * segment after it.
 */
package io.branch.engage.conduit.internal

import android.content.Intent
import android.net.Uri
import io.branch.engage.conduit.schema.CatalogTypeSerial
import io.branch.engage.conduit.schema.v1.EngageDataModel
import io.branch.engage.conduit.schema.v2.MODEL_VERSION_2

internal object ConduitConsts {

  val CURRENT_VERSION = MODEL_VERSION_2

  const val KEY_SOURCE_PACKAGE = "source_package"
  const val KEY_MODEL = "model"
  const val KEY_CATALOG_TYPE = "catalog_type"
  const val KEY_SEARCH_QUERY = "query"
  const val KEY_SEARCH_RESULT = "result"
  const val KEY_VERSION = "version"
  const val KEY_FULL_VERSION = "full_version"
  const val KEY_SUCCESS = "success"

  const val KEY_SOURCE_STATE = "source_state"
  const val KEY_SINK_STATE = "sink_state"
  const val KEY_FILE_STATE = "file_state"

  const val KEY_ERROR_MESSAGE = "error_message"

  @Suppress("unused")
  const val KEY_SOURCE_RECEIVED_TIME = "source_received_time"

  const val SOURCE_BEACON_ACTION = "io.branch.engage.CONDUIT_SOURCE_BEACON"
  const val SINK_BEACON_ACTION = "io.branch.engage.CONDUIT_SINK_BEACON"

  /**
   * Each side queries for the other side's beacon action, so a sink looks for source beacons and a
   * source looks for sink beacons.
   */
  val WHAT_SINK_LOOKS_FOR = Intent(SOURCE_BEACON_ACTION)
  val WHAT_SOURCE_LOOKS_FOR = Intent(SINK_BEACON_ACTION)

  private const val SOURCE_PROVIDER_AUTH_SUFFIX = ".branch.engage.source.provider"
  private const val SINK_PROVIDER_AUTH_SUFFIX = ".branch.engage.sink.provider"

  const val CACHE_FILE_SUFFIX = ".catalogs"

  fun createSourceCallUri(packageName: String) =
    Uri.parse("content://${packageName}$SOURCE_PROVIDER_AUTH_SUFFIX")

  /**
   * The catalog type's string form becomes the single path segment after the authority.
   */
  fun createSourceFileUri(sourcePackageName: String, catalogType: CatalogTypeSerial) =
    Uri.parse("content://${sourcePackageName}${SOURCE_PROVIDER_AUTH_SUFFIX}/${catalogType}")

  /**
   * Uses the same path layout, keyed by the model's string form instead.
   */
  fun createSourceFileUri(sourcePackageName: String, model: EngageDataModel) =
    Uri.parse("content://${sourcePackageName}${SOURCE_PROVIDER_AUTH_SUFFIX}/${model}")


  fun createSinkCallUri(packageName: String) =
    Uri.parse("content://${packageName}$SINK_PROVIDER_AUTH_SUFFIX")

  /**
   * Method names for calls to the sink provider.
   */
  const val SINK_METHOD_PULL_NOW = "pullNow"
  const val SINK_METHOD_NOTIFY_NEW_DATA = "notifyNewData"
  const val SINK_METHOD_GET_STATE = "getSinkState"
  const val SINK_METHOD_GET_VERSION = "getSinkVersion"

  const val SOURCE_METHOD_GET_STATE = "getSourceState"
  const val SOURCE_METHOD_GET_VERSION = "getSourceVersion"

}
