/*
 * Stand-ins for what the app talks to outside itself, used by the tests and the README's start
 * command. They run inside the test JVM, each on a loopback address:
 * - StandInMiner: a miner (a device, not rebuilt) with its readings from stubs/data/miner-*.json,
 *   on its own address (127.0.0.2, ...): the V3 API on TCP 4433 (len32 little-endian + JSON), the
 *   cgminer-style V2 API on TCP 4028, each where its data file enables it, and its LuCI web UI over
 *   HTTPS on 443, with a status page where the file has LuCI readings.
 *   Each counts the connections it served.
 * - ConfigServer: the app's config server over HTTP on 127.0.0.1; it serves stubs/data/config.json
 *   and the files in stubs/data/files, and records the events and contacts it gets.
 */
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object StandIns {
    private val dataDir = File("stubs/data")

    val config: ConfigServer by lazy { ConfigServer(File(dataDir, "config.json"), File(dataDir, "files")).apply { start() } }

    val miners: List<StandInMiner> by lazy {
        dataDir.listFiles { file -> file.name.startsWith("miner-") }!!.sorted()
            .map { StandInMiner(JSONObject(it.readText())).apply { start() } }
    }

    /**
     * Starts the stand-ins once and points the app's config setting at the config server.
     */
    fun start() {
        miners
        System.setProperty("selvenia.config.domains", config.baseUrl)
    }

    /**
     * Makes the emulated active network a Wi-Fi network at 127.0.0.1/29, the miners' subnet.
     */
    fun emulateWifi(context: Context) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val network = manager.activeNetwork
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        connectivity.setNetworkCapabilities(network, capabilities)
        connectivity.setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.1/29")) })
    }
}

class StandInMiner(private val data: JSONObject) {
    val address: String = data.getString("address")
    private val account = data.optString("account", "super")
    private val password = data.optString("password", "super")
    private val sessions = mutableSetOf<String>()
    val served = AtomicInteger()

    fun start() {
        data.optJSONObject("v3")?.let { v3 -> listen(4433) { serveV3(it, v3) } }
        data.optJSONObject("v2")?.let { v2 -> listen(4028) { serveV2(it, v2) } }
        startWeb()
    }

    private fun listen(port: Int, server: ServerSocket = ServerSocket(port, 50, InetAddress.getByName(address)), handle: (Socket) -> Unit) {
        thread(isDaemon = true, name = "stand-in $address:$port") {
            while (true) {
                val socket = server.accept()
                served.incrementAndGet()
                thread(isDaemon = true) { socket.use { runCatching { handle(it) } } }
            }
        }
    }

