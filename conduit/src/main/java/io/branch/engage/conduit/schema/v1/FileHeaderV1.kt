/*
 * Converts a fixed-size binary header to and from bytes: the format version, the data model, a
 * compression flag, and the source and sink receive times. toBytes and fromBytes write and read
 * the fields in the same order, using ByteBuffer's default big-endian byte order, so any change to
 * one must be mirrored in the other and in SIZE.
 */
package io.branch.engage.conduit.schema.v1

import io.branch.engage.conduit.internal.Strs
import io.branch.engage.conduit.internal.Utils
import java.nio.ByteBuffer

internal data class FileHeaderV1(
    val version: Int,
    val dataModel: EngageDataModel,
    val isDataCompressed: Boolean,
    /** [sourceReceivedTime] is the time when the source *received* the data */
    val sourceReceivedTime: Long,
    /** [sinkReceivedTime] is the time when the sink *received* the data */
    val sinkReceivedTime: Long
) {
    fun toBytes(): ByteArray {
        val bytes = ByteArray(SIZE)
        val buff = ByteBuffer.wrap(bytes)
        buff.putInt(version)
        // Each data model is written as one byte code; fromBytes must map these same codes back.
        buff.put(when (dataModel) {
            EngageDataModel.USER_DATA -> BYTE_USER_DATA
            EngageDataModel.USAGE_HISTORY -> BYTE_USAGE_HISTORY
            EngageDataModel.RECOMMENDATION -> BYTE_RECOMMENDATION
        })
        buff.put(if (isDataCompressed) BYTE_COMPRESSED else BYTE_UNCOMPRESSED)
        buff.putLong(sourceReceivedTime)
        buff.putLong(sinkReceivedTime)
        return bytes
    }

    fun toFormattedString(): String {
        return "version=$version, " +
                "model=$dataModel, " +
                "isCompressed=$isDataCompressed, " +
                "sourceReceivedTime=$sourceReceivedTime (${Strs.formatTimestamp(sourceReceivedTime)}), " +
                "sinkReceivedTime=$sinkReceivedTime (${Strs.formatTimestamp(sinkReceivedTime)})"
    }

    companion object {
        private const val BYTE_USER_DATA = 0x01.toByte()
        private const val BYTE_USAGE_HISTORY = 0x03.toByte()
        private const val BYTE_RECOMMENDATION = 0x02.toByte()

        private const val BYTE_COMPRESSED = 0x01.toByte()
        private const val BYTE_UNCOMPRESSED = 0x00.toByte()

        const val VERSION = 1

        /**
         * 22 bytes in total: a 4-byte Int version, one model byte, one compression byte, and two
         * 8-byte Long timestamps.
         */
        const val SIZE = 4 + 1 + 1 + 8 + 8

        @Suppress("SameParameterValue")
        fun fromBytes(bytes: ByteArray, offset: Int = 0): FileHeaderV1 {
            val hasEnoughBytes = bytes.size - offset >= SIZE
            // Size is only asserted in debug builds
            if (Utils.isDebug && !hasEnoughBytes) {
                throw AssertionError("Insufficient size of ByteArray: expected $SIZE, found ${bytes.size} for offset $offset")
            }
            // In non-debug builds there is no size check, so if fewer than SIZE bytes remain after
            // offset, ByteBuffer.wrap throws IndexOutOfBoundsException.
            val buff = ByteBuffer.wrap(bytes, offset, SIZE)

            val version = buff.getInt()
            // Any unrecognized model byte is read as RECOMMENDATION, so unknown codes are never
            // rejected.
            val dataModel = when (buff.get()) {
                BYTE_USER_DATA -> EngageDataModel.USER_DATA
                BYTE_USAGE_HISTORY -> EngageDataModel.USAGE_HISTORY
                else -> EngageDataModel.RECOMMENDATION
            }
            // Any nonzero byte counts as compressed, not only BYTE_COMPRESSED.
            val isCompressed = buff.get() != BYTE_UNCOMPRESSED
            val sourceReceivedTime = buff.getLong()
            val sinkReceivedTime = buff.getLong()

            return FileHeaderV1(
                version = version,
                dataModel = dataModel,
                isDataCompressed = isCompressed,
                sourceReceivedTime = sourceReceivedTime,
                sinkReceivedTime = sinkReceivedTime
            )
        }
    }
}
