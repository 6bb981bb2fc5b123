/*
 * Overrides implementation whose check returns null for every package.
 */
package io.branch.engage.conduit

internal object EmptyPackageVerifierOverrides : PackageVerifierOverrides {
    override fun checkPackage(packageName: String): Boolean? = null
}
