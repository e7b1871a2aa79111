package com.zensavan.core.vpn

import java.net.URI
import java.net.URLDecoder

/**
 * A VLESS share link, `vless://<uuid>@<host>:<port>?<params>#<name>`, with its query parameters percent-decoded.
 */
data class VlessLink(
    val uuid: String,
    val host: String,
    val port: Int,
    val params: Map<String, String>,
) {
    companion object {
        /** Returns null for anything that is not a VLESS link with a uuid, a host and a numeric port. */
        fun parse(link: String): VlessLink? = try {
            val uri = URI(link)
            val uuid = uri.userInfo
            val host = uri.host
            // uri.port is -1 when the link gives no port, and that is rejected here.
            if (!uri.scheme.equals("vless", ignoreCase = true) || uuid.isNullOrBlank() || host.isNullOrBlank() || uri.port < 0) {
                null
            } else {
                // rawQuery keeps the escapes, so an encoded '&' or '=' inside a value does not
                // split the pair. A pair without '=' maps to an empty value.
                val params = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                    decode(pair.substringBefore('=')) to decode(pair.substringAfter('=', ""))
                }
                // URI keeps an IPv6 host in brackets, e.g. "[::1]", and they are stripped to
                // "::1".
                VlessLink(uuid, host.removeSurrounding("[", "]"), uri.port, params)
            }
        } catch (_: Exception) {
            // A malformed escape such as %zz makes URLDecoder throw, which ends here.
            null
        }

        // Percent-decoding only: a '+' stays a '+'.
        private fun decode(value: String): String = URLDecoder.decode(value.replace("+", "%2B"), Charsets.UTF_8)
    }
}
