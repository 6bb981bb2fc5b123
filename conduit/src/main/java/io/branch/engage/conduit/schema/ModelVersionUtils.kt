/*
 * Stores and reads a ModelVersion in Bundles and URIs under two keys: "version" holds the major
 * number as text and "full_version" holds the packed Long. Both writers set both keys. Readers
 * prefer "full_version" and otherwise fall back to "version", which gives an unstable version with
 * minor 0.
 */
package io.branch.engage.conduit.schema

import android.net.Uri
import android.os.Bundle

object ModelVersionUtils {
  /**
   * Long.MAX_VALUE serves as the absent marker for "full_version".
   */
  fun Bundle.getModelVersion(): ModelVersion? =
    getLong("full_version", Long.MAX_VALUE).let { fullVersion ->
      if (fullVersion != Long.MAX_VALUE)
        ModelVersion(fullVersion)
      else
        getString("version")?.toIntOrNull()?.let { majorVer -> ModelVersion.ofUnstable(majorVer, 0) }
    }

  fun Bundle.withModelVersion(version: ModelVersion): Bundle = also {
    putString("version", version.major.toString())
    putLong("full_version", version.packedVersion)
  }

  /**
   * A "full_version" that does not parse as base-10 falls through to "version".
   */
  fun fromUri(uri: Uri): ModelVersion? =
    uri.getQueryParameter("full_version")?.toLongOrNull(10)?.let { fullVersion ->
      ModelVersion(fullVersion)
    } ?: uri.getQueryParameter("version")?.toIntOrNull(10)?.let { majorVer ->
      ModelVersion.ofUnstable(majorVer, 0)
    }

  fun Uri.Builder.appendVersionParameters(version: ModelVersion): Uri.Builder = apply {
    appendQueryParameter("version", version.major.toString())
    appendQueryParameter("full_version", version.packedVersion.toString())
  }
}
