package com.draretor.sdk.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Request signature: HMAC-SHA256 keyed by the secret over "<timestampSeconds>." followed by the
 * uncompressed body, as lowercase hex.
 */
internal object MmpHmac {
    private const val ALGORITHM = "HmacSHA256"

    fun sign(secret: String, timestampSeconds: Long, body: ByteArray): String {
        // A new Mac for each call, because Mac instances keep state and are not thread-safe.
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), ALGORITHM))
        mac.update("$timestampSeconds.".toByteArray(Charsets.UTF_8))
        return mac.doFinal(body).joinToString(separator = "") { "%02x".format(it) }
    }
}