    // One framed request after another until the app closes the connection.
    private fun serveV3(socket: Socket, v3: JSONObject) {
        val input = DataInputStream(socket.getInputStream())
        while (true) {
            val request = ByteArray(Integer.reverseBytes(input.readInt())).also { input.readFully(it) }
            val reply = answerV3(JSONObject(String(request, Charsets.UTF_8)), v3).toString().toByteArray(Charsets.UTF_8)
            socket.getOutputStream().apply {
                write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(reply.size).array())
                write(reply)
                flush()
            }
        }
    }

    /**
     * The plain get.device.info gives only the salt. Every other call must carry the account and
     * the token base64(sha256(cmd + password + salt + ts)), first 8 characters.
     */
    private fun answerV3(request: JSONObject, v3: JSONObject): JSONObject {
        val cmd = request.optString("cmd")
        val salt = v3.getString("salt")
        if (!request.has("token")) {
            return if (cmd == "get.device.info") reply(JSONObject().put("salt", salt)) else failure(-2, "token required")
        }
        val digest = MessageDigest.getInstance("SHA-256").digest("$cmd$password$salt${request.optLong("ts")}".toByteArray(Charsets.UTF_8))
        if (request.optString("account") != account || request.optString("token") != Base64.getEncoder().encodeToString(digest).take(8)) {
            return failure(-3, "invalid token")
        }
        return when (cmd) {
            "get.device.info" -> reply(JSONObject(v3.getJSONObject("device-info").toString()).put("salt", salt))
            "get.system.setting" -> reply(v3.getJSONObject("system-setting"))
            "get.fan.setting" -> reply(v3.getJSONObject("fan-setting"))
            // The param names the parts wanted, such as "summary+pools".
            "get.miner.status" -> reply(JSONObject().apply {
                request.optString("param").split('+').forEach { part -> v3.getJSONObject("status").opt(part)?.let { put(part, it) } }
            })
            else -> failure(-1, "unknown command")
        }
    }

    private fun reply(msg: JSONObject) = JSONObject().put("code", 0).put("when", System.currentTimeMillis() / 1000).put("msg", msg)

    private fun failure(code: Int, desc: String) = JSONObject().put("code", code).put("desc", desc).put("msg", JSONObject())

    // Reads until the request parses, answers once with a trailing NUL, then the connection closes.
    private fun serveV2(socket: Socket, v2: JSONObject) {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(1024)
        var request: JSONObject? = null
        while (request == null) {
            val n = socket.getInputStream().read(chunk)
            if (n < 0) return
            buffer.write(chunk, 0, n)
            request = runCatching { JSONObject(buffer.toString("UTF-8")) }.getOrNull()
        }
        val command = request.optString("command")
        val rows = v2.optJSONArray(command)
        val status = JSONArray().put(
            if (rows == null) v2Status("E", 14, "Invalid command") else v2Status("S", 0, command)
        )
        // The miner's active error codes are reported with its summary.
        if (command == "summary") {
            v2.optJSONArray("error-codes")?.let { codes ->
                for (i in 0 until codes.length()) codes.getJSONObject(i).let { status.put(v2Status("E", it.getString("code"), it.getString("msg"))) }
            }
        }
        val reply = JSONObject().put("STATUS", status).put("id", 1)
        if (rows != null) reply.put(command.uppercase(), rows)
        socket.getOutputStream().apply {
            write((reply.toString() + "\u0000").toByteArray(Charsets.UTF_8))
            flush()
        }
    }

    private fun v2Status(status: String, code: Any, msg: String) =
        JSONObject().put("STATUS", status).put("When", System.currentTimeMillis() / 1000).put("Code", code).put("Msg", msg)

    // The web UI speaks HTTP/1.1 itself, one request a connection, so its headers keep their case.
    private fun startWeb() = listen(443, sslContext.serverSocketFactory.createServerSocket(443, 50, InetAddress.getByName(address))) { socket ->
        val input = socket.getInputStream().buffered()
        val head = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
        val (method, target) = head.first().split(' ')
        val headers = head.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        // Only a Content-Length body is read. A chunked request body, which HTTP/1.1 allows, is
        // read here as empty, and each connection serves just one request before the reply's
        // Connection: close.
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { DataInputStream(input).readFully(it) }
        val path = target.substringBefore('?')
        val luci = data.optJSONObject("luci")
        val (status, extraHeaders, page) = when {
            method == "POST" && path == "/cgi-bin/luci" -> login(String(body, Charsets.UTF_8))
            path == "/cgi-bin/luci" -> Triple("200 OK", "", LOGIN_PAGE)
            synchronized(sessions) { sessions.none { "sysauth=$it" in headers["cookie"].orEmpty() } } -> Triple("403 Forbidden", "", LOGIN_PAGE)
            path == "/cgi-bin/luci/admin/status/btminerstatus" && luci != null -> Triple("200 OK", "", statusPage(luci))
            else -> Triple("404 Not Found", "", "Not found")
        }
        val bytes = page.toByteArray(Charsets.UTF_8)
        val response = "HTTP/1.1 $status\r\n${extraHeaders}Content-Type: text/html\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        socket.getOutputStream().apply {
            write(response.toByteArray(Charsets.UTF_8) + bytes)
            flush()
        }
    }

    // A right account and password get a session cookie.
    private fun login(form: String): Triple<String, String, String> {
        val fields = form.split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        if (fields["luci_username"] != account || fields["luci_password"] != password) return Triple("403 Forbidden", "", LOGIN_PAGE)
        val session = UUID.randomUUID().toString().replace("-", "")
        synchronized(sessions) { sessions += session }
        return Triple("302 Found", "Set-Cookie: sysauth=$session; path=/cgi-bin/luci\r\nLocation: /cgi-bin/luci/admin/status/overview\r\n", "")
    }

    private fun InputStream.readLine(): String =
        generateSequence { read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("").trimEnd('\r')

    // A summary fieldset with one input per reading, then one with each hashboard's temperature.
    private fun statusPage(luci: JSONObject): String {
        val summary = luci.getJSONObject("summary")
        val fields = summary.keys().asSequence().joinToString("\n") { key ->
            "<div>$key <input id=\"cbid.table.1.${key.lowercase()}\" value=\"${summary.get(key)}\"/></div>"
        }
        val boards = luci.getJSONArray("boards")
        val temps = (0 until boards.length()).joinToString("\n") { i ->
            val board = boards.getJSONObject(i)
            "<div><input id=\"cbid.table.${i + 1}.name\" value=\"${board.getString("name")}\"/>" +
                "<input id=\"cbid.table.${i + 1}.temp\" value=\"${board.getString("temp")}\"/></div>"
        }
        return "<html><body>\n<fieldset><legend>Summary</legend>\n$fields\n</fieldset>\n" +
            "<fieldset><legend>EffectiveChips</legend>\n$temps\n</fieldset>\n</body></html>"
    }

    private companion object {
        const val LOGIN_PAGE = "<html><body><form method=\"post\"><input name=\"luci_username\"/><input name=\"luci_password\" type=\"password\"/></form></body></html>"

        // A self-signed certificate made once with the JDK's keytool.
        val sslContext: SSLContext by lazy {
            val file = File("target/stand-in-miner.p12")
            val secret = "stand-in"
            if (!file.exists()) {
                ProcessBuilder(
                    File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "miner",
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=stand-in miner", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", file.path, "-storepass", secret, "-keypass", secret
                ).inheritIO().start().waitFor()
            }
            val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, secret.toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, secret.toCharArray()) }
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }
    }
}

class ConfigServer(var configFile: File, private val filesDir: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val events = CopyOnWriteArrayList<JSONObject>()
    val contacts = CopyOnWriteArrayList<JSONObject>()
    val downloads = CopyOnWriteArrayList<String>()

    fun start() {
        // File URLs in the config are written as {base}/files/...
        server.createContext("/api/config") { respond(it, 200, configFile.readText().replace("{base}", baseUrl)) }
        server.createContext("/api/event") { events += received(it); respond(it, 200, "{}") }
        server.createContext("/api/contact") { contacts += received(it); respond(it, 200, "{}") }
        server.createContext("/api/control-link") { exchange ->
            val request = received(exchange)
            val url = "$baseUrl/control/${request.getString("device")}/${request.getString("ip")}"
            respond(exchange, 200, JSONObject().put("url", url).toString())
        }
        server.createContext("/files/") { exchange ->
            val file = File(filesDir, exchange.requestURI.path.removePrefix("/files/"))
            if (!file.isFile) return@createContext respond(exchange, 404, "Not found")
            downloads += file.name
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
        }
        server.start()
    }

    // The JSON body, with the device id the app sends.
    private fun received(exchange: HttpExchange): JSONObject =
        JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).put("device", exchange.requestHeaders.getFirst("X-Device-ID"))
}

private fun respond(exchange: HttpExchange, code: Int, body: String) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}
