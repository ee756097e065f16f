package com.draretor.sdk

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID

/**
 * RFC 9562 version 7 UUIDs: a 48-bit Unix time in milliseconds, then random bits, so ids sort by
 * creation time.
 */
internal object UuidV7 {
    private val random = SecureRandom()

    fun generate(nowMs: Long): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        for (index in 0 until 6) {
            // Big-endian timestamp: byte 0 takes bits 47..40 and byte 5 takes bits 7..0. Bits of
            // nowMs above 47 are dropped.
            bytes[index] = (nowMs ushr (40 - 8 * index)).toByte()
        }
        // Version 7 in the high nibble of byte 6, variant 0b10 in the top bits of byte 8.
        bytes[6] = (bytes[6].toInt() and 0x0f or 0x70).toByte()
        bytes[8] = (bytes[8].toInt() and 0x3f or 0x80).toByte()
        val buffer = ByteBuffer.wrap(bytes)
        // The first long read is the most significant half.
        return UUID(buffer.long, buffer.long).toString()
    }
}
