/*
 * Declares only a private TAG constant, under the JVM class name ContentTypeUtilsKt.
 */
@file:JvmName("ContentTypeUtilsKt")

package io.branch.engage.conduit.schema

private const val TAG = "CND_-ContentTypeUtils"
