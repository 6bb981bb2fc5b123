/*
 * Declares a type exposing a string-valued otherType property.
 */
package io.branch.engage.conduit.schema

interface OtherType {
  val otherType: String
}
