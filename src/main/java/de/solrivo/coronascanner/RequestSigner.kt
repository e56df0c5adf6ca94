package de.solrivo.coronascanner

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs a request with the API secret: an HMAC-SHA256 over the URL, the timestamp and the
 * parameters sorted by name (one "name=value" a line), keyed with the secret.
 */
object RequestSigner {

    fun createHeaders(url: String, params: Map<String, String?>, apiSecret: String): Map<String, String> {
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val content = buildString {
            append(url).append("\n").append(timestamp)
            for (name in params.keys.sorted()) {
                append("\n").append(name).append("=").append(params[name])
            }
        }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(apiSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val signature = mac.doFinal(content.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        return mapOf("X-Timestamp" to timestamp, "X-Signature" to signature)
    }
}
