/*
 * Contract for answering a boolean verification query for each package name.
 */
package io.branch.engage.conduit

internal interface IVerificationCache {
    fun getOrUpdate(pkg: String): Boolean
}
