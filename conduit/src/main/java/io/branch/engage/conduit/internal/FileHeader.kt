/*
 * Encodes and decodes a fixed 22-byte header holding a version int, a data-model code byte, a
 * compression flag byte and two long timestamps, in that order. fromBytes reads the fields from a
 * given offset inside a larger array. toBytes writes them in the same order into a fresh array, so
 * the output can be read back by fromBytes at offset 0. toFormattedString renders the same fields
 * for logs.
 */
package io.branch.engage.conduit.internal

import io.branch.engage.conduit.v1.EngageDataModel
import java.nio.ByteBuffer

internal data class FileHeader(
    val version: Int,
    val dataModel: EngageDataModel,
    val isDataCompressed: Boolean,
    val sourceReceivedTime: Long,
    val sinkReceivedTime: Long
) {
    companion object {
        const val CURRENT_VERSION = 1
        /**
         * Byte layout: version at 0..3, model code at 4, flag at 5, source time at 6..13, sink
         * time at 14..21.
         */
        const val SIZE = 4 + 1 + 1 + 8 + 8  // 22 bytes

        fun fromBytes(bytes: ByteArray, offset: Int = 0): FileHeader {
            // The length check throws only when Utils.isDebug is set; otherwise ByteBuffer.wrap
            // below throws IndexOutOfBoundsException when offset plus SIZE runs past the array.
            val hasEnoughBytes = bytes.size - offset >= SIZE
            if (Utils.isDebug && !hasEnoughBytes) {
                throw AssertionError("Insufficient size of ByteArray: expected $SIZE, found ${bytes.size} for offset $offset")
            }

            // The relative reads below start at offset; ByteBuffer defaults to big-endian, the
            // same order toBytes uses.
            val byteBuffer = ByteBuffer.wrap(bytes, offset, SIZE)
            val version = byteBuffer.int
            // Model codes: 1 = user data, 3 = usage history, anything else = recommendation
            val dataModel = when (byteBuffer.get().toInt()) {
                1 -> EngageDataModel.USER_DATA
                3 -> EngageDataModel.USAGE_HISTORY
                else -> EngageDataModel.RECOMMENDATION
            }
            // Any nonzero byte reads as compressed, for example 0x05, though toBytes only ever
            // writes 1.
            val isDataCompressed = when (byteBuffer.get()) {
                0.toByte() -> false
                else -> true
            }
            val sourceReceivedTime = byteBuffer.long
            val sinkReceivedTime = byteBuffer.long

            return FileHeader(version, dataModel, isDataCompressed, sourceReceivedTime, sinkReceivedTime)
        }
    }

    fun toBytes(): ByteArray {
        val bytes = ByteArray(SIZE)
        val byteBuffer = ByteBuffer.wrap(bytes)

        byteBuffer.putInt(version)
        byteBuffer.put(
            when (dataModel) {
                EngageDataModel.USER_DATA -> 1
                EngageDataModel.USAGE_HISTORY -> 3
                // Code 2 lands in the else branch of fromBytes, so RECOMMENDATION still reads back
                // as itself.
                EngageDataModel.RECOMMENDATION -> 2
            }.toByte()
        )
        byteBuffer.put(when (isDataCompressed) {
            true -> 1.toByte()
            false -> 0.toByte()
        })
        byteBuffer.putLong(sourceReceivedTime)
        byteBuffer.putLong(sinkReceivedTime)

        return bytes
    }

    /**
     * Each timestamp appears twice, as the raw long and as the text from Strs.formatTimestamp.
     */
    fun toFormattedString(): String {
        return buildString {
            append("version=")
            append(version)
            append(", model=")
            append(dataModel)
            append(", isCompressed=")
            append(isDataCompressed)
            append(", sourceReceivedTime=")
            append(sourceReceivedTime)
            append(" (")
            append(Strs.formatTimestamp(sourceReceivedTime))
            append("), sinkReceivedTime=")
            append(sinkReceivedTime)
            append(" (")
            append(Strs.formatTimestamp(sinkReceivedTime))
            append(")")
        }
    }
}
