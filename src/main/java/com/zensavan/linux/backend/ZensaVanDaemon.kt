/*
 * Runs a local HTTP control daemon that launches an xray process and steers the host's IPv4
 * default route into the zensavan0 device. A POST to /connect decodes a ConnectRequest and builds
 * an xray config, either straight from a VLESS link or as an outbound to an in-process SOCKS5
 * server. It then starts xray and rewrites routes; /disconnect stops both and restores routes, and
 * /status reports process state. Session state lives in the object's fields and is changed under
 * one lock, except lastError, which the log reader and SOCKS error callback also write. Route
 * changes shell out to `ip` through sh and are recorded in fields so restoreSystemRouting can undo
 * them.
 */
package com.zensavan.linux.backend

import com.zensavan.core.api.CustomNode
import com.zensavan.core.data.ConfigCacheStorage
import com.zensavan.core.device.DeviceFingerprint
import com.zensavan.core.secure.SecureFilePreferences
import com.zensavan.core.vpn.VlessLink
import com.zensavan.core.vpn.XrayConfigBuilder
import com.zensavan.core.vpn.custom.CustomSocks5Server
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.Executors

object ZensaVanDaemon {
    @Serializable
    enum class ConnectType { VLESS, CUSTOM }

    /**
     * Only vlessLink matters for VLESS; CUSTOM needs customNode and customToken, and a null
     * customSshStyle is treated as false.
     */
    @Serializable
    data class ConnectRequest(
        val type: ConnectType,
        val vlessLink: String = "",
        val customToken: String? = null,
        val customSshStyle: Boolean? = null,
        val customNode: CustomNode? = null,
    )

    @Serializable
    data class ConnectResponse(
        val ok: Boolean,
        val error: String? = null,
    )

    /**
     * connected is true only while xray is alive, but pid is reported whenever a process object is
     * held, even after it exits.
     */
    @Serializable
    data class StatusResponse(
        val connected: Boolean,
        val pid: Long? = null,
        val lastError: String? = null,
        val lastConnectAt: String? = null,
    )

    private const val DEFAULT_BIND_HOST = "127.0.0.1"
    private const val DEFAULT_PORT = 8787

    /**
     * Unknown JSON keys from clients are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val lock = Object()
    private var xrayProcess: Process? = null
    private var socksServer: CustomSocks5Server? = null
    /**
     * Volatile because the xray log thread and the SOCKS error callback set it without holding the
     * lock.
     */
    @Volatile
    private var lastError: String? = null
    private var lastConnectAt: String? = null
    private var xrayLogThread: Thread? = null
    private var savedDefaultRouteTail: String? = null
    private var bypassHostRoutes: List<String> = emptyList()
    private var bypassDnsRoutes: List<String> = emptyList()
    /**
     * These two flags record which tunnel routes were added so restore only deletes what this
     * session applied.
     */
    private var appliedTunDefaultRoute: Boolean = false
    private var appliedIpv6BlockRoute: Boolean = false

