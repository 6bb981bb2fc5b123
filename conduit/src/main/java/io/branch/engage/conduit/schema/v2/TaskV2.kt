/*
 * Serializable task record; description, rank and finishBy may be null when decoding or encoding.
 */
package io.branch.engage.conduit.schema.v2

import kotlinx.serialization.Serializable

@Serializable
class TaskV2(
    val name: String,
    val description: String?,
    val intentUri: String,
    val rank: Long?,
    val finishBy: Long?
)
