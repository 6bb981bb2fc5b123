package io.branch.engage.conduit.source

/**
 * Simply map the [EngageDataState] interface struct into a simple [SubmissionResult]
 */
fun EngageDataState.toSubmissionResult() =
    SubmissionResult(
        setOf(EngageDataState.SubmitStatus.PENDING, EngageDataState.SubmitStatus.SUBMITTED)
            .contains(submitStatus)
    )
