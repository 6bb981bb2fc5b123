/*
 * Describes a configuration endpoint and whether request parameters are sent to it.
 */
package io.branch.engage.conduit.internal

interface ConfigUrl {
  val url: String
  val includeParamsInRequest: Boolean
}
