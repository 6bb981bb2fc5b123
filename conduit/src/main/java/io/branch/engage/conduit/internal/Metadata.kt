/*
 * Serializable record holding a last-updated timestamp stored as a Long.
 */
package io.branch.engage.conduit.internal

import kotlinx.serialization.Serializable

@Serializable
data class Metadata(val lastUpdatedOn: Long)
