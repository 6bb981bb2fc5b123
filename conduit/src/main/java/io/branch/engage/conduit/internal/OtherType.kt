package io.branch.engage.conduit.internal

/**
 * Interface for any `ContentType` subclass which accepts an arbitrary 'other' string
 * as its minor content type e.g.
 *```
 * class FooBarOther(override val otherType: String): FooBarType
 *```
 */
internal interface OtherType {
    /**
     * Written verbatim as the minor part and passed to the primary constructor on parse.
     */
    val otherType: String
}
