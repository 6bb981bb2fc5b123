package io.branch.engage.conduit.source.internal

/**
 * Represents the status of a serialized object, used in health messages.
 */
enum class HealthLevel {

    /** Everything is good! */
    INFO,

    /** Warning. */
    WARN,

    /** Dropped data or malformed serialization has occurred. */
    ERROR

}
