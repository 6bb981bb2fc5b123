/*
 * Encodes and decodes a fixed-size binary header in big-endian order, the ByteBuffer default.
 * toBytes writes the fields in one order and fromBytes reads them back in that same order,
 * starting at any offset, so the two must change together. toFormattedString prints every field
 * and shows each timestamp both raw and formatted by Strs.
 */
package io.branch.engage.conduit.v1

import io.branch.engage.conduit.internal.Strs
import io.branch.engage.conduit.internal.Utils
import java.nio.ByteBuffer

internal
data class FileHeader(
    val version: Int,
    val dataModel: EngageDataModel,
    val isDataCompressed: Boolean,
    val sourceReceivedTime: Long,
    val sinkReceivedTime: Long
) {
    /**
     * The result is always SIZE (22) bytes: bytes 0–3 hold the version, byte 4 the model code,
     * byte 5 the compression flag, bytes 6–13 the source time and bytes 14–21 the sink time.
     */
    fun toBytes(): ByteArray {
        val headerBuffer = ByteArray(SIZE)
        val buffer = ByteBuffer.wrap(headerBuffer)

        buffer.putInt(version)

        // The codes do not follow the enum's declaration order (RECOMMENDATION is 2 and
        // USAGE_HISTORY is 3). They must match the decoding in fromBytes.
        buffer.put(
            when (dataModel) {
                EngageDataModel.USER_DATA -> 0x1
                EngageDataModel.USAGE_HISTORY -> 0x3
                EngageDataModel.RECOMMENDATION -> 0x2
            }.toByte()
        )

        buffer.put(
            when (isDataCompressed) {
                true -> 0x1
                false -> 0x0
            }.toByte()
        )

        buffer.putLong(sourceReceivedTime)

        buffer.putLong(sinkReceivedTime)

        return headerBuffer
    }

    fun toFormattedString(): String =
        "version=$version, " +
            "model=$dataModel, " +
            "isCompressed=$isDataCompressed, " +
            "sourceReceivedTime=$sourceReceivedTime (${Strs.formatTimestamp(sourceReceivedTime)}), " +
            "sinkReceivedTime=$sinkReceivedTime (${Strs.formatTimestamp(sinkReceivedTime)})"

    companion object {
        const val CURRENT_VERSION = 1

        // Version(4) + DataModel(1) + IsCompressed(1) + SrcTime(8) + SinkTime(8)
        const val SIZE = Int.SIZE_BYTES + Byte.SIZE_BYTES + Byte.SIZE_BYTES + Long.SIZE_BYTES + Long.SIZE_BYTES

        fun fromBytes(bytes: ByteArray, offset: Int = 0): FileHeader {
            val hasEnoughBytes = (bytes.size - offset) >= SIZE
            // Size check is only enforced in debug builds
            if (Utils.isDebug && !hasEnoughBytes) {
                throw AssertionError(
                    "Insufficient size of ByteArray: expected $SIZE, found ${bytes.size} for offset $offset"
                )
            }

            // Without the debug check, wrap itself throws IndexOutOfBoundsException when fewer
            // than SIZE bytes follow offset. Reads begin at offset, so a header at offset 10 spans
            // indices 10–31.
            val buffer = ByteBuffer.wrap(bytes, offset, SIZE)
            val version = buffer.int
            val model = when (buffer.get().toInt()) {
                0x1 -> EngageDataModel.USER_DATA
                0x3 -> EngageDataModel.USAGE_HISTORY
                else -> EngageDataModel.RECOMMENDATION
            }
            // Any non-zero byte counts as compressed, not only 0x1.
            val compressed = buffer.get() != 0.toByte()
            val sourceTime = buffer.long
            val sinkTime = buffer.long

            return FileHeader(
                version = version,
                dataModel = model,
                isDataCompressed = compressed,
                sourceReceivedTime = sourceTime,
                sinkReceivedTime = sinkTime
            )
        }
    }
}
