package io.branch.engage.conduit

/**
 * Consulted before the verification cache, so a non-null answer is final for that package.
 */
interface PackageVerifierOverrides {
    /**
     * @return true if this package should be verified. false if this package should be rejected. null if this package
     * has no override and should be validated normally.
     */
    fun checkPackage(packageName: String): Boolean?
}
