/*
 * Sealed image source; WebUrl pairs a URL with an aspect ratio given as an integer pair.
 */
package io.branch.engage.conduit.source

sealed class Image {
    class WebUrl(val url: String, val aspectRatio: Pair<Int, Int>): Image()
}
