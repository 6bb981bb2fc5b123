/*
 * Returns the URL of an Image; the when lists only WebUrl.
 */
package io.branch.engage.conduit.source

fun Image.toUrl(): String =
    when (this) {
        is Image.WebUrl -> this.url
    }
