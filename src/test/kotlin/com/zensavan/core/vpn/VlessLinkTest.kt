/*
 * Checks VlessLink.parse on one fully decoded link, a bracketed IPv6 host and a list of malformed
 * inputs that must yield null.
 */
package com.zensavan.core.vpn

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class VlessLinkTest {
    @Test
    fun `parse reads a link with percent-encoded values and rejects the invalid forms`() {
        // The plain + in pbk stays +, the percent escapes decode, and the #My%20node fragment is
        // dropped.
        assertEquals(
            VlessLink("u-1", "cdn.example", 8443, mapOf("type" to "ws", "path" to "/ws?ed=2048", "pbk" to "a+b", "alpn" to "h2,http/1.1")),
            VlessLink.parse("vless://u-1@cdn.example:8443?type=ws&path=%2Fws%3Fed%3D2048&pbk=a+b&alpn=h2%2Chttp%2F1.1#My%20node"),
        )
        assertEquals("::1", VlessLink.parse("vless://u-1@[::1]:443")?.host)
        // Covers wrong scheme, no uuid, empty host, missing or non-numeric port, bad escape,
        // non-URI text and empty input.
        for (invalid in listOf(
            "http://u-1@cdn.example:443",
            "vless://cdn.example:443",
            "vless://u-1@:443",
            "vless://u-1@cdn.example",
            "vless://u-1@cdn.example:port",
            "vless://u-1@cdn.example:443?path=%zz",
            "not a link",
            "",
        )) {
            // The input is the assertion message, so a failure names the link.
            assertNull(VlessLink.parse(invalid), invalid)
        }
    }
}
