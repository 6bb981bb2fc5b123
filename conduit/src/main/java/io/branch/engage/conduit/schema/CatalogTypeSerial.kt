/*
 * Enumerates catalog kinds, each tagged with the first model major version that accepts it; every
 * entry currently starts at version 2's major number.
 */
package io.branch.engage.conduit.schema

import io.branch.engage.conduit.schema.v2.MODEL_VERSION_2

enum class CatalogTypeSerial(val firstVersion: Int) {
    USER_LIBRARY(MODEL_VERSION_2.major),
    USER_LIBRARY_NEW(MODEL_VERSION_2.major),
    USAGE_HISTORY(MODEL_VERSION_2.major),
    QUEUE(MODEL_VERSION_2.major),
    CONTINUE(MODEL_VERSION_2.major),
    TRENDING(MODEL_VERSION_2.major),
    SUGGESTION(MODEL_VERSION_2.major),
}
