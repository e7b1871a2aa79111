/*
 * Checks that build maps link query parameters into streamSettings, and that every config carries
 * the fixed tun inbound.
 */
package com.zensavan.core.vpn

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals

class XrayConfigBuilderTest {
    /**
     * Builds a config for a link to h.example:443 with the given query, asserts the inbound, and
     * returns the first outbound's streamSettings.
     */
    private fun streamSettings(query: String): JsonElement {
        // The !! holds only because every query used here parses; a null from parse would fail
        // here.
        val config = Json.parseToJsonElement(XrayConfigBuilder.build(VlessLink.parse("vless://u-1@h.example:443?$query")!!))
        assertEquals(
            Json.parseToJsonElement("""[{"protocol":"tun","settings":{"name":"zensavan0","MTU":1500}}]"""),
            config.jsonObject["inbounds"],
        )
        return config.jsonObject["outbounds"]!!.jsonArray[0].jsonObject["streamSettings"]!!
    }

    @Test
    fun `build maps transport and security parameters and leaves missing ones out`() {
        // JsonObject equality ignores key order, so these checks compare content, unlike the
        // daemon test's regex. Here fp is absent, so tlsSettings has no fingerprint.
        assertEquals(
            Json.parseToJsonElement(
                """{"network":"ws","security":"tls","wsSettings":{"path":"/ws","headers":{"Host":"cdn.example"}},
                "tlsSettings":{"serverName":"cdn.example","alpn":["h2","http/1.1"]}}""",
            ),
            streamSettings("type=ws&security=tls&path=%2Fws&host=cdn.example&sni=cdn.example&alpn=h2,http/1.1"),
        )
        // Every reality parameter is present and renamed; spx=%2F decodes to /.
        assertEquals(
            Json.parseToJsonElement(
                """{"network":"grpc","security":"reality","grpcSettings":{"serviceName":"svc"},
                "realitySettings":{"serverName":"r.example","fingerprint":"chrome","publicKey":"PBK","shortId":"ab","spiderX":"/"}}""",
            ),
            streamSettings("type=grpc&serviceName=svc&security=reality&sni=r.example&fp=chrome&pbk=PBK&sid=ab&spx=%2F"),
        )
        // An empty query gives the tcp and none defaults with no settings objects at all.
        assertEquals(Json.parseToJsonElement("""{"network":"tcp","security":"none"}"""), streamSettings(""))
    }
}
