/*
 * Turns the transport and request builder into a session: connect opens the socket, sends an
 * unauthenticated get.device.info and stores the salt from its msg object, which every later
 * authenticated request needs. All read helpers go through callReadRaw, which first repeats the
 * handshake if the socket was closed, including by a transport error, then returns the raw reply
 * or null.
 */
package selvenia.tool.com.whatsv3

import java.io.IOException
import org.json.JSONObject

/** ===========================================
 *  High-level client: handshake + reads
 *  ===========================================
 *  Flow:
 *   1) connect TCP (4433)
 *   2) send plain get.device.info -> grab salt
 *   3) use authenticated get.* verbs
 */
class SelveniaV3Client(
    private val host: String,
    private val account: String,
    private val password: String,
    private val port: Int = 4433,
    private val connectTimeoutMs: Int = 1200,
    private val readTimeoutMs: Int = 2500
) {
    private val tcp = SelveniaTCP(host, port, connectTimeoutMs, readTimeoutMs)
    private val api = SelveniaAPIv3(account, password)

    private var connected = false

    /** Open TCP and perform the plain get.device.info handshake. */
    @Throws(IOException::class)
    fun connect() {
        if (connected && tcp.isConnected) return
        tcp.connect()

        // Unauthenticated request first (no ts/token/account)
        val hello = api.getRequestCmd("get.device.info", null)
        val rsp = tcp.send(hello) ?: throw IllegalStateException("null response on connect")

        val code = rsp.optInt("code", -999)
        // Any nonzero code, including the transport's -999 replies, aborts here with the socket
        // still open and connected still false.
        if (code != 0) {
            throw IllegalStateException("connect failed: code=$code desc=${rsp.optString("desc")} msg=${rsp.opt("msg")}")
        }
        val msg = rsp.optJSONObject("msg")
        // A missing msg object or salt both yield an empty string, which the blank check turns
        // into an exception.
        val salt = msg?.optString("salt", "") ?: ""
        if (salt.isBlank()) throw IllegalStateException("salt missing in get.device.info response")

        api.setSalt(salt)
        // Set only after the salt is stored, so authenticated calls never run without one.
        connected = true
    }

    fun close() {
        runCatching { tcp.close() }
        connected = false
    }

    @Throws(IOException::class)
    private fun ensureConnected() {
        // tcp.isConnected turns false after a socket error inside send, so the next call redoes
        // the handshake and fetches a fresh salt.
        if (!connected || !tcp.isConnected) connect()
    }

    /** Generic authenticated raw call. */
    @Throws(IOException::class)
    fun callReadRaw(cmd: String, param: Any? = null): JSONObject? {
        ensureConnected()
        // The timestamp defaults to the current epoch second.
        val req = api.setRequestCmd(cmd, param)
        return tcp.send(req)
    }

    /** Convenience read helpers returning the raw JSON response. */
    @Throws(IOException::class)
    fun getDeviceInfo(): JSONObject? =
        callReadRaw("get.device.info")

    @Throws(IOException::class)
    fun getSystemSetting(): JSONObject? =
        callReadRaw("get.system.setting")

    @Throws(IOException::class)
    fun getFanSetting(): JSONObject? =
        callReadRaw("get.fan.setting")

    /** get.miner.status with a string filter param. */
    @Throws(IOException::class)
    fun getMinerStatus(filterParam: String): JSONObject? =
        callReadRaw("get.miner.status", filterParam)
}
