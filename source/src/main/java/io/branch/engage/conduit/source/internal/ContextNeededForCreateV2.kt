/*
 * Holds the catalog type for v2 creation and turns an Intent into an intent:-scheme URI string.
 */
package io.branch.engage.conduit.source.internal

import android.content.Intent

import io.branch.engage.conduit.source.CatalogType

class ContextNeededForCreateV2(
    val catalogType: CatalogType,
) {
    fun intentToString(intent: Intent): String = intent.toUri(
        Intent.URI_INTENT_SCHEME
    )
}
