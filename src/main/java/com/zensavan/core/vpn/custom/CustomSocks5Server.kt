package com.zensavan.core.vpn.custom

import com.zensavan.core.api.CustomNode
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * A local SOCKS5 server (RFC 1928: no authentication, CONNECT only) that carries each connection
 * over a custom node.
 *
 * The node protocol, once per connection, over TCP to node.host:node.port:
 * 1. When sshStyle, the client sends an SSH identification line `SSH-2.0-<name>\r\n` and reads the
 *    node's line, which must begin with `SSH-`.
 * 2. The client sends `<token> <host> <port>\n`.
 * 3. The node answers `OK\n` and relays bytes both ways, or answers one line with its error and closes.
 */
class CustomSocks5Server(
    private val port: Int,
    private val node: CustomNode,
    private val token: String,
    private val sshStyle: Boolean,
    private val protect: (Socket) -> Boolean,
    private val onError: (Throwable) -> Unit,
) {
    private var listener: ServerSocket? = null
    /**
     * A concurrent set, because the accept, client and relay threads add and remove sockets while
     * stop iterates over it.
     */
    private val openSockets = ConcurrentHashMap.newKeySet<Socket>()

    /** Listens on the loopback address at port (0: any free port) and returns the port it got. */
    fun start(): Int {
        // Bound to loopback only, with a backlog of 50 pending connections.
        val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        listener = server
        thread(name = "custom-socks5-accept", isDaemon = true) {
            while (true) {
                val client = try {
                    server.accept()
                } catch (_: IOException) {
                    // accept throws once stop closes the listener, which ends this loop.
                    break
                }
                // The client is tracked before serving starts, so stop can close it at any stage.
                openSockets += client
                thread(name = "custom-socks5-client", isDaemon = true) { serve(client) }
            }
        }
        return server.localPort
    }

    fun stop() {
        // The listener is closed first so no new client arrives while the open sockets are closed.
        // Closing a socket makes its serve or pipe thread fail out.
        listener?.close()
        openSockets.forEach { close(it) }
    }

    private fun serve(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        var upstream: Socket? = null
        var replied = false
        try {
            if (input.readUnsignedByte() != SOCKS_VERSION) throw IOException("Not a SOCKS5 client")
            // A count of zero leaves methods empty, so the client is refused with 0xFF.
            val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
            if (NO_AUTH !in methods) {
                replied = true
                output.write(byteArrayOf(SOCKS_VERSION.toByte(), NO_ACCEPTABLE_METHOD))
                throw IOException("SOCKS5 client offers no unauthenticated method")
            }
            output.write(byteArrayOf(SOCKS_VERSION.toByte(), NO_AUTH))

            val request = ByteArray(4).also { input.readFully(it) } // VER CMD RSV ATYP
            val host = when (request[3].toInt()) {
                1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
                // Domain form is a length byte followed by that many ASCII bytes, so the name is
                // at most 255 bytes long.
                3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }, Charsets.US_ASCII)
                4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
                else -> throw IOException("Unsupported SOCKS5 address type ${request[3]}")
            }
            val targetPort = input.readUnsignedShort()
            // Any other command, such as BIND or UDP ASSOCIATE, gets reply 7.
            if (request[1].toInt() != CMD_CONNECT) {
                replied = true
                reply(output, REPLY_COMMAND_NOT_SUPPORTED)
                throw IOException("Unsupported SOCKS5 command ${request[1]}")
            }

            // The socket is tracked before connecting, so stop can abort a connect or handshake in
            // progress.
            val nodeSocket = Socket().also { upstream = it; openSockets += it }
            // protect must see the socket before connect. If it returns false, the client gets a
            // general failure reply.
            if (!protect(nodeSocket)) throw IOException("Could not protect the node socket")
            nodeSocket.connect(InetSocketAddress(node.host, node.port))
            handshake(nodeSocket, host, targetPort)
            // replied is set before the write, so a failed write does not trigger a second reply
            // in the catch.
            replied = true
            reply(output, REPLY_SUCCEEDED)
            // The node-to-client direction runs on its own thread; this thread copies
            // client-to-node until either side closes.
            thread(name = "custom-socks5-relay", isDaemon = true) { pipe(nodeSocket, client) }
            pipe(client, nodeSocket)
        } catch (e: Exception) {
            // Each request gets at most one reply; the failure reply is sent only if nothing was
            // sent yet.
            if (!replied) runCatching { reply(output, REPLY_GENERAL_FAILURE) }
            close(client)
            upstream?.let { close(it) }
            onError(e)
        }
    }

    private fun handshake(nodeSocket: Socket, host: String, targetPort: Int) {
        val input = nodeSocket.getInputStream()
        val output = nodeSocket.getOutputStream()
        if (sshStyle) {
            output.write("SSH-2.0-$CLIENT_NAME\r\n".toByteArray(Charsets.US_ASCII))
            val identification = readLine(input)
            if (!identification.startsWith("SSH-")) throw IOException("Node did not answer as SSH: $identification")
        }
        // The host goes out as read, i.e. a name for address type 3 and a numeric address for
        // types 1 and 4.
        output.write("$token $host $targetPort\n".toByteArray(Charsets.UTF_8))
        val answer = readLine(input)
        // End of stream yields an empty answer, which is reported as a closed connection.
        // Otherwise the node's line becomes the error message.
        if (answer != "OK") throw IOException(answer.ifEmpty { "Node closed the connection" })
    }

    /** Reads one line byte by byte, so nothing past it is taken from the stream that is relayed next. */
    private fun readLine(input: InputStream): String {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            // End of stream also ends the line, so a partial line is returned as is.
            if (b == -1 || b == '\n'.code) break
            line.write(b)
        }
        // Dropping a trailing '\r' lets lines ending in "\r\n", such as SSH identification lines,
        // compare equal.
        return line.toString(Charsets.UTF_8).trimEnd('\r')
    }

    private fun reply(output: OutputStream, code: Int) {
        // VER REP RSV ATYP=IPv4 BND.ADDR=0.0.0.0 BND.PORT=0
        output.write(byteArrayOf(SOCKS_VERSION.toByte(), code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
    }

    /** Copies until either side closes, then closes both. */
    private fun pipe(from: Socket, to: Socket) {
        try {
            // An IOException here is the usual end when the other pipe has already closed this
            // socket.
            from.getInputStream().copyTo(to.getOutputStream())
        } catch (_: IOException) {
        }
        // Closing both sockets ends the opposite pipe, because its blocked read then fails.
        close(from)
        close(to)
    }

    private fun close(socket: Socket) {
        openSockets -= socket
        runCatching { socket.close() }
    }

    private companion object {
        const val CLIENT_NAME = "CustomSocks5"
        const val SOCKS_VERSION = 5
        const val NO_AUTH: Byte = 0
        /**
         * -1 as a Byte is 0xFF.
         */
        const val NO_ACCEPTABLE_METHOD: Byte = -1
        const val CMD_CONNECT = 1
        const val REPLY_SUCCEEDED = 0
        const val REPLY_GENERAL_FAILURE = 1
        const val REPLY_COMMAND_NOT_SUPPORTED = 7
    }
}
