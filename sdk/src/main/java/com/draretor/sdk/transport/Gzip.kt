/*
 * Gzip-compresses a byte array in memory, exposed to Java as EventTransportKt.
 */
@file:JvmName("EventTransportKt")

package com.draretor.sdk.transport

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

fun gzip(bytes: ByteArray): ByteArray {
    val output = ByteArrayOutputStream()
    // Closing the stream writes the gzip trailer before the bytes are read.
    GZIPOutputStream(output).use { it.write(bytes) }
    return output.toByteArray()
}
