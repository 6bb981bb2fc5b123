package io.branch.engage.conduit.schema.v1

/**
 * Renaming or reordering constants changes their names or ordinals, which stored or serialized
 * values may rely on.
 */
enum class EngageDataModel {
    USER_DATA,
    /*
    Global view of recently consumed content
    */
    USAGE_HISTORY,

    /*
    Brand-directed recommendations, e.g Leanback,
    and optional top level category.
    */
    RECOMMENDATION
}
