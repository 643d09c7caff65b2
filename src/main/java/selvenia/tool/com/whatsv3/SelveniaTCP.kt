/*
 * Carries one request and one reply at a time over a TCP socket, each framed as a 4-byte
 * little-endian length followed by UTF-8 JSON. connect opens the socket once and stores buffered
 * streams that send reads; close clears all three fields so a later connect starts fresh. send
 * writes the frame, then blocks for a full reply frame, turning size, parse and I/O problems into
 * JSON objects with code -999 instead of exceptions.
 */
package selvenia.tool.com.whatsv3

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/** ==============================
 *  TCP transport (len32 + JSON)
 *  ==============================
 *  Framing:
 *  [ payload_len(uint32 le) ][ payload bytes ]
 */
class SelveniaTCP(
    private val ip: String,
    private val port: Int,
    private val connectTimeoutMs: Int = 1200,
    private val readTimeoutMs: Int = 2500
) {
    private var socket: Socket? = null
    private var input: BufferedInputStream? = null
    private var output: BufferedOutputStream? = null

    /**
     * True from a successful connect until close; it does not probe whether the peer has hung up.
     */
    val isConnected: Boolean get() = socket != null

    @Throws(IOException::class)
    fun connect() {
        // Repeated calls while a socket is held do nothing.
        if (socket != null) return

        val s = Socket()
        s.tcpNoDelay = true
        s.connect(InetSocketAddress(ip, port), connectTimeoutMs)
        // Applies to every later read, so a silent peer makes send return the exception reply
        // after readTimeoutMs.
        s.soTimeout = readTimeoutMs
        socket = s

        input = BufferedInputStream(s.getInputStream())
        output = BufferedOutputStream(s.getOutputStream())
    }

    fun close() {
        // Each close is wrapped so one failure does not stop the others or the clearing of the
        // fields.
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching { socket?.close() }
        input = null
        output = null
        socket = null
    }

    /**
     * Send one JSON request and read one JSON response (len32 prefix).
     * Returns null when not connected, and {"code":-999,...} on socket/parse errors. A socket error
     * closes the connection, as a late reply would otherwise answer the next request.
     */
    fun send(payloadJson: String): JSONObject? {
        val out = output ?: return null
        val inp = input ?: return null

        val payload = payloadJson.toByteArray(Charsets.UTF_8)
        // Example: a 16-byte payload gives header bytes 10 00 00 00.
        val hdr = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(payload.size).array()

        return try {
            // Write
            out.write(hdr)
            out.write(payload)
            out.flush()

            // Read
            val lenBuf = ByteBuffer.wrap(readFully(inp, 4)).order(ByteOrder.LITTLE_ENDIAN)
            val rspLen = lenBuf.int
            // Replies must be 1 to 8192 bytes; a zero, negative or larger length returns an error
            // without reading the body or closing the socket.
            if (rspLen <= 0 || rspLen > (8 * 1024)) {
                return JSONObject().apply {
                    put("code", -999)
                    put("desc", "android.tcp.invalid_rsp_len")
                    put("msg", JSONObject().put("len", rspLen))
                }
            }
            val rspBytes = readFully(inp, rspLen)
            val rspStr = String(rspBytes, Charsets.UTF_8)
            // Malformed JSON leaves the connection open and returns the received text under
            // msg.raw.
            runCatching { JSONObject(rspStr) }.getOrElse {
                JSONObject().apply {
                    put("code", -999)
                    put("desc", "android.tcp.parse_failed")
                    put("msg", JSONObject().put("raw", rspStr))
                }
            }
        } catch (e: Throwable) {
            // This nulls output, so later sends return null until connect is called again.
            close()
            JSONObject().apply {
                put("code", -999)
                put("desc", "android.tcp.exception")
                put("msg", JSONObject().put("error", e.message ?: e.toString()))
            }
        }
    }

    private fun readFully(inp: BufferedInputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            // read may return fewer bytes than requested, so the loop continues until n bytes are
            // in; -1 means the peer closed.
            val r = inp.read(buf, off, n - off)
            if (r < 0) throw EOFException("EOF while reading $n bytes")
            off += r
        }
        return buf
    }
}
