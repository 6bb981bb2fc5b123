// Stand-in for bundleOf of androidx.core:core-ktx. That library is published only as an Android
// AAR, which a Maven build cannot put on the compile class path; in an Android build the real
// androidx.core replaces this file. Holds the value types the library passes: Boolean and String.
@file:JvmName("BundleKt")

package androidx.core.os

import android.os.Bundle

fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle = Bundle(pairs.size).apply {
    for ((key, value) in pairs) {
        // Only Boolean, String and null values are stored. Int, Long and other types throw here,
        // while androidx bundleOf accepts them.
        when (value) {
            is Boolean -> putBoolean(key, value)
            is String? -> putString(key, value)
            else -> throw IllegalArgumentException("Illegal value type ${value.javaClass.name} for key \"$key\"")
        }
    }
}
