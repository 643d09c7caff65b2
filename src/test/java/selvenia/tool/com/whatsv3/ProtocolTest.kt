/*
 * Unit tests of the V3 protocol classes against small loopback peers. SelveniaAPIv3 must build an
 * 8-character token from a salted SHA-256 and encrypt params with AES under a key from the same
 * hash. SelveniaTCP must frame requests with a length prefix and report malformed replies as code
 * -999. SelveniaV3Client must drop a reply that arrives after its timeout and must refuse to
 * connect without code 0 and a salt. Each peer binds port 0 on loopback and serves from a daemon
 * thread.
 */
package selvenia.tool.com.whatsv3

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProtocolTest {
    /**
     * A fixed timestamp, so the token and the AES key come out the same on both sides of each
     * check.
     */
    private val ts = 1_765_800_000L
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
    /**
     * setSalt takes the place of the handshake; without it setRequestCmd throws, as the last
     * assertion of the first test shows.
     */
    private fun api() = SelveniaAPIv3("super", "pw").apply { setSalt("Salt1") }

    // The JSON text inside an encrypted param, decrypted with sha256(cmd + password + salt + ts).
    private fun decrypt(request: String): Any {
        val json = JSONObject(request)
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // The key is the full 32-byte SHA-256 of cmd + "pw" + "Salt1" + ts, so AES-256 in ECB mode
        // with PKCS5 padding. Decryption succeeds only if the client used the same key and mode.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(sha256(json.getString("cmd") + "pwSalt1$ts"), "AES"))
        // The callers cast the result to String. So the decrypted param is a JSON string literal
        // whose content is itself JSON, which the callers parse a second time.
        return JSONTokener(String(cipher.doFinal(Base64.getDecoder().decode(json.getString("param"))))).nextValue()
    }

    @Test
    fun tokenIsTheStartOfTheSaltedHashAndParamsAreEncrypted() {
        val request = JSONObject(api().setRequestCmd("get.miner.status", "summary", ts))
        // The token is base64 of sha256("get.miner.status" + "pw" + "Salt1" + ts), cut to its
        // first 8 characters.
        assertEquals(Base64.getEncoder().encodeToString(sha256("get.miner.status" + "pw" + "Salt1" + ts)).take(8), request.getString("token"))
        assertEquals("super", request.getString("account"))

        val pools = JSONArray(decrypt(api().setMinerPools("u1", "w1", "p1", "u2", "w2", "p2", "u3", "w3", "p3", ts)) as String)
        // The pools are an array of three objects in argument order, so index 1 holds the second
        // pool's worker.
        assertEquals("w2", pools.getJSONObject(1).getString("worker"))
        val passwd = JSONObject(decrypt(api().setUserPasswd("super", "old", "new", ts)) as String)
        assertEquals(listOf("super", "old", "new"), listOf(passwd.getString("account"), passwd.getString("old"), passwd.getString("new")))
        // Quotes and backslashes in what the user types stay inside their values.
        val quoted = JSONObject(decrypt(api().setUserPasswd("super", "o\"ld", "n\\ew", ts)) as String)
        assertEquals(listOf("o\"ld", "n\\ew"), listOf(quoted.getString("old"), quoted.getString("new")))
        val quotedPools = JSONArray(decrypt(api().setMinerPools("u1", "w\"1", "p\\1", "u2", "w2", "p2", "u3", "w3", "p3", ts)) as String)
        assertEquals(listOf("w\"1", "p\\1"), listOf(quotedPools.getJSONObject(0).getString("worker"), quotedPools.getJSONObject(0).getString("passwd")))

        // With no salt set, building a request throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { SelveniaAPIv3("super", "pw").setRequestCmd("get.miner.status") }
    }

    // A peer on a free loopback port that reads one framed request, keeps it in received, then
    // writes whatever reply writes and closes.
    private var received: String? = null
    private fun peer(reply: (OutputStream) -> Unit): Int {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            server.accept().use { socket ->
                val input = DataInputStream(socket.getInputStream())
                // The first four bytes give the body length, little-endian; readFully then waits
                // for the whole body.
                val length = ByteBuffer.wrap(ByteArray(4).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN).int
                received = String(ByteArray(length).also { input.readFully(it) })
                reply(socket.getOutputStream())
            }
            // This peer serves exactly one connection and then closes its server socket.
            server.close()
        }
        return server.localPort
    }

    /**
     * length is written as given, not taken from body, so a test can send a header that disagrees
     * with its body.
     */
    private fun frame(length: Int, body: String) =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(length).array() + body.toByteArray()

    private fun send(reply: (OutputStream) -> Unit): JSONObject =
        SelveniaTCP("127.0.0.1", peer(reply)).run { connect(); send("""{"cmd":"get.device.info"}""")!!.also { close() } }

    @Test
    fun tcpFramesWithALittleEndianLengthAndReportsBadReplies() {
        assertEquals("ok", send { it.write(frame(13, """{"code":"ok"}""")) }.getString("code"))
        assertEquals("""{"cmd":"get.device.info"}""", received)

        // Each bad frame gives code -999 and a desc. A zero length and a length of 8 * 1024 + 1
        // are rejected. A body that is not JSON fails to parse. A length of 20 with only 2 body
        // bytes ends in an exception when the peer closes.
        for ((reply, desc) in listOf(
            frame(0, "") to "android.tcp.invalid_rsp_len",
            frame(8 * 1024 + 1, "{}") to "android.tcp.invalid_rsp_len",
            frame(8, "not json") to "android.tcp.parse_failed",
            frame(20, "{}") to "android.tcp.exception"
        )) {
            val response = send { it.write(reply) }
            assertEquals(-999, response.getInt("code"))
            assertEquals(desc, response.getString("desc"))
        }
    }

    @Test
    fun aRequestThatTimesOutIsNotAnsweredByItsLateReply() {
        // Each connection: the handshake gives a salt; the first get.system.setting is answered late.
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            // late is shared by all connections, so only the first get.system.setting on any
            // connection is delayed.
            var late = true
            while (true) server.accept().let { socket ->
                thread(isDaemon = true) {
                    runCatching {
                        val input = DataInputStream(socket.getInputStream())
                        while (true) {
                            val length = ByteBuffer.wrap(ByteArray(4).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN).int
                            val cmd = JSONObject(String(ByteArray(length).also { input.readFully(it) })).getString("cmd")
                            // 600 ms is twice the client's 300 ms read timeout.
                            if (cmd == "get.system.setting" && late) { late = false; Thread.sleep(600) }
                            val reply = JSONObject().put("code", 0).put("msg", JSONObject().put("salt", "Salt1").put("cmd", cmd)).toString()
                            socket.getOutputStream().write(frame(reply.length, reply))
                        }
                    }
                }
            }
        }
        val client = SelveniaV3Client(host = "127.0.0.1", account = "super", password = "pw", port = server.localPort, readTimeoutMs = 300)
        // The timed-out call returns an error result with desc android.tcp.exception rather than
        // throwing.
        assertEquals("android.tcp.exception", client.getSystemSetting()!!.getString("desc"))
        // By now the late reply has arrived. The next call must get its own reply, with
        // get.fan.setting echoed back, and not the stale get.system.setting reply.
        Thread.sleep(600)
        assertEquals("get.fan.setting", client.getFanSetting()!!.getJSONObject("msg").getString("cmd"))
        client.close()
    }

    @Test
    fun connectNeedsCodeZeroAndASalt() {
        // A non-zero code, and code 0 with no salt in msg, must each make connect throw.
        for (reply in listOf("""{"code":3,"desc":"busy"}""", """{"code":0,"msg":{}}""")) {
            val client = SelveniaV3Client(host = "127.0.0.1", account = "super", password = "pw", port = peer { it.write(frame(reply.length, reply)) })
            assertThrows(IllegalStateException::class.java) { client.connect() }
        }
    }
}
