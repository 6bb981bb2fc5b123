/*
 * Checks whether an installed package is signed by a certificate the remote configuration accepts,
 * and caches the verdict per uid. Construction runs getOrUpdate for each beacon that names a
 * content provider, so the cache starts warm. Certificate hashes are hex SHA-256 digests of each
 * signer, matched as a set.
 */
package io.branch.engage.conduit

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import io.branch.engage.conduit.internal.RemoteConfiguration
import io.branch.engage.conduit.internal.Strs
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

private const val TAG = "CND_-PackageVerifier"

internal class VerificationCache(
  private val pm: PackageManager,
  private val config: RemoteConfiguration,
  beaconPackages: List<ResolveInfo> = listOf()
): IVerificationCache {

  /**
   * Keyed by uid, so packages that share a uid share the verdict of whichever package was checked
   * first.
   */
  private val verifiedUid = ConcurrentHashMap<Int, Boolean>()
  private val uidToPackage = ConcurrentHashMap<Int, String>()

  init {
    beaconPackages
      .forEach { beaconInfo ->
        if (beaconInfo.providerInfo?.packageName != null) {
          getOrUpdate(beaconInfo.providerInfo!!.packageName)
        } else {
          log.warn(TAG) { "Collect packages: Skipping non-provider beacon: ${beaconInfo}" }
        }
      }
  }

  override fun getOrUpdate(pkg: String): Boolean {
    val uid = try {
      if (android.os.Build.VERSION.SDK_INT >= 24) {
        pm.getPackageUid(pkg, 0)
      } else {
        pm.getApplicationInfo(pkg, 0).uid
      }
    } catch (e: PackageManager.NameNotFoundException) {
      log.debug(TAG) { "Failed to find uid for: ${pkg}" }
      return false
    }

    // Keeps the first package name seen for each uid.
    uidToPackage.putIfAbsent(uid, pkg)

    // computeIfAbsent needs API 24; below that, getOrPut may run the signature check more than
    // once under contention.
    return if (android.os.Build.VERSION.SDK_INT >= 24) {
      verifiedUid.computeIfAbsent(uid) {
        config.hasSignatureMatch(
          getCertHashesForPackage(pkg).toSet(),
          pkg
        )
      }
    } else {
      verifiedUid.getOrPut(uid) {
        config.hasSignatureMatch(
          getCertHashesForPackage(pkg).toSet(),
          pkg
        )
      }
    }
  }

  private fun getCertHashesForPackage(
    pkgName: String,
    digest: MessageDigest = certHashingDigest()
  ): List<String> {
    // API 28 and later read the current signers from signingInfo; older releases use the
    // deprecated signatures field.
    @Suppress("DEPRECATION") val signatures = if (android.os.Build.VERSION.SDK_INT >= 28) {
      val pkgInfo =
        pm.getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES)
      pkgInfo.signingInfo.apkContentsSigners
    } else {
      val pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES)
      pkgInfo.signatures
    }
    // One digest serves every signer, and it is reset before each hash.
    return signatures.map { sig ->
      digest.reset()
      val bs = digest.digest(sig.toByteArray())
      Strs.encodeToHex(bs)
    }
  }

  private fun certHashingDigest() = MessageDigest.getInstance("SHA-256")
}
