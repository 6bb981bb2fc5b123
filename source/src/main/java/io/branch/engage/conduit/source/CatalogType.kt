/*
 * Lists the catalog kinds a submission can hold and maps each one one-to-one onto the serialized
 * schema enum.
 */
package io.branch.engage.conduit.source

import io.branch.engage.conduit.schema.CatalogTypeSerial

enum class CatalogType {
    CONTINUE,
    TRENDING,
    QUEUE,
    USAGE_HISTORY,
    SUGGESTION,
    USER_LIBRARY,
    USER_LIBRARY_NEW,
    ;

    internal fun toSerial(): CatalogTypeSerial {
        // The when is exhaustive with no else branch, so a new constant without a mapping fails to
        // compile.
        return when (this) {
            CONTINUE -> CatalogTypeSerial.CONTINUE
            TRENDING -> CatalogTypeSerial.TRENDING
            QUEUE -> CatalogTypeSerial.QUEUE
            USAGE_HISTORY -> CatalogTypeSerial.USAGE_HISTORY
            SUGGESTION -> CatalogTypeSerial.SUGGESTION
            USER_LIBRARY -> CatalogTypeSerial.USER_LIBRARY
            USER_LIBRARY_NEW -> CatalogTypeSerial.USER_LIBRARY_NEW
        }
    }
}
