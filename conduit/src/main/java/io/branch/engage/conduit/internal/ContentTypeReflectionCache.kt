/*
 * Builds a lookup from each major ContentType name to its minor types by reflecting over two
 * levels of sealed subclasses. For each major type, it stores the singleton objects by simple
 * name. It also stores the subclass that implements OtherType, together with that subclass's
 * primary constructor. ContentTypeUtils reads this map to parse serialized names.
 */
package io.branch.engage.conduit.internal

import io.branch.engage.conduit.debug
import io.branch.engage.conduit.error
import io.branch.engage.conduit.log
import io.branch.engage.conduit.v1.ContentType
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.superclasses

internal object ContentTypeReflectionCache {
    data class ContentTypeReflectionDetails(
        val minorObjs: Map<String, ContentType>,
        val otherCls: KClass<out ContentType>,
        val otherCtor: KFunction<ContentType>
    )

    val reflectionCache: Map<String, ContentTypeReflectionDetails> =
        try {
            val startNanos = System.nanoTime()
            /**
             * Major types whose class has no simple name are dropped by mapNotNull.
             */
            val reflectData = ContentType::class.sealedSubclasses
                .mapNotNull { majorTypeCls ->
                    majorTypeCls.simpleName?.let { majorType ->
                        val sealedSubclasses = majorTypeCls.sealedSubclasses
                        val minorObjs = sealedSubclasses.mapNotNull { subTypeCls ->
                            val subType = subTypeCls.simpleName
                            val obj = subTypeCls.objectInstance
                            // Only object declarations with a non-blank name count as minor
                            // objects, so the Other class, having no objectInstance, is left out.
                            if (!subType.isNullOrBlank() && obj != null) subType to obj else null
                        }.toMap()

                        // superclasses lists direct supertypes including interfaces, so this picks
                        // the first subclass that directly implements OtherType.
                        val otherCls = sealedSubclasses.firstOrNull { subTypeCls -> subTypeCls.superclasses.contains(OtherType::class) }
                        val otherCtor: KFunction<ContentType>? = otherCls?.primaryConstructor

                        if (Utils.isDebug && (otherCls == null || otherCtor == null))
                            throw AssertionError("ERROR with ContentType $majorType: " +
                            "Missing 'Other' class with primary constructor: otherCls=$otherCls, otherCtor=$otherCtor")

                        majorType to ContentTypeReflectionDetails(minorObjs, otherCls!!, otherCtor!!)
                    }
                }

            val elapsedNanos = System.nanoTime() - startNanos
            log.debug("CND_-ContentTypeUtils") {
                val minorTypes = reflectData.sumOf { it.second.minorObjs.size }
                "Finished building ContentType reflection data: " +
                    "${reflectData.size} major types, $minorTypes minor types: " +
                    "elapsed=${Strs.formatDuration(elapsedNanos)}"
            }

            reflectData.toMap()
        } catch (ex: Throwable) {
            log.error("CND_-ContentTypeUtils", ex)
            emptyMap()
        }
}
