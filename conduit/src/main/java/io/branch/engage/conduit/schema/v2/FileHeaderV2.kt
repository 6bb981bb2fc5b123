/*
 * Encodes and decodes a fixed-size binary header: fromBytes reads the fields from an array at an
 * offset in the same order that toBytes writes them, using ByteBuffer's default big-endian order.
 * Catalog type is stored as its enum ordinal, so reordering CatalogTypeSerial changes what
 * existing headers decode to.
 */
package io.branch.engage.conduit.schema.v2

import io.branch.engage.conduit.internal.Strs
import io.branch.engage.conduit.internal.Utils
import io.branch.engage.conduit.schema.CatalogTypeSerial
import io.branch.engage.conduit.schema.ModelVersion
import java.nio.ByteBuffer

/**
 * Bytes  0-7: version as Long
 *        8-9: catalogType as Short
 *       10-10: isDataCompressed as Byte
 *       11-18: sourceReceivedTime as Long
 *       19-26: sinkReceivedTime as Long
 */
internal data class FileHeaderV2(
    val version: ModelVersion,
    val catalogType: CatalogTypeSerial,
    val isDataCompressed: Boolean,
    val sourceReceivedTime: Long,
    val sinkReceivedTime: Long
) {
    companion object {
        val VERSION = MODEL_VERSION_2
        /**
         * 8 + 2 + 1 + 16 = 27 bytes, matching the layout above.
         */
        const val SIZE = Long.SIZE_BYTES + Short.SIZE_BYTES + 1 + 2 * Long.SIZE_BYTES

        private const val BYTE_COMPRESSED: Byte = 0x01
        private const val BYTE_UNCOMPRESSED: Byte = 0x00

        /**
         * Any nonzero flag byte decodes as compressed, and an out-of-range catalog ordinal throws
         * from the values() lookup.
         */
        fun fromBytes(bytes: ByteArray, offset: Int = 0): FileHeaderV2 {
            val hasEnoughBytes = bytes.size - offset >= SIZE
            // Debug builds fail early with the sizes in the message, while release builds rely on
            // wrap's bounds check below.
            if (Utils.isDebug && !hasEnoughBytes) {
                throw AssertionError(
                    "Insufficient size of ByteArray: expected $SIZE, found ${bytes.size} for offset $offset"
                )
            }
            val buff = ByteBuffer.wrap(bytes, offset, SIZE)
            // the explicit length makes wrap throw if there are not enough bytes to build a header
            return FileHeaderV2(
                ModelVersion(buff.getLong()),
                CatalogTypeSerial.values()[buff.getShort().toInt()],
                buff.get() != BYTE_UNCOMPRESSED,
                buff.getLong(),
                buff.getLong()
            )
        }
    }

    fun toBytes(): ByteArray {
        val bytes = ByteArray(SIZE)
        val buff = ByteBuffer.wrap(bytes)
        // The write order must match the order fromBytes reads, or round-tripping breaks.
        buff.putLong(version.packedVersion)
        buff.putShort(catalogType.ordinal.toShort())
        buff.put(if (isDataCompressed) BYTE_COMPRESSED else BYTE_UNCOMPRESSED)
        buff.putLong(sourceReceivedTime)
        buff.putLong(sinkReceivedTime)
        return bytes
    }

    fun toFormattedString(): String {
        return "version=$version, catalogType=$catalogType, isCompressed=$isDataCompressed, receivedBySourceTime=$sourceReceivedTime (${Strs.formatTimestamp(sourceReceivedTime)}), receivedAtSinkTime=$sinkReceivedTime (${Strs.formatTimestamp(sinkReceivedTime)})"
    }
}
