/*
 * Fixed set of seven catalog categories, from user library to suggestions.
 */
package io.branch.engage.conduit.v1

enum class CatalogSerialType {
    USER_LIBRARY,
    USER_LIBRARY_NEW,
    USAGE_HISTORY,
    QUEUE,
    CONTINUE,
    TRENDING,
    SUGGESTION,
}
