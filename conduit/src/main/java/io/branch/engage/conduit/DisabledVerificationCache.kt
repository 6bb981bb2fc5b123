/*
 * Cache implementation that reports false for every package and keeps no state.
 */
package io.branch.engage.conduit

internal object DisabledVerificationCache : IVerificationCache {
    override fun getOrUpdate(pkg: String): Boolean = false
}
