/*
 * Turns timestamps, durations, sizes, ratios, bundles and byte arrays into readable text with
 * fixed US formatting. The only shared state is one date formatter, locked on every use. Bundle
 * text is returned as separate lines so a nested bundle's lines, already indented one level
 * deeper, can be appended into its parent.
 */
package io.branch.engage.conduit.internal

import android.os.Bundle

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object Strs {

    /**
     * SimpleDateFormat is not thread-safe, so this single instance is only used inside a
     * synchronized block; it formats in the JVM default time zone.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val hexChars = "0123456789ABCDEF".toCharArray()

    fun formatTimestamp(timestamp: Long): String? {
        return try {
            synchronized(format) { format.format(Date(timestamp)) }
        } catch (t: Throwable) {
            null
        }
    }

    fun formatDuration(nanos: Long): String {
        // Example: 1_500_000 ns gives "1.500ms"; Locale.US keeps the dot as the decimal separator.
        return String.format(Locale.US, "%.3fms", nanos / 1_000_000.0)
    }

    fun formatMegabytes(bytes: Long): String {
        // Uses 1048576 bytes per MB, so 3145728 gives "3.00MB".
        return String.format(Locale.US, "%.2fMB", bytes / 1048576.0)
    }

    fun formatPercentage(ratio: Double): String {
        // A ratio of 0.1234 gives "12.34%"; the doubled percent sign emits a literal %.
        return String.format(Locale.US, "%.2f%%", ratio * 100.0)
    }

    /**
     * A bundle holding only key a with Int 1, at level 0, gives ["{", "  a => 1", "}"]; a null
     * bundle gives an empty array.
     */
    fun formatBundle(bundle: Bundle?, indentLevel: Int = 0): Array<String> {
        if (bundle == null) {
            return emptyArray()
        }

        val braceIndentStr = "  ".repeat(indentLevel)
        val elementIndentStr = "  ".repeat(indentLevel + 1)
        val builder = StringBuilder()
            .append(braceIndentStr)
            .append("{\n")

        for (key in bundle.keySet()) {
            val value = bundle.get(key)

            // Primitive arrays need their own contentToString overloads, and anything else is
            // treated as an object array.
            if (value != null && value.javaClass.isArray) {
                builder.append(elementIndentStr).append(key).append(" => ")
                val arrStr: String = when (value) {
                    is BooleanArray -> value.contentToString()
                    is ByteArray -> value.contentToString()
                    is CharArray -> value.contentToString()
                    is DoubleArray -> value.contentToString()
                    is FloatArray -> value.contentToString()
                    is IntArray -> value.contentToString()
                    is LongArray -> value.contentToString()
                    is ShortArray -> value.contentToString()
                    else -> (value as? Array<*>).contentToString()
                }

                builder.append(arrStr)
                builder.append("\n")

            } else if (value is Bundle && indentLevel < 4) {
                builder.append(elementIndentStr)
                    .append(key)
                    .append(" =>\n")

                // Recursion happens only while indentLevel is below 4; a deeper bundle falls to
                // the last branch and prints through toString with its class name.
                for (line in formatBundle(value, indentLevel + 1)) {
                    builder.append(line)
                    builder.append("\n")
                }

            } else if (value is String || value is Char) {
                builder.append(elementIndentStr)
                    .append(key)
                    .append(" => \"")
                    .append(value)
                    .append("\"\n")

            } else if (value is Number) {
                builder.append(elementIndentStr)
                    .append(key)
                    .append(" => ")
                    .append(value)
                    .append("\n")

            } else {
                builder.append(elementIndentStr)
                    .append(key)
                    .append(" => ")
                    .append(value)

                // A null value prints as "key => null" with no type suffix, while others get one,
                // e.g. "flag => true (Boolean)".
                if (value != null) {
                    builder.append(" (").append(value.javaClass.simpleName).append(")")
                }

                builder.append("\n")
            }
        }
        builder.append(braceIndentStr)
            .append("}\n")

        // The text always ends with a newline, so the split leaves a trailing empty entry, which
        // is dropped here.
        return builder.toString().split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()
    }

    fun encodeToHex(bytes: ByteArray): String {
        // Without this check, an empty input would ask for a CharArray of size -1.
        if (bytes.isEmpty()) {
            return ""
        }
        // Each byte takes two hex digits, with a colon between bytes, so [0x0A, 0xFF] needs 5
        // chars and gives "0A:FF".
        val chars = CharArray(bytes.size * 3 - 1)
        var idx = 0
        for (element in bytes) {
            val b = element.toInt() and 0xFF
            chars[idx++] = hexChars[b ushr 4]
            chars[idx++] = hexChars[b and 0x0F]
            // No colon follows the last byte, because idx then equals the array length.
            if (idx < chars.size) {
                chars[idx++] = ':'
            }
        }
        return String(chars)
    }
}
