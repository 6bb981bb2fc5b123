/*
 * Packs a model version into one Long: the major number sits in bits 32 to 62, the minor in the
 * low 32 bits, and the top bit marks an unstable version. For example, ofStable(2, 3) prints as
 * "2.3" and ofUnstable(2, 3) as "2.3+".
 */
package io.branch.engage.conduit.schema

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class ModelVersion(@Contextual val packedVersion: Long) {
  val major: Int get() = ((packedVersion ushr 32).toInt() and Int.MAX_VALUE)
  /**
   * The mask drops bit 31, so only non-negative minors come back unchanged.
   */
  val minor: Int get() = (packedVersion and Int.MAX_VALUE.toLong()).toInt()

  // The top bit is set for unstable versions.
  val isStable: Boolean get() = (packedVersion ushr 63) == 0L

  override fun toString(): String =
    "${major}.${minor}" + if (isStable) "" else "+"

  companion object {
    /**
     * Masking the major keeps it out of the top bit, so a stable version never reads as unstable.
     */
    fun ofStable(major: Int, minor: Int) =
      ModelVersion(((major and Int.MAX_VALUE).toLong() shl 32) or (minor.toLong() and 0xffffffff))

    fun ofUnstable(major: Int, minor: Int) =
      ModelVersion(Long.MIN_VALUE or ((major and Int.MAX_VALUE).toLong() shl 32) or (minor.toLong() and 0xffffffff))
  }
}
