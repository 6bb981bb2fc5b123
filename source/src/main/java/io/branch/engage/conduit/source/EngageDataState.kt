/*
 * Records one catalog type's submission outcome: a status, plus an optional file size, last-submit
 * time and error, each defaulting to null.
 */
package io.branch.engage.conduit.source

import io.branch.engage.conduit.schema.CatalogTypeSerial

data class EngageDataState(
    val catalogType: CatalogTypeSerial,
    val submitStatus: SubmitStatus,
    val fileSize: Long? = null,
    val lastSubmitted: Long? = null,
    val error: Throwable? = null,
) {
    enum class SubmitStatus {
        SUBMITTED,
        PENDING,
        NO_DATA,
        ERROR,
        ;
    }
}
