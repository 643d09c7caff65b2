/*
 * Opens raw TCP connections to a miner, either only to see whether a port accepts them or to send
 * one JSON command and return the whole text reply. Both methods use the constructor's timeouts
 * and close the socket before returning.
 */
package selvenia.tool.com.data

import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

/**
 * Plain TCP access to a miner: port checks and the cgminer-style V2 API.
 */
class MinerApiClient(
    private val connectTimeoutMs: Int,
    private val readTimeoutMs: Int
) {
    // Any failure, including refusal and timeout, counts as closed.
    fun probePort(ip: String, port: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(ip, port), connectTimeoutMs) }
        true
    }.getOrDefault(false)

    /**
     * Sends {"command": cmd} and reads the reply until the miner closes the connection. The
     * trailing NUL that cgminer-style APIs append is dropped.
     */
    fun queryV2(ip: String, port: Int, cmd: String): String = Socket().use { socket ->
        socket.connect(InetSocketAddress(ip, port), connectTimeoutMs)
        // The read timeout bounds each blocking read, so a miner that keeps the connection open
        // without sending makes readBytes throw; queryV2 catches nothing, so that and every
        // connect error reach the caller.
        socket.soTimeout = readTimeoutMs
        socket.getOutputStream().apply {
            write(JSONObject().put("command", cmd).toString().toByteArray(Charsets.UTF_8))
            flush()
        }
        socket.getInputStream().readBytes().toString(Charsets.UTF_8).removeSuffix("\u0000")
    }
}
