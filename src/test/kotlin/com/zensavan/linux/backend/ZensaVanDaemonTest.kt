/*
 * Drives the daemon end to end over its local HTTP API: status, connect by VLESS link or custom
 * node, disconnect and error reporting. The companion starts the daemon once through main() and
 * launches a stub custom-node process, whose first stdout line is read as its port. All tests
 * share that daemon, node and config directory, so each test that connects also disconnects.
 * Checks read back xray_config.json to see what the daemon wrote.
 */
package com.zensavan.linux.backend

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Runs the daemon through its own main(), inside the private network namespace that surefire's JVM runs in. */
class ZensaVanDaemonTest {
    companion object {
        /**
         * System.getenv returns null when ZENSAVAN_CONFIG_DIR is unset, and Path.of then throws,
         * failing class initialisation.
         */
        private val config = Path.of(System.getenv("ZENSAVAN_CONFIG_DIR"))
        private val http = HttpClient.newHttpClient()
        private lateinit var node: Process
        private var nodePort = 0

        @BeforeAll
        @JvmStatic
        fun start() {
            ZensaVanDaemon.main(emptyArray())
            // connectCustom must send the token s3cret to be accepted; the refusal test sends
            // wrong.
            node = ProcessBuilder("stubs/custom-node", "0", "s3cret").start()
            nodePort = node.inputStream.bufferedReader().readLine().toInt()
        }

        @AfterAll
        @JvmStatic
        fun stopNode() = node.destroy()
    }

    /**
     * Sends GET when body is null and POST otherwise, which is why /disconnect passes an empty
     * string.
     */
    private fun call(path: String, body: String? = null): String {
        val uri = URI("http://127.0.0.1:${System.getenv("ZENSAVAN_DAEMON_PORT")}$path")
        val publisher = HttpRequest.BodyPublishers.ofString(body.orEmpty())
        val request = HttpRequest.newBuilder(uri).method(if (body == null) "GET" else "POST", publisher).build()
        return http.send(request, HttpResponse.BodyHandlers.ofString()).body()
    }

    /**
     * Read again on each call, so it reflects the latest /connect.
     */
    private fun writtenConfig(): String = Files.readString(config.resolve("xray_config.json"))

    /** Connects through the node stand-in and returns the SOCKS port of the written socks outbound. */
    private fun connectCustom(token: String, sshStyle: Boolean): Int {
        val node = """{"host":"127.0.0.1","port":$nodePort}"""
        val body = """{"type":"CUSTOM","customNode":$node,"customToken":"$token","customSshStyle":$sshStyle}"""
        assertEquals("""{"ok":true}""", call("/connect", body))
        // Depends on XrayConfigBuilder's compact key order, and captures the port written into the
        // socks outbound.
        val socks = Regex(""""protocol":"socks","settings":\{"servers":\[\{"address":"127.0.0.1","port":(\d+)""")
        return socks.find(writtenConfig())!!.groupValues[1].toInt()
    }

    /**
     * Java's SOCKS proxy socket makes connect throw IOException when the server replies with a
     * failure code; soTimeout limits each later read to 5 s.
     */
    private fun viaSocks(socksPort: Int, targetPort: Int): Socket =
        Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))).apply {
            soTimeout = 5000
            connect(InetSocketAddress(InetAddress.getLoopbackAddress(), targetPort))
        }

    @Test
    fun `status answers not connected and the config directory exists`() {
        assertContains(call("/status"), """{"connected":false""")
        assertTrue(Files.isDirectory(config))
    }

    @Test
    fun `vless link connects, writes its outbound and disconnects`() {
        val link = "vless://0b6e1f52-7c1f@node.example:443?security=reality&pbk=PUBKEY&flow=xtls-rprx-vision"
        assertEquals("""{"ok":true}""", call("/connect", """{"type":"VLESS","vlessLink":"$link"}"""))
        assertContains(call("/status"), """"connected":true,"pid":""")
        // A compact-JSON prefix match, so it fails if build changes key order within the vnext
        // entry.
        assertContains(writtenConfig(), """"address":"node.example","port":443,"users":[{"id":"0b6e1f52-7c1f",""")
        assertEquals("""{"ok":true}""", call("/disconnect", ""))
        assertContains(call("/status"), """"connected":false""")
    }

    @Test
    fun `connecting again after xray died first removes the old connection's routes`() {
        // Runs ip route through sh -c and returns its stdout.
        val ip = { args: String -> ProcessBuilder("sh", "-c", "ip route $args").start().inputStream.reader().readText() }
        ip("add default dev lo")
        call("/connect", """{"type":"VLESS","vlessLink":"vless://id@10.9.0.7:443"}""")
        assertContains(ip("show 10.9.0.7"), "dev lo")
        val pid = Regex(""""pid":(\d+)""").find(call("/status"))!!.groupValues[1].toLong()
        // Kills xray by the pid from /status and waits for its exit, without any /disconnect.
        ProcessHandle.of(pid).get().apply { destroy() }.onExit().get()
        call("/connect", """{"type":"VLESS","vlessLink":"vless://id@10.9.0.8:443"}""")
        call("/disconnect", "")
        ip("del default")
        assertEquals("", ip("show 10.9.0.7"))
    }

    @Test
    fun `custom node carries a socks connection to an echo server`() {
        val echo = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                val peer = echo.accept()
                thread(isDaemon = true) { peer.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
        // Each style gets a fresh /connect and must reach the same echo server.
        for (sshStyle in listOf(true, false)) {
            viaSocks(connectCustom("s3cret", sshStyle), echo.localPort).use { socket ->
                socket.getOutputStream().write("ping\n".toByteArray())
                // The echoed line shows bytes went both ways through the SOCKS server and the
                // node.
                assertEquals("ping", socket.getInputStream().bufferedReader().readLine())
            }
        }
        call("/disconnect", "")
        echo.close()
    }

    @Test
    fun `wrong token fails the socks connection and reports the node's refusal`() {
        val socksPort = connectCustom("wrong", sshStyle = false)
        // The node refuses the token before relaying, so the SOCKS reply is a failure whatever the
        // target port.
        assertFailsWith<IOException> { viaSocks(socksPort, nodePort) }
        // Polls up to 50 times, 100 ms apart, because the error reaches /status some time after
        // the SOCKS failure; first throws if refused never appears.
        val status = generateSequence { call("/status") }.take(50).onEach { Thread.sleep(100) }.first { "refused" in it }
        assertContains(status, """"lastError":"custom-node refused: wrong token"""")
        call("/disconnect", "")
    }
}
