/*
 * Names three data model categories: user data, usage history and recommendations.
 */
package io.branch.engage.conduit.v1

enum class EngageDataModel {
    USER_DATA,
    USAGE_HISTORY,
    RECOMMENDATION,
}
