/*
 * Turns package names into salted SHA-256 hex digests, the form in which the remote configuration
 * keys packages.
 */
@file:JvmName("RemoteConfigurationKt")

package io.branch.engage.conduit.internal

import java.security.MessageDigest

private const val SALT = "N4o9be%x2YUaW3VC:"

private fun getPackageHashingDigest(): MessageDigest = MessageDigest.getInstance("SHA-256")

internal fun String.toPackageHash(digest: MessageDigest = getPackageHashingDigest()): String {
    // Reset so that a caller-supplied digest holding earlier input still hashes only this string.
    digest.reset()
    val result = digest.digest("$SALT$this".toByteArray())

    return Strs.encodeToHex(result)
}
