package io.branch.engage.conduit.internal

import kotlinx.serialization.Serializable

/**
 * Information about the state of the last run of the periodic task.
 */
@Serializable
data class PeriodicExecutionInfo(
    /**
     * The time of the last run
     */
    val lastRun: Long,

    /**
     * If the execution of the process was successful or not.
     */
    val wasSuccess: Boolean
)
