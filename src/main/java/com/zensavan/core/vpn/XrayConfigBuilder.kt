/*
 * Turns either a parsed VlessLink or a local SOCKS port into a complete xray JSON config string.
 * Both public entry points build only the outbound object and pass it to config, which adds the
 * same tun inbound each time. build reads the link's query parameters: type picks the transport
 * and security picks the encryption layer. Settings objects are written only for ws or grpc and
 * for tls or reality; other values pass through as bare strings. Short link parameter names such
 * as sni, fp, pbk, sid and spx are renamed to xray field names through putParams.
 */
package com.zensavan.core.vpn

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builds the xray config the daemon runs: a tun inbound that creates the device the daemon routes
 * into, and one outbound.
 */
object XrayConfigBuilder {
    /**
     * XrayConfigBuilderTest asserts this exact name in the inbound, so changing it means changing
     * the test.
     */
    private const val TUN_NAME = "zensavan0"

    /**
     * Never rejects a link: an unknown type or security value still yields a config, with only
     * network and security set in streamSettings.
     */
    fun build(link: VlessLink): String {
        val p = link.params
        // An absent type falls back to tcp, which matches no branch below, so a plain link gets no
        // transport settings object.
        val network = p["type"] ?: "tcp"
        val security = p["security"] ?: "none"
        return config(buildJsonObject {
            put("protocol", "vless")
            putJsonObject("settings") {
                putJsonArray("vnext") {
                    addJsonObject {
                        put("address", link.host)
                        put("port", link.port)
                        putJsonArray("users") {
                            addJsonObject {
                                put("id", link.uuid)
                                // encryption defaults to none, so the users entry always carries
                                // this key even when the link omits it.
                                put("encryption", p["encryption"] ?: "none")
                                // Copied only when present, e.g. flow=xtls-rprx-vision becomes
                                // "flow":"xtls-rprx-vision".
                                putParams(p, "flow" to "flow")
                            }
                        }
                    }
                }
            }
            putJsonObject("streamSettings") {
                put("network", network)
                put("security", security)
                when (network) {
                    "ws" -> putJsonObject("wsSettings") {
                        putParams(p, "path" to "path")
                        // The host parameter becomes an HTTP Host header only; the dialled address
                        // stays link.host.
                        p["host"]?.let { host -> putJsonObject("headers") { put("Host", host) } }
                    }
                    "grpc" -> putJsonObject("grpcSettings") { putParams(p, "serviceName" to "serviceName") }
                }
                when (security) {
                    "tls" -> putJsonObject("tlsSettings") {
                        // sni and fp map to serverName and fingerprint independently, so either
                        // may appear without the other.
                        putParams(p, "serverName" to "sni", "fingerprint" to "fp")
                        // Split on commas without trimming: h2,http/1.1 becomes ["h2","http/1.1"].
                        p["alpn"]?.let { alpn -> putJsonArray("alpn") { alpn.split(',').forEach { add(it) } } }
                    }
                    "reality" -> putJsonObject("realitySettings") {
                        // Reality takes no alpn; an alpn parameter on a reality link is ignored.
                        putParams(
                            p,
                            "serverName" to "sni",
                            "fingerprint" to "fp",
                            "publicKey" to "pbk",
                            "shortId" to "sid",
                            "spiderX" to "spx",
                        )
                    }
                }
            }
        })
    }

    fun buildSocksOutbound(socksPort: Int): String = config(buildJsonObject {
        put("protocol", "socks")
        putJsonObject("settings") {
            putJsonArray("servers") {
                addJsonObject {
                    put("address", "127.0.0.1")
                    put("port", socksPort)
                }
            }
        }
    })

    /**
     * Serializes compactly in insertion order; ZensaVanDaemonTest finds the socks port with a
     * regex over this exact key order, so reordering keys or adding whitespace breaks it.
     */
    private fun config(outbound: JsonObject): String = buildJsonObject {
        putJsonArray("inbounds") {
            addJsonObject {
                put("protocol", "tun")
                putJsonObject("settings") {
                    put("name", TUN_NAME)
                    put("MTU", 1500)
                }
            }
        }
        putJsonArray("outbounds") { add(outbound) }
    }.toString()

    /** Puts each `key to param` whose link parameter is present; a missing one is left out. */
    private fun JsonObjectBuilder.putParams(params: Map<String, String>, vararg keys: Pair<String, String>) {
        for ((key, param) in keys) params[param]?.let { put(key, it) }
    }
}