    @JvmStatic
    fun main(args: Array<String>) {
        // A blank host falls back to loopback, and a missing or non-numeric port falls back to
        // 8787.
        val bindHost = System.getenv("ZENSAVAN_DAEMON_HOST")?.takeIf { it.isNotBlank() } ?: DEFAULT_BIND_HOST
        val port = System.getenv("ZENSAVAN_DAEMON_PORT")?.toIntOrNull() ?: DEFAULT_PORT

        val configDir = System.getenv("ZENSAVAN_CONFIG_DIR")
            ?.takeIf { it.isNotBlank() }
            ?.let { Path.of(it) }
            ?: Path.of("${System.getProperty("user.home")}/.config/zensavan")

        val deviceFp = DeviceFingerprint(configDir)
        SecureFilePreferences(configDir, deviceFp)
        ConfigCacheStorage(configDir)
        // Clears tunnel routes left by an earlier run that never disconnected, before any request
        // is served.
        cleanupStaleTunRoutes()

        val server = HttpServer.create(InetSocketAddress(bindHost, port), 0)
        // Each exchange may run on its own pool thread, so handlers reach shared state only
        // through the lock.
        server.executor = Executors.newCachedThreadPool()

        server.createContext("/status") { exchange ->
            if (exchange.requestMethod != "GET") {
                exchange.sendResponseHeaders(405, -1)
                return@createContext
            }
            // The fields are read together under the lock so the status is one consistent
            // snapshot.
            val status = synchronized(lock) {
                StatusResponse(
                    connected = xrayProcess?.isAlive == true,
                    pid = xrayProcess?.pid(),
                    lastError = lastError,
                    lastConnectAt = lastConnectAt,
                )
            }
            val body = json.encodeToString(StatusResponse.serializer(), status)
            val bytes = body.toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }

        server.createContext("/connect") { exchange ->
            if (exchange.requestMethod != "POST") {
                exchange.sendResponseHeaders(405, -1)
                return@createContext
            }
            // handleConnect catches its own exceptions and returns ok=false with status 200, so a
            // 400 here comes from reading, decoding or encoding.
            try {
                val req = exchange.requestBody.bufferedReader(Charsets.UTF_8).readText()
                val connectReq = json.decodeFromString(ConnectRequest.serializer(), req)
                val result = handleConnect(connectReq, configDir)
                val body = json.encodeToString(ConnectResponse.serializer(), result)
                val bytes = body.toByteArray(Charsets.UTF_8)
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } catch (e: Exception) {
                val body = json.encodeToString(
                    ConnectResponse.serializer(),
                    ConnectResponse(ok = false, error = e.message ?: e.toString())
                )
                val bytes = body.toByteArray(Charsets.UTF_8)
                exchange.sendResponseHeaders(400, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        }

        server.createContext("/disconnect") { exchange ->
            if (exchange.requestMethod != "POST") {
                exchange.sendResponseHeaders(405, -1)
                return@createContext
            }
            // Disconnect always reports ok=true; teardown steps swallow their own failures.
            val result = handleDisconnect()
            val body = json.encodeToString(ConnectResponse.serializer(), result)
            val bytes = body.toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }

        server.start()
        println("ZensaVan daemon started on http://$bindHost:$port")
    }

    /**
     * Holds the lock for the whole connect; the nested handleDisconnect call re-enters the same
     * monitor, which JVM monitors allow.
     */
    private fun handleConnect(connectReq: ConnectRequest, configDir: Path): ConnectResponse = synchronized(lock) {
        try {
            // Any running session, routes included, is torn down before a new one starts.
            if (xrayProcess != null) {
                handleDisconnect()
            }
            lastError = null
            lastConnectAt = Instant.now().toString()

            val xrayPath = System.getenv("ZENSAVAN_XRAY_CORE_PATH")?.takeIf { it.isNotBlank() }
                ?: "/usr/bin/xray"

            val upstreamHost: String
            val configJson: String

            when (connectReq.type) {
                ConnectType.VLESS -> {
                    val link = VlessLink.parse(connectReq.vlessLink) ?: return ConnectResponse(false, "Invalid VLESS link")
                    upstreamHost = link.host
                    configJson = XrayConfigBuilder.build(link)
                }
                ConnectType.CUSTOM -> {
                    val node = connectReq.customNode ?: return ConnectResponse(false, "Missing customNode")
                    val token = connectReq.customToken ?: return ConnectResponse(false, "Missing customToken")
                    // The port returned by start() is the one the xray outbound is built to
                    // target; the error callback records SOCKS failures in lastError.
                    val server = CustomSocks5Server(
                        0,
                        node,
                        token,
                        connectReq.customSshStyle ?: false,
                        { true },
                        { err -> lastError = err.message ?: err.toString() },
                    )
                    // Stored before start() so the failure paths below can stop it.
                    socksServer = server
                    val socksPort = server.start()
                    upstreamHost = node.host
                    configJson = XrayConfigBuilder.buildSocksOutbound(socksPort)
                }
            }

            val xrayConfigFile = configDir.resolve("xray_config.json")
            xrayConfigFile.toFile().writeText(configJson)

            val xrayAssetsDir = System.getenv("ZENSAVAN_XRAY_ASSETS_DIR")
                ?.takeIf { it.isNotBlank() }
                ?.let { Path.of(it) }
                ?: configDir.resolve("xray_assets")

            val pb = ProcessBuilder(xrayPath, "run", "-c", xrayConfigFile.toString())
            // putIfAbsent keeps an XRAY_CONFIG_DIR already in the environment, while the asset
            // location is always overwritten.
            pb.environment().putIfAbsent("XRAY_CONFIG_DIR", configDir.toString())
            pb.environment()["XRAY_LOCATION_ASSET"] = xrayAssetsDir.toString()
            // Merging stderr into stdout lets the single log reader see all xray output.
            pb.redirectErrorStream(true)
            val proc = pb.start()
            xrayProcess = proc

            xrayLogThread?.interrupt()
            // Drains xray's output so the process cannot stall on a full pipe; the latest line
            // containing "error" or "fail", in any case, becomes lastError. As a daemon thread it
            // does not keep the JVM alive.
            xrayLogThread = Thread {
                try {
                    proc.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                        lines.forEach { line ->
                            if (line.contains("error", ignoreCase = true) || line.contains("fail", ignoreCase = true)) {
                                lastError = line
                            }
                        }
                    }
                } catch (_: Exception) {
                }
            }.apply {
                name = "zensavan-xray-log-reader"
                isDaemon = true
                start()
            }

            // Waits 350 ms to catch xray dying at once, e.g. on a bad config; a later exit is only
            // seen through /status.
            Thread.sleep(350)
            if (!proc.isAlive) {
                // exitValue throws if the process is still running, so -1 stands in for that race.
                val exitCode = try {
                    proc.exitValue()
                } catch (_: IllegalThreadStateException) {
                    -1
                }
                // A logged error line is preferred over the bare exit code as the reported reason.
                val err = lastError ?: "xray exited early (code=$exitCode)"
                socksServer?.stop()
                return ConnectResponse(false, err)
            }

            // Routes change only after xray has survived the startup wait.
            ensureSystemTunnelRouting(upstreamHost)

            ConnectResponse(true, null)
        } catch (e: Exception) {
            socksServer?.stop()
            lastError = e.message ?: e.toString()
            ConnectResponse(false, lastError)
        }
    }

    /**
     * Each stop step is guarded so one failure cannot prevent routes from being restored.
     */
    private fun handleDisconnect(): ConnectResponse = synchronized(lock) {
        lastError = null
        try {
            socksServer?.stop()
        } catch (_: Exception) {
        }
        socksServer = null

        try {
            // destroy requests termination without waiting for the process to exit.
            xrayProcess?.destroy()
            xrayProcess = null
        } catch (_: Exception) {
        }

        xrayLogThread?.interrupt()
        xrayLogThread = null

        restoreSystemRouting()

        ConnectResponse(true, null)
    }

    /**
     * Pins the upstream server and DNS servers to the original gateway with /32 routes, so their
     * traffic does not loop into the tunnel. It then points the default at zensavan0 with metric 5
     * and blocks IPv6 with an unreachable default.
     */
    private fun ensureSystemTunnelRouting(upstreamHost: String) {
        val currentDefault = runCommandAndGetLine("ip route show default")
        val defaultTail = currentDefault.removePrefix("default").trim()
        // An empty tail means no default route or a failed command, and then no routes are
        // touched.
        if (defaultTail.isEmpty()) return
        savedDefaultRouteTail = defaultTail

        val upstreamIps = resolveIpv4(upstreamHost)
        bypassHostRoutes = buildList {
            for (ip in upstreamIps) {
                runCommand("ip route replace $ip/32 $defaultTail")
                add(ip)
            }
        }

        bypassDnsRoutes = buildList {
            for (dnsIp in readSystemDnsServers()) {
                runCommand("ip route replace $dnsIp/32 $defaultTail")
                add(dnsIp)
            }
        }

        runCommand("ip route replace default dev zensavan0 metric 5")
        appliedTunDefaultRoute = true

        // The bypass lists are IPv4 only, so IPv6 is made unreachable instead of being left
        // outside the tunnel.
        runCommand("ip -6 route replace unreachable ::/0 metric 5")
        appliedIpv6BlockRoute = true
    }

    /**
     * Re-installs the saved default, deletes recorded bypass and tunnel routes, then resets every
     * field so a repeat call changes only the unconditional deletion.
     */
    private fun restoreSystemRouting() {
        savedDefaultRouteTail?.takeIf { it.isNotBlank() }?.let { tail ->
            runCommand("ip route replace default $tail")
        }
        bypassHostRoutes.forEach { ip ->
            runCommand("ip route del $ip/32")
        }
        bypassDnsRoutes.forEach { ip ->
            runCommand("ip route del $ip/32")
        }
        if (appliedTunDefaultRoute) {
            runCommand("ip route del default dev zensavan0 metric 5")
        }
        // Also deletes a zensavan0 default without a metric qualifier; if none exists the command
        // just fails silently.
        runCommand("ip route del default dev zensavan0")
        if (appliedIpv6BlockRoute) {
            runCommand("ip -6 route del unreachable ::/0 metric 5")
        }
        savedDefaultRouteTail = null
        bypassHostRoutes = emptyList()
        bypassDnsRoutes = emptyList()
        appliedTunDefaultRoute = false
        appliedIpv6BlockRoute = false
    }

    /**
     * Runs at startup; deleting routes that do not exist fails quietly inside runCommand.
     */
    private fun cleanupStaleTunRoutes() {
        runCommand("ip route del default dev zensavan0 metric 5")
        runCommand("ip route del default dev zensavan0")
        runCommand("ip -6 route del unreachable ::/0 metric 5")
        appliedIpv6BlockRoute = false
    }

    /**
     * Addresses containing ':' are IPv6 and dropped; a resolution failure yields an empty list, so
     * no upstream bypass route is added.
     */
    private fun resolveIpv4(host: String): List<String> = try {
        InetAddress.getAllByName(host)
            .map { it.hostAddress }
            .filterNot { ip ->
                ip.contains(":")
            }
            .distinct()
    } catch (_: Exception) {
        emptyList()
    }

    private fun readSystemDnsServers(): List<String> = try {
        val resolv = Path.of("/etc/resolv.conf").toFile()
        if (!resolv.exists()) {
            emptyList()
        } else {
            resolv.readLines()
                .asSequence()
                .map { it.trim() }
                .filter { it.startsWith("nameserver ") }
                .mapNotNull { line ->
                    val ip = line.removePrefix("nameserver").trim().split(" ").firstOrNull().orEmpty()
                    if (ip.isBlank() || ip.contains(":")) null else ip
                }
                .distinct()
                .toList()
        }
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * Returns only the first line of combined output, or "" on any exception; output is read fully
     * before waitFor.
     */
    private fun runCommandAndGetLine(command: String): String = try {
        val p = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
        val line = p.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }.lineSequence().firstOrNull().orEmpty()
        p.waitFor()
        line
    } catch (_: Exception) {
        ""
    }

    /**
     * Exit status and output are ignored and exceptions swallowed, so every route change is
     * best-effort.
     */
    private fun runCommand(command: String) {
        try {
            val p = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
            p.waitFor()
        } catch (_: Exception) {
        }
    }
}
