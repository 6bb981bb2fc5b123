/*
 * Defines the health alerts raised about serialized catalog data. Each subtype fixes its own
 * HealthLevel, so callers read the severity from level rather than choosing it.
 * NegativeOrZeroTimestamp is the only subtype marked as auto-corrected.
 */
package io.branch.engage.conduit.source.internal

/**
 * Represents an alert relating to serialized catalog data.
 */
sealed class Message(val level: HealthLevel, internal val wasAutoCorrected: Boolean = false) {

    data class MissingRequiredField(val field: String) :
        Message(HealthLevel.ERROR)

    data class TimeHasStrangeValue(val field: String) :
        Message(HealthLevel.WARN)

    data class NegativeOrZeroTimestamp(val field: String) :
        Message(HealthLevel.WARN, wasAutoCorrected = true)

    data class ApproachingHardLimitOfItems(val current: Int, val limit: Int) :
        Message(HealthLevel.WARN)

    data class DroppingExcessItems(val idsDropped: List<String>) :
        Message(HealthLevel.WARN)

    object NoValidItemsInCatalog : Message(HealthLevel.WARN)

    object MalformedId : Message(HealthLevel.ERROR)

    data class UnrecognizedTypeInWhen(val className: String) : Message(HealthLevel.ERROR) {
        /**
         * Keeps only the simple name, so a class Foo in any package gives className "Foo".
         */
        constructor(clazz: Class<*>) : this(className = clazz.simpleName)
    }

}
