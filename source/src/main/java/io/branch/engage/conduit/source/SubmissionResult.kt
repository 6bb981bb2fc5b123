/*
 * Holds only whether a submission succeeded, as one read-only flag.
 */
package io.branch.engage.conduit.source

public class SubmissionResult(public val isSuccess: Boolean)
