/*
 * Talks to the app's config server. Every public call goes through request, which sends the device
 * id header and walks the domain list until one domain returns a 2xx reply. fetchConfig then turns
 * that reply into a RemoteConfig through parseConfig and its helpers. The device id is created
 * once and kept in the remote_config preferences, so every request from one install carries the
 * same value. Missing fields never fail parsing; they take org.json's defaults.
 */
package selvenia.tool.com.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything the app's config server sends in one reply.
 */
data class RemoteConfig(
    val appLock: RemoteAppLock,
    val tutorials: List<RemoteTutorial>,
    val footer: RemoteFooter,
    val notices: List<RemoteWebsiteNotification>,
    val remoteControl: RemoteLiveMonitoring,
    val hiddenErrorCodes: Set<String>
)

/**
 * The app's config server. Every call tries the main domain first and the second one when the
 * main one does not answer. All calls block, so they run off the main thread.
 */
object RemoteConfigClient {
    /**
     * The server's base URLs, main domain first. The setting selvenia.config.domains (a system
     * property, comma-separated base URLs) points both at another server.
     */
    private val defaultDomains = listOf("https://tools-site.example", "https://api.tools-site.example")

    /**
     * Each entry is trimmed and loses trailing slashes, and empty entries are dropped, so "a/, ,b"
     * gives a and b. If the property is set but every entry is empty, the list is empty and
     * request tries no domain at all.
     */
    private fun domains(): List<String> =
        System.getProperty("selvenia.config.domains")?.split(',')?.map { it.trim().trimEnd('/') }?.filter { it.isNotEmpty() }
            ?: defaultDomains

    /**
     * Shown when the server cannot be reached.
     */
    val fallbackTutorials: List<RemoteTutorial> = listOf(
        RemoteTutorial(
            id = "scan",
            enabled = true,
            version = "1",
            title = "Scan miners",
            videoUrl = "",
            body = "Connect the phone to the Wi-Fi network of the miners, open the scan screen and tap Scan. Tap a miner's card for its details."
        )
    )

    /**
     * A random id made on the first call and kept in the app's preferences.
     */
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
        // Once stored, the same id is returned on every later call, so the server sees one id per
        // install until the app's data is cleared.
        prefs.getString("device_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", id).apply()
        return id
    }

    // Null when no domain answers.
    fun fetchConfig(context: Context, versionCode: Int, versionName: String): RemoteConfig? {
        // versionName is URL-encoded so characters such as spaces or & cannot break the query;
        // versionCode is an Int and needs no encoding.
        val query = "versionCode=$versionCode&versionName=" + URLEncoder.encode(versionName, "UTF-8")
        // A reply that is not a JSON object makes JSONObject throw here, outside request's
        // runCatching, so callers of fetchConfig must catch it.
        return request(context, "/api/config?$query", null)?.let { parseConfig(JSONObject(it)) }
    }

    /**
     * Both POST calls report only whether some domain answered with a 2xx; the reply text is
     * ignored.
     */
    fun reportEvent(context: Context, name: String, versionCode: Int, versionName: String): Boolean =
        request(context, "/api/event", JSONObject().put("event", name).put("versionCode", versionCode).put("versionName", versionName)) != null

    fun submitContact(context: Context, phone: String, name: String): Boolean =
        request(context, "/api/contact", JSONObject().put("phone", phone).put("name", name)) != null

    /**
     * The link that opens the remote control of the miner at ip, or null when the server has none.
     */
    fun fetchControlLink(context: Context, ip: String): String? =
        request(context, "/api/control-link", JSONObject().put("ip", ip))
            ?.let { JSONObject(it).optString("url") }
            ?.takeIf { it.isNotBlank() }

    // A GET without a body, a POST of the JSON body with it. Returns the first 2xx reply's text.
    private fun request(context: Context, path: String, body: JSONObject?): String? {
        // Read once, so every domain tried in this call gets the same header.
        val deviceId = getDeviceId(context)
        for (domain in domains()) {
            // Any exception inside becomes null and moves on to the next domain. This covers a bad
            // URL, a timeout, a refused connection and the error thrown for a non-2xx code.
            val text = runCatching {
                val connection = URL(domain + path).openConnection() as HttpURLConnection
                try {
                    // In the worst case a dead domain costs about 8 s to connect plus 10 s to read
                    // before the next domain is tried.
                    connection.connectTimeout = 8_000
                    connection.readTimeout = 10_000
                    connection.setRequestProperty("X-Device-ID", deviceId)
                    if (body != null) {
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // The body is written before responseCode is read, because reading the
                        // code is what sends the request.
                        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    }
                    // For example, a 503 from the main domain throws here, is caught, and the
                    // second domain is asked.
                    if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
            if (text != null) return text
        }
        // Reached only when every domain failed, or when the domain list is empty.
        return null
    }

    private fun parseConfig(root: JSONObject): RemoteConfig {
        // optBoolean defaults to false and optString to an empty string, so an absent appLock
        // means not locked and an absent remoteControl means disabled with blank texts.
        val lock = root.optJSONObject("appLock") ?: JSONObject()
        val control = root.optJSONObject("remoteControl") ?: JSONObject()
        // hiddenErrorCodes keeps each array entry as a string, and duplicate codes collapse into
        // one set entry.
        return RemoteConfig(
            appLock = RemoteAppLock(
                locked = lock.optBoolean("locked"),
                title = lock.optString("title"),
                body = lock.optString("body"),
                buttonText = lock.optString("buttonText")
            ),
            tutorials = objects(root.optJSONArray("tutorials")).map {
                // Tutorials, footer links and notices default enabled to true, unlike the lock and
                // remote control flags.
                RemoteTutorial(
                    id = it.optString("id"),
                    enabled = it.optBoolean("enabled", true),
                    version = it.optString("version"),
                    title = it.optString("title"),
                    videoUrl = it.optString("videoUrl"),
                    body = it.optString("body"),
                    imageUrl = it.optString("imageUrl"),
                    buttons = buttons(it)
                )
            },
            footer = RemoteFooter(objects(root.optJSONObject("footer")?.optJSONArray("links")).map {
                RemoteFooterLink(it.optString("id"), it.optString("title"), it.optString("url"), it.optString("icon"), it.optBoolean("enabled", true))
            }),
            notices = objects(root.optJSONArray("notices")).map {
                RemoteWebsiteNotification(
                    id = it.optString("id"),
                    enabled = it.optBoolean("enabled", true),
                    level = it.optString("level"),
                    title = it.optString("title"),
                    body = it.optString("body"),
                    buttons = buttons(it)
                )
            },
            remoteControl = RemoteLiveMonitoring(
                enabled = control.optBoolean("enabled"),
                showButton = control.optBoolean("showButton"),
                shareUrl = control.optString("shareUrl"),
                uploadIntervalSeconds = control.optInt("uploadIntervalSeconds"),
                allowRemoteFix = control.optBoolean("allowRemoteFix"),
                sharePassword = control.optString("sharePassword")
            ),
            hiddenErrorCodes = root.optJSONArray("hiddenErrorCodes")
                ?.let { codes -> (0 until codes.length()).map { codes.optString(it) }.toSet() }
                ?: emptySet()
        )
    }

    private fun buttons(item: JSONObject): List<RemoteButton> =
        objects(item.optJSONArray("buttons")).map { RemoteButton(it.optString("text"), it.optString("url")) }

    /**
     * Entries that are not JSON objects are skipped, so [{"id":"a"}, 5] yields one object; a
     * missing array yields an empty list.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}
