/*
 * Reads miner status over three protocols and turns the replies into MinerDevice and MinerDetail
 * models. The three protocols are a V3 client on port 4433, a cgminer-style V2 JSON API, and the
 * LuCI web interface over HTTPS. Each probe first checks the port through MinerApiClient, then
 * does one real read, and returns null when no useful metric comes back. fetchAll sends apiVersion
 * to fetchAllV3, fetchAllV2 or fetchAllLuci. Every hashrate ends in TH/s, through
 * normalizeHashrateThs or rules that take the unit from the key. The LuCI path posts a login form,
 * carries cookies from request to request, and scrapes input values from HTML; it also reads the
 * socket factory that ensureLuciUnsafeSslAllowed stores in this instance's fields.
 */
package selvenia.tool.com.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import selvenia.tool.com.model.DevInfo
import selvenia.tool.com.model.MinerDetail
import selvenia.tool.com.model.MinerDevice
import selvenia.tool.com.model.MinerError
import selvenia.tool.com.model.MinerSummary
import selvenia.tool.com.model.PoolInfo
import selvenia.tool.com.whatsv3.SelveniaV3Client

/**
 * Holds one set of credentials and timeouts for all three protocols: account and password go to
 * both the V3 client and the LuCI login form, and every client built here gets the two timeouts
 * (luciRequest raises them to its own minimums).
 */
class MinerRepository(
    private val account: String = "super",
    private val password: String = "super",
    private val connectTimeoutMs: Int = 1200,
    private val readTimeoutMs: Int = 2500
) {
    /**
     * Stays false until ensureLuciUnsafeSslAllowed has built luciSocketFactory, so that factory is
     * created at most once per repository instance; luciRequest reads luciSocketFactory and does
     * nothing with it while it is null.
     */
    private var luciSslReady = false
    private var luciSocketFactory: SSLSocketFactory? = null

    /**
     * Normalize hashrate to TH/s (common display unit used by this app)
     * - <= 0 and NaN are treated as null
     * - values >= 1e6 are assumed to be MH/s
     * - values >= 1e3 (and < 1e6) are assumed to be GH/s
     */
    private fun normalizeHashrateThs(value: Double?): Double? {
        val v = value ?: return null
        if (v.isNaN()) return null
        if (v <= 0.0) return null
        // Worked values: 95_000_000.0 is taken as MH/s and gives 95.0; 95_000.0 is taken as GH/s
        // and gives 95.0; 95.0 stays 95.0. The boundary 1_000.0 itself counts as GH/s and becomes
        // 1.0.
        return when {
            v >= 1_000_000.0 -> v / 1_000_000.0
            v >= 1_000.0 -> v / 1_000.0
            else -> v
        }
    }

    /**
     * Only the V3 path is tried here; V2 and LuCI devices are found only when probeDeviceV2 or
     * probeDeviceLuci is called directly.
     */
    fun probeDevice(ip: String, port: Int = 4433): MinerDevice? = probeDeviceV3(ip, port)

    fun probeDeviceV3(ip: String, port: Int = 4433): MinerDevice? {
        val c = MinerApiClient(connectTimeoutMs, readTimeoutMs)
        // The cheap port check comes before the V3 session is opened, so a host that is down fails
        // within the connect timeout instead of going through a full client exchange.
        if (!c.probePort(ip, port)) return null

        // Real validation: connect + read one status
        val q = runCatching { fetchQuickSummaryV3(ip, port) }.getOrNull() ?: return null

        // Require at least one useful metric, to avoid showing empty devices
        if (q.hashrateThs5s == null && q.tempC == null && q.powerW == null && q.workerName.isNullOrBlank()) return null

        // apiVersion 3 here is what fetchAll(ip, port, apiVersion) later reads to pick fetchAllV3
        // for this device.
        return MinerDevice(
            ip = ip,
            port = port,
            apiVersion = 3,
            workerName = q.workerName,
            hashrateThs5s = q.hashrateThs5s,
            tempC = q.tempC,
            boardTempsC = q.boardTempsC,
            powerW = q.powerW,
            dataSource = "V3 4433 / get.miner.status"
        )
    }

    /**
     * The summary query is required: any failure or non-JSON reply returns null. The pools query
     * is optional, and when it fails only the worker name is left null.
     */
    fun probeDeviceV2(ip: String, port: Int): MinerDevice? {
        val c = MinerApiClient(connectTimeoutMs, readTimeoutMs)
        if (!c.probePort(ip, port)) return null

        // Real validation: connect + read V2 summary
        val summary = runCatching { c.queryV2(ip, port, "summary") }.getOrNull() ?: return null

        // Try pools too (best-effort)
        val worker = runCatching {
            // A second V2 command on the same port; any exception, whether from the socket or from
            // JSON parsing, is turned into a null worker by the surrounding runCatching.
            val poolsRaw = c.queryV2(ip, port, "pools")
            val poolsRoot = JSONObject(poolsRaw)
            firstWorkerFromV2Pools(poolsRoot)
        }.getOrNull()

        val summaryRoot = runCatching { JSONObject(summary) }.getOrNull() ?: return null
        val d = parseDeviceFromV2Summary(
            ip = ip,
            port = port,
            root = summaryRoot
        )

        // parseDeviceFromV2Summary returns null when the reply has no SUMMARY array or its first
        // element is not an object.
        if (d == null) return null

        // copy replaces the dataSource and apiVersion set by the parser, puts in the worker from
        // the pools reply, and attaches warnings taken from the STATUS block of the summary reply.
        val merged = d.copy(
            apiVersion = 2,
            workerName = worker,
            dataSource = "V2 4028 / summary+pools",
            errors = collectStatusErrorsV2("SUMMARY", summaryRoot)
        )

        // Same usefulness rule as the V3 probe: a device with no hashrate, temperature, power or
        // worker name is dropped rather than listed empty.
        return if (merged.hashrateThs5s == null && merged.tempC == null && merged.powerW == null && merged.workerName.isNullOrBlank())
            null
        else merged
    }

    /**
     * Runs the whole LuCI login-and-scrape sequence as its probe, so a successful probe costs as
     * many HTTP requests as a full fetch; any exception, including the missing-page
     * IllegalStateException, gives null.
     */
    fun probeDeviceLuci(ip: String, port: Int = 443): MinerDevice? {
        val c = MinerApiClient(connectTimeoutMs, readTimeoutMs)
        if (!c.probePort(ip, port)) return null

        val detail = runCatching { fetchAllLuci(ip, port) }.getOrNull() ?: return null
        val s = detail.summary ?: return null

        // The LuCI summary fills only hashrateThsAvg, leaving hashrateThs5s null, so the average
        // is the value stored in the device's 5s slot.
        val hash = s.hashrateThsAvg ?: s.hashrateThs5s
        val temp = s.temperatureC
        val devTemps = detail.devs.mapNotNull { it.tempC }
        // Rounded to whole watts, for example 3245.6 becomes 3246.
        val power = s.powerW?.roundToInt()

        val d = MinerDevice(
            ip = ip,
            port = port,
            apiVersion = 1,
            hashrateThs5s = hash,
            tempC = temp,
            boardTempsC = devTemps,
            powerW = power,
            dataSource = "LuCI HTTPS 443 / Summary+Temperature"
        )

        // Unlike the V2 and V3 probes, no worker name is checked here, because the LuCI path never
        // reads one.
        return if (d.hashrateThs5s == null && d.tempC == null && d.powerW == null) null else d
    }



    /**
     * The few values the V3 probe needs from one status call; hashrate is already in TH/s and
     * power is in whole watts.
     */
    data class QuickSummaryV3(
        val hashrateThs5s: Double?,
        val tempC: Double?,
        val boardTempsC: List<Double>,
        val powerW: Int?,
        val workerName: String?
    )

    fun fetchAll(ip: String, port: Int = 4433): MinerDetail = fetchAll(ip, port, apiVersion = 3)

    /**
     * Any apiVersion of 3 or more goes to V3, exactly 2 goes to V2, and everything else (1, 0,
     * negatives) goes to the LuCI scraper.
     */
    fun fetchAll(ip: String, port: Int, apiVersion: Int): MinerDetail {
        return when {
            apiVersion >= 3 -> fetchAllV3(ip, port)
            apiVersion == 2 -> fetchAllV2(ip, port)
            else -> fetchAllLuci(ip, port)
        }
    }

    /**
     * Loads the status page once, then parses both the summary fieldset and the per-board
     * temperature fieldset from the same HTML.
     */
    private fun fetchAllLuci(ip: String, port: Int = 443): MinerDetail {
        val page = loadLuciStatusPage(ip, port)
        val summary = parseSummaryFromLuciHtml(ip, port, page.html)
        val devs = parseDevsFromLuciHtml(page.html)

        // The board average fills in only when the summary has no temperature of its own; for
        // example, board temps 70.0 and 74.0 give 72.0.
        val tempFromDevs = if (summary?.temperatureC == null && devs.isNotEmpty()) {
            devs.mapNotNull { it.tempC }.takeIf { it.isNotEmpty() }?.average()
        } else null

        // LuCI yields no pool list or error list, so both are always empty, and rawDebugJson holds
        // the raw HTML rather than JSON.
        return MinerDetail(
            ip = ip,
            port = port,
            apiVersion = 1,
            summary = summary?.copy(temperatureC = summary.temperatureC ?: tempFromDevs),
            pools = emptyList(),
            devs = devs,
            powerW = summary?.powerW,
            elapsedS = summary?.uptimeS,
            rawDebugJson = page.html,
            errors = emptyList()
        )
    }

    /**
     * Follows a fixed order: GET the login URL for a first cookie, POST the credentials, then try
     * each candidate status path with the merged cookies. Each response's Set-Cookie is merged in
     * before the next request.
     */
    private fun loadLuciStatusPage(ip: String, port: Int): LuciSummaryPage {
        ensureLuciUnsafeSslAllowed()
        val base = "https://$ip:$port/cgi-bin/luci"
        var cookies = ""

        // Touch the login page first to obtain a session cookie.
        val loginPage = luciRequest(base, "GET", null, cookies, follow = false)
        cookies = mergeLuciCookies(cookies, loginPage.second)

        // The form field names the LuCI login handler reads; they are URL-encoded in luciRequest.
        val loginForm = mapOf("luci_username" to account, "luci_password" to password)
        val loginResp = luciRequest(base, "POST", loginForm, cookies, follow = false)
        cookies = mergeLuciCookies(cookies, loginResp.second)

        // Candidates are tried in this order, and the first page that carries a hashrate marker is
        // used.
        val paths = listOf(
            "$base/admin/status/btminerstatus",
            "$base/admin/status/minerstatus",
            "$base/admin/status/miner_status",
            "$base/admin/status/btminer",
            "$base/admin/status/miner",
            "$base/admin/status/overview"
        )

        for (path in paths) {
            // A request that throws skips to the next candidate path instead of ending the whole
            // load.
            val resp = runCatching { luciRequest(path, "GET", null, cookies, follow = true) }.getOrNull() ?: continue
            cookies = mergeLuciCookies(cookies, resp.second)
            val html = resp.first
            // A page counts as the status page when it holds any of these hashrate labels or input
            // ids; a login page or error page matches none of them.
            if (html.contains("THSav", ignoreCase = true) ||
                html.contains("GHSav", ignoreCase = true) ||
                html.contains("cbid.table.1.thsav", ignoreCase = true) ||
                html.contains("cbid.table.1.mhsav", ignoreCase = true)
            ) return LuciSummaryPage(html, base, cookies)
        }

        // Reached only when no candidate path matched; probeDeviceLuci catches this, while
        // fetchAll lets it reach the caller.
        throw IllegalStateException("LuCI status page not found")
    }

    /**
     * Reads all summary values from the first fieldset holding a hashrate marker; temperatures are
     * the one exception and are taken from the whole page.
     */
    private fun parseSummaryFromLuciHtml(ip: String, port: Int, html: String): MinerSummary? {
        val statusFs = extractFieldsetWith(html, listOf("THSav", "GHSav", "cbid.table.1.thsav", "cbid.table.1.mhsav"))
        if (statusFs.isBlank()) return null

        // Which label the fieldset shows decides what unit the mhsav input is read in below.
        val hasTHSav = statusFs.contains("THSav", ignoreCase = true)
        val hasGHSav = statusFs.contains("GHSav", ignoreCase = true)

        val thsav = getLuciInputValue(statusFs, "cbid.table.1.thsav").toCleanDouble()
        val ghsav = getLuciInputValue(statusFs, "cbid.table.1.ghsav").toCleanDouble()
        val mhsav = getLuciInputValue(statusFs, "cbid.table.1.mhsav").toCleanDouble()

        // Unit resolution: thsav is used as is; ghsav 95000 becomes 95; mhsav is divided by 1000
        // under a GHSav label, taken as TH/s under a THSav label, and otherwise treated as MH/s,
        // so 95,000,000 becomes 95. normalizeHashrateThs then runs again on the result.
        val hashTHs = thsav ?: when {
            ghsav != null -> ghsav / 1000.0
            mhsav != null && hasGHSav -> mhsav / 1000.0
            mhsav != null && hasTHSav -> mhsav
            mhsav != null -> mhsav / 1_000_000.0
            else -> null
        }

        // Temperatures are read from the whole page, not just the status fieldset, so board
        // temperature rows elsewhere count in the average.
        val allTemps = parseLuciTemps(html)
        val temp = allTemps.takeIf { it.isNotEmpty() }?.average()
        val power = getLuciInputValue(statusFs, "cbid.table.1.power").toCleanDouble()
        val fanIn = getLuciInputValue(statusFs, "cbid.table.1.fanspeedin").toCleanInt()
        val fanOut = getLuciInputValue(statusFs, "cbid.table.1.fanspeedout").toCleanInt()
        val accepted = getLuciInputValue(statusFs, "cbid.table.1.accepted").toCleanLong()
        val rejected = getLuciInputValue(statusFs, "cbid.table.1.rejected").toCleanLong()
        val elapsedText = getLuciInputValue(statusFs, "cbid.table.1.elapsed")
        val uptimeS = parseElapsedSeconds(elapsedText)
        // A blank work mode becomes null instead of an empty string.
        val workMode = getLuciInputValue(statusFs, "cbid.table.1.workmode").takeIf { it.isNotBlank() }

        // Records which label was seen in the raw map, so the unit choice above can be traced from
        // the saved summary.
        val hashHeader = when {
            hasTHSav -> "THSav"
            hasGHSav -> "GHSav"
            else -> "unknown"
        }

        return MinerSummary(
            ip = ip,
            port = port,
            hashrateThs5s = null,
            hashrateThsAvg = normalizeHashrateThs(hashTHs),
            temperatureC = temp,
            chipTempMax = null,
            fanIn = fanIn,
            fanOut = fanOut,
            powerW = power,
            powerLimitW = null,
            powerMode = workMode,
            uptimeS = uptimeS,
            accepted = accepted,
            rejected = rejected,
            hashStable = null,
            raw = mapOf("source" to "luci-443", "hashHeader" to hashHeader)
        )
    }

    /**
     * Row numbers come from every cbid.table.N.temp id in the temperature fieldset, made unique
     * and sorted. For example, ids 2, 1, 2 give rows [1, 2], each turned into one DevInfo.
     */
    private fun parseDevsFromLuciHtml(html: String): List<DevInfo> {
        val tempFs = extractFieldsetWith(html, listOf("EffectiveChips", "Temperature", "cbid.table.1.temp"))
        if (tempFs.isBlank()) return emptyList()
        val ids = Regex("cbid\\.table\\.(\\d+)\\.temp", RegexOption.IGNORE_CASE).findAll(tempFs)
            .mapNotNull { it.groupValues.getOrNull(1)?.toIntOrNull() }
            .distinct()
            .sorted()
            .toList()
        return ids.map { n -> devFromLuci(tempFs, n) }
    }

    /**
     * LuCI rows start at 1 while DevInfo.index starts at 0, so row 1 becomes index 0, and its
     * fallback name is "SM0" when the name cell is blank.
     */
    private fun devFromLuci(html: String, n: Int): DevInfo {
        val idx = n - 1
        val board = getLuciInputValue(html, "cbid.table.$n.name").ifBlank { "SM$idx" }
        return DevInfo(
            index = idx,
            name = board,
            status = null,
            enabled = null,
            tempC = getLuciInputValue(html, "cbid.table.$n.temp").toCleanDouble(),
            hashrateThs5s = null,
            hashrateThsAvg = null,
            accepted = null,
            rejected = null
        )
    }

    private fun parseLuciTemps(html: String): List<Double> {
        // The id attribute must come before value inside the tag for a match; values that do not
        // parse as numbers after removing commas are dropped.
        val re = Regex("id\\s*=\\s*[\"']cbid\\.table\\.\\d+\\.temp[\"'][^>]*\\bvalue\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
        return re.findAll(html).mapNotNull { it.groupValues.getOrNull(1).toCleanDouble() }.toList()
    }

    /**
     * The lazy match ends each fieldset at its first closing tag, so fieldsets are tested one at a
     * time. An empty string means no fieldset held any needle, and callers treat that as "absent".
     */
    private fun extractFieldsetWith(html: String, needles: List<String>): String =
        Regex("<fieldset\\b[^>]*>.*?</fieldset>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .findAll(html)
            .firstOrNull { fs -> needles.any { fs.value.contains(it, ignoreCase = true) } }
            ?.value ?: ""

    /**
     * Two-step lookup. First, the value attribute of the input with this id, accepted in double,
     * single or no quotes. If that is blank, the text of a div whose id is derived from the input
     * id, with inner tags turned into spaces and whitespace collapsed.
     */
    private fun getLuciInputValue(html: String, id: String): String {
        val idEsc = Regex.escape(id)
        val inputRe = Regex("<input\\b[^>]*\\bid\\s*=\\s*(?:\"$idEsc\"|'$idEsc'|$idEsc)[^>]*>", RegexOption.IGNORE_CASE)
        val tag = inputRe.find(html)?.value ?: ""
        val value = Regex("\\bvalue\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE).find(tag)?.groupValues?.getOrNull(1) ?: ""
        if (value.isNotBlank()) return htmlUnescapeLuci(value).trim()

        // For example, cbid.table.1.elapsed becomes cbi-table-1-elapsed, which matches read-only
        // cells shown as divs instead of inputs.
        val divId = id.replace("cbid.table.", "cbi-table-").replace('.', '-')
        val divEsc = Regex.escape(divId)
        val divRe = Regex("<div\\b[^>]*\\bid\\s*=\\s*(?:\"$divEsc\"|'$divEsc'|$divEsc)[^>]*>(.*?)</div>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val inner = divRe.find(html)?.groupValues?.getOrNull(1) ?: ""
        return htmlUnescapeLuci(inner.replace(Regex("<[^>]+>"), " ")).replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Thousands separators are stripped before parsing, so "3,245.6" gives 3245.6; null, blank or
     * non-numeric text gives null.
     */
    private fun String?.toCleanDouble(): Double? = this?.replace(",", "")?.trim()?.toDoubleOrNull()
    private fun String?.toCleanInt(): Int? = this?.replace(",", "")?.trim()?.toIntOrNull()
    private fun String?.toCleanLong(): Long? = this?.replace(",", "")?.trim()?.toLongOrNull()

    /**
     * Adds the first number found before each unit letter. For example, "1d 2h 3m 4s" gives 86400
     * + 7200 + 180 + 4 = 93784. A total of 0, such as "0s" or text with no units, returns null.
     */
    private fun parseElapsedSeconds(text: String): Long? {
        val t = text.trim()
        if (t.isBlank()) return null

        fun firstNumber(pattern: String): Long? =
            Regex(pattern, RegexOption.IGNORE_CASE)
                .find(t)
                ?.groupValues
                ?.getOrNull(1)
                ?.toLongOrNull()

        var total = 0L
        total += (firstNumber("(\\d+)\\s*d") ?: 0L) * 86_400L
        total += (firstNumber("(\\d+)\\s*h") ?: 0L) * 3_600L
        total += (firstNumber("(\\d+)\\s*m") ?: 0L) * 60L
        total += (firstNumber("(\\d+)\\s*s") ?: 0L)

        return total.takeIf { it > 0L }
    }

    /**
     * Returns the response body paired with all Set-Cookie header values joined by "; ".
     */
    private fun luciRequest(url: String, method: String, form: Map<String, String>?, cookies: String, follow: Boolean): Pair<String, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection) {
            luciSocketFactory?.let { factory ->
                conn.sslSocketFactory = factory
                conn.setHostnameVerifier { _, _ -> true }
            }
        }
        conn.requestMethod = method
        // The configured timeouts act only as lower bounds here: the default 1200 ms connect
        // timeout becomes 1500 ms, and the read timeout never drops below 2500 ms.
        conn.connectTimeout = connectTimeoutMs.coerceAtLeast(1500)
        conn.readTimeout = readTimeoutMs.coerceAtLeast(2500)
        conn.instanceFollowRedirects = follow
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        if (cookies.isNotBlank()) conn.setRequestProperty("Cookie", cookies)

        if (form != null) {
            conn.doOutput = true
            // Keys and values are URL-encoded and joined with "&", for example
            // luci_username=super&luci_password=super with the default credentials.
            val body = form.entries.joinToString("&") { (k, v) ->
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
            }
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
        }

        // Error responses still carry a body (and cookies) worth reading
        val stream = try { conn.inputStream } catch (e: Throwable) { conn.errorStream }
        // With neither an input stream nor an error stream, the body is an empty string, which
        // fails every marker check in loadLuciStatusPage.
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        // Joining several Set-Cookie headers mixes cookie pairs with attributes such as path;
        // addLuciCookies filters those attributes out when the string is merged.
        val setCookie = conn.headerFields["Set-Cookie"]?.joinToString("; ") ?: ""
        return text to setCookie
    }

    /**
     * Later values replace earlier ones under the same name, while first-seen order is kept. For
     * example, old "sysauth=a" plus "sysauth=b; path=/cgi-bin" gives "sysauth=b".
     */
    private fun mergeLuciCookies(old: String, setCookie: String): String {
        val map = LinkedHashMap<String, String>()
        addLuciCookies(map, old)
        addLuciCookies(map, setCookie)
        return map.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    private fun addLuciCookies(map: LinkedHashMap<String, String>, text: String) {
        // Pieces without "=" (flags such as HttpOnly) are dropped, and the value keeps everything
        // after the first "=", so values that contain "=" survive.
        text.split(';').map { it.trim() }.filter { it.contains('=') }.forEach { piece ->
            val key = piece.substringBefore('=').trim()
            val value = piece.substringAfter('=').trim()
            if (key.isNotBlank() && !key.equals("path", true) && !key.equals("expires", true) && !key.equals("max-age", true)) map[key] = value
        }
    }

    private fun ensureLuciUnsafeSslAllowed() {
        if (luciSslReady) return
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(trustAll), SecureRandom())
        luciSocketFactory = ctx.socketFactory
        luciSslReady = true
    }

    /**
     * Only these six entities are replaced; any other entity text stays as written.
     */
    private fun htmlUnescapeLuci(s: String): String = s
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")

    /**
     * A missing board-temperature array gives an empty list, and entries that optDouble cannot
     * read as numbers (NaN) are skipped.
     */
    private fun boardTempListC(sum: JSONObject): List<Double> {
        val arr = sum.optJSONArray("board-temperature") ?: return emptyList()
        val out = ArrayList<Double>(arr.length())
        for (i in 0 until arr.length()) {
            val v = arr.optDouble(i)
            if (!v.isNaN()) out += v
        }
        return out
    }

    private fun avgBoardTempC(sum: JSONObject): Double? {
        val temps = boardTempListC(sum)
        return if (temps.isEmpty()) null else temps.average()
    }

    /**
     * Uses a single status call. The msg key is tried in three casings, temperature prefers the
     * board average over environment-temperature, and power is rounded to whole watts. Exceptions
     * reach probeDeviceV3's runCatching, but the finally block closes the client first.
     */
    private fun fetchQuickSummaryV3(ip: String, port: Int): QuickSummaryV3? {
        val client = SelveniaV3Client(host = ip, account = account, password = password, port = port, connectTimeoutMs = connectTimeoutMs, readTimeoutMs = readTimeoutMs)
        try {
            val status = client.getMinerStatus("summary+pools") ?: return null
            val msg = status.optJSONObject("msg")
                ?: status.optJSONObject("Msg")
                ?: status.optJSONObject("MSG")
            val summary = msg?.optJSONObject("summary")
                ?: msg?.optJSONObject("SUMMARY")
                ?: return null

            val hash5s = optDoubleOrNull(summary, "hash-realtime")
            val board = boardTempListC(summary)
            val temp = board.takeIf { it.isNotEmpty() }?.average() ?: optDoubleOrNull(summary, "environment-temperature")
            val power = optDoubleOrNull(summary, "power-realtime")?.roundToInt()
            val worker = firstWorkerFromV3Pools(status)
            return QuickSummaryV3(normalizeHashrateThs(hash5s), temp, board, power, worker)
        } finally {
            // Close failures are ignored
            runCatching { client.close() }
        }
    }

    /**
     * optDouble gives NaN for a missing or non-numeric key, which becomes null here; optNonZeroInt
     * likewise treats 0, which optInt also returns for a missing key, as absent.
     */
    private fun optDoubleOrNull(obj: JSONObject, key: String): Double? = obj.optDouble(key).takeIf { !it.isNaN() }
    private fun optNonZeroInt(obj: JSONObject, key: String): Int? = obj.optInt(key).takeIf { it != 0 }

    private fun firstWorkerFromV3Pools(root: JSONObject?): String? {
        // Only the upper-case MSG object is read with an upper-case POOLS key; the other two
        // casings use lowercase pools.
        val pools = root?.optJSONObject("msg")?.optJSONArray("pools")
            ?: root?.optJSONObject("Msg")?.optJSONArray("pools")
            ?: root?.optJSONObject("MSG")?.optJSONArray("POOLS")
            ?: return null
        for (i in 0 until pools.length()) {
            val p = pools.optJSONObject(i) ?: continue
            // optString gives an empty string for a missing key, so the first non-blank of
            // account, user or User in the first pool that has one is returned.
            listOf("account", "user", "User").map { p.optString(it) }.firstOrNull { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    /**
     * Makes four independent V3 calls; each failure or null reply becomes a WARN MinerError and
     * the remaining calls still run. The client is closed before any parsing, and only statusAll
     * feeds the models, while all four replies go into the debug JSON.
     */
    private fun fetchAllV3(ip: String, port: Int = 4433): MinerDetail {
        val errors = mutableListOf<MinerError>()
        var deviceInfo: JSONObject? = null
        var systemSetting: JSONObject? = null
        var fanSetting: JSONObject? = null
        var statusAll: JSONObject? = null

        val client = SelveniaV3Client(host = ip, account = account, password = password, port = port, connectTimeoutMs = connectTimeoutMs, readTimeoutMs = readTimeoutMs)
        try {
            try {
                deviceInfo = client.getDeviceInfo()
                if (deviceInfo == null) errors += MinerError("get.device.info", "NULL", "null response", "WARN")
            } catch (e: Throwable) {
                errors += MinerError("get.device.info", "EX", e.message ?: e.toString(), "WARN")
            }

            try {
                systemSetting = client.getSystemSetting()
                if (systemSetting == null) errors += MinerError("get.system.setting", "NULL", "null response", "WARN")
            } catch (e: Throwable) {
                errors += MinerError("get.system.setting", "EX", e.message ?: e.toString(), "WARN")
            }

            try {
                fanSetting = client.getFanSetting()
                if (fanSetting == null) errors += MinerError("get.fan.setting", "NULL", "null response", "WARN")
            } catch (e: Throwable) {
                errors += MinerError("get.fan.setting", "EX", e.message ?: e.toString(), "WARN")
            }

            try {
                statusAll = client.getMinerStatus("summary+pools+edevs")
                if (statusAll == null) errors += MinerError("get.miner.status(all)", "NULL", "null response", "WARN")
            } catch (e: Throwable) {
                errors += MinerError("get.miner.status(all)", "EX", e.message ?: e.toString(), "WARN")
            }
        } finally {
            runCatching { client.close() }
        }

        // These parsers accept a null statusAll and then give a null summary and empty lists, so a
        // total failure still returns a MinerDetail whose errors list explains it.
        val summary = parseSummaryFromStatusAllV3(ip, port, statusAll)
        val pools = parsePoolsV3(statusAll)
        val devs = parseEdevsV3(statusAll)

        // Missing replies are written as JSON null so the debug dump always has all four keys;
        // toString(2) indents by two spaces.
        val rawPretty = JSONObject().apply {
            put("device_info", deviceInfo ?: JSONObject.NULL)
            put("system_setting", systemSetting ?: JSONObject.NULL)
            put("fan_setting", fanSetting ?: JSONObject.NULL)
            put("miner_status_all", statusAll ?: JSONObject.NULL)
        }.toString(2)

        return MinerDetail(
            ip = ip,
            port = port,
            apiVersion = 3,
            summary = summary,
            pools = pools,
            devs = devs,
            powerW = summary?.powerW,
            elapsedS = summary?.uptimeS,
            rawDebugJson = rawPretty,
            errors = errors
        )
    }

    private fun parseSummaryFromStatusAllV3(ip: String, port: Int, root: JSONObject?): MinerSummary? {
        // Besides the three casings of msg, a data object is accepted, and the summary may be an
        // object or the first element of an array.
        val msg = root?.optJSONObject("msg") ?: root?.optJSONObject("Msg") ?: root?.optJSONObject("MSG") ?: root?.optJSONObject("data") ?: return null
        val summary = msg.optJSONObject("summary") ?: msg.optJSONObject("SUMMARY") ?: msg.optJSONArray("summary")?.optJSONObject(0) ?: msg.optJSONArray("SUMMARY")?.optJSONObject(0) ?: return null
        // optLong gives 0 for a missing key, so an uptime of 0 is reported as unknown rather than
        // as zero seconds.
        val uptime = summary.optLong("elapsed").takeIf { it > 0L }
        val envTemp = avgBoardTempC(summary) ?: optDoubleOrNull(summary, "environment-temperature")
        val hash5s = normalizeHashrateThs(optDoubleOrNull(summary, "hash-realtime"))
        val avg = normalizeHashrateThs(optDoubleOrNull(summary, "hash-average"))

        return MinerSummary(
            ip = ip,
            port = port,
            hashrateThs5s = hash5s,
            hashrateThsAvg = avg,
            temperatureC = envTemp,
            chipTempMax = optDoubleOrNull(summary, "chip-temp-max"),
            fanIn = optNonZeroInt(summary, "fan-speed-in"),
            fanOut = optNonZeroInt(summary, "fan-speed-out"),
            powerW = optDoubleOrNull(summary, "power-realtime"),
            powerLimitW = summary.optInt("power-limit").takeIf { it > 0 },
            powerMode = null,
            uptimeS = uptime,
            accepted = null,
            rejected = null,
            hashStable = null,
            raw = mapOf("source" to "get.miner.status(summary+pools+edevs)")
        )
    }

    /**
     * Pools are read only under lowercase msg and pools; a missing or non-positive id falls back
     * to the 1-based array position, so the first pool becomes pool 1.
     */
    private fun parsePoolsV3(root: JSONObject?): List<PoolInfo> {
        val arr = root?.optJSONObject("msg")?.optJSONArray("pools") ?: return emptyList()
        val out = ArrayList<PoolInfo>(arr.length())
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            out += PoolInfo(
                pool = p.optInt("id").takeIf { it > 0 } ?: (i + 1),
                url = p.optString("url").takeIf { it.isNotBlank() },
                status = p.optString("status").takeIf { it.isNotBlank() },
                priority = p.optInt("priority").takeIf { it != 0 },
                user = p.optString("account").takeIf { it.isNotBlank() },
                accepted = null,
                rejected = null,
                lastShareTime = p.optLong("last-share-time").takeIf { it > 0L }
            )
        }
        return out
    }

    private fun parseEdevsV3(root: JSONObject?): List<DevInfo> {
        val arr = root?.optJSONObject("msg")?.optJSONArray("edevs") ?: return emptyList()
        val out = ArrayList<DevInfo>(arr.length())
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            // A missing slot defaults to -1 and then falls back to the array position; slot 0 is
            // named "Hashboard 1".
            val slot = e.optInt("slot", -1).takeIf { it >= 0 } ?: i
            out += DevInfo(
                index = slot,
                name = "Hashboard ${slot + 1}",
                status = null,
                enabled = null,
                tempC = e.optDouble("chip-temp-avg").takeIf { !it.isNaN() },
                hashrateThs5s = null,
                hashrateThsAvg = normalizeHashrateThs(e.optDouble("hash-average").takeIf { !it.isNaN() }),
                accepted = null,
                rejected = null
            )
        }
        return out
    }

    /**
     * Four V2 queries run one after another, and none is caught, so any connection failure or
     * non-JSON reply throws out of fetchAllV2 and no partial detail is built.
     */
    private fun fetchAllV2(ip: String, port: Int): MinerDetail {
        val c = MinerApiClient(connectTimeoutMs, readTimeoutMs)

        val summary = queryJsonV2(c, ip, port, "summary")
        val stats = queryJsonV2(c, ip, port, "stats")
        val pools = queryJsonV2(c, ip, port, "pools")
        val devs = queryJsonV2(c, ip, port, "devs")

        val summaryModel = parseSummaryV2(ip, port, summary)
        val poolList = parsePoolsV2(pools)
        val devList = parseDevsV2(devs)
        val errors = parseErrorsV2(summary, pools, devs, stats)

        // Power prefers STATS over SUMMARY, while uptime prefers SUMMARY over STATS.
        val powerW = parsePowerV2(stats) ?: parsePowerFromSummaryV2(summary)
        val uptime = parseUptimeV2(summary) ?: parseUptimeFromStatsV2(stats)

        val rawPretty = JSONObject().apply {
            put("summary", summary)
            put("stats", stats)
            put("pools", pools)
            put("devs", devs)
        }.toString(2)

        return MinerDetail(
            ip = ip,
            port = port,
            apiVersion = 2,
            summary = summaryModel,
            pools = poolList,
            devs = devList,
            powerW = powerW,
            elapsedS = uptime,
            rawDebugJson = rawPretty,
            errors = errors
        )
    }

    /**
     * JSONObject(raw) throws when the reply is not a JSON object, which is what makes fetchAllV2
     * all-or-nothing.
     */
    private fun queryJsonV2(client: MinerApiClient, ip: String, port: Int, cmd: String): JSONObject {
        val raw = client.queryV2(ip, port, cmd)
        return JSONObject(raw)
    }

    // Best-effort parse: try a few known keys.
    private fun parseDeviceFromV2Summary(ip: String, port: Int, root: JSONObject): MinerDevice? {
        // Only the first SUMMARY entry is read; cgminer-style replies put the totals there.
        val summaryArr = root.optJSONArray("SUMMARY") ?: return null
        val s = summaryArr.optJSONObject(0) ?: return null

        // The "5s" list also includes average keys, so a reply with only "GHS av" still yields a
        // hashrate; the first key present in list order wins.
        val hash5s = parseHashrateThsV2(s, arrayOf("THS 5s", "THS av", "THSav", "HS 5s", "GHS 5s", "GHS av", "GHSav", "MHS 5s", "MHS av"))
        val temp = s.optDouble("Temperature", Double.NaN).takeIf { !it.isNaN() }
            ?: s.optDouble("Temp", Double.NaN).takeIf { !it.isNaN() }
        // Int.MIN_VALUE marks a missing Power key, so any Power value, even 0, is kept; "Power
        // (W)" is used only when Power is absent and is kept only when positive.
        val powerW = s.optInt("Power", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
            ?: s.optInt("Power (W)", 0).takeIf { it > 0 }

        return MinerDevice(
            ip = ip,
            port = port,
            apiVersion = 2,
            hashrateThs5s = normalizeHashrateThs(hash5s),
            tempC = temp,
            powerW = powerW,
            dataSource = "V2 4028 / summary"
        )
    }

    private fun firstWorkerFromV2Pools(root: JSONObject): String? {
        // Returns the first non-blank User, user or Worker across pools in array order, or null
        // when no pool has one.
        val poolsArr = root.optJSONArray("POOLS") ?: root.optJSONArray("Pools") ?: return null
        for (i in 0 until poolsArr.length()) {
            val p = poolsArr.optJSONObject(i) ?: continue
            listOf("User", "user", "Worker").map { p.optString(it) }.firstOrNull { it.isNotBlank() }?.let { return it }
        }
        return null
    }


    /**
     * V2 (cgminer-style): commands like summary/pools/devs/stats.
     */
    private fun parseSummaryV2(ip: String, port: Int, root: JSONObject): MinerSummary? {
        val arr = root.optJSONArray("SUMMARY") ?: return null
        val s = arr.optJSONObject(0) ?: return null

        // Prefer 5s hashrate, fallback to av
        val hash5s = parseHashrateThsV2(s, arrayOf("THS 5s", "THS av", "THSav", "HS 5s", "GHS 5s", "GHS av", "GHSav", "MHS 5s", "MHS av"))
        // This list leaves out the 5s keys, so hashAv stays null rather than copying a 5s reading.
        val hashAv = parseHashrateThsV2(s, arrayOf("THS av", "THSav", "HS av", "GHS av", "GHSav", "MHS av"))

        val temp = optDoubleAnyV2(s, "Temperature", "Temp", "temp", "Temperature(C)")

        val acc = optLongAnyV2(s, "Accepted", "Accepted Shares", "A")
        val rej = optLongAnyV2(s, "Rejected", "Rejected Shares", "R")

        val uptime = optLongAnyV2(s, "Elapsed", "Uptime", "Up Time")

        return MinerSummary(
            ip = ip,
            port = port,
            hashrateThs5s = normalizeHashrateThs(hash5s),
            hashrateThsAvg = normalizeHashrateThs(hashAv),
            temperatureC = temp,
            chipTempMax = null,
            fanIn = null, fanOut = null,
            powerW = null,
            powerLimitW = null,
            powerMode = null,
            uptimeS = uptime,
            accepted = acc,
            rejected = rej,
            hashStable = null,
            raw = jsonToMapV2(s) + mapOf("apiVersion" to 2)
        )
    }

    private fun parsePoolsV2(root: JSONObject): List<PoolInfo> {
        val pools = root.optJSONArray("POOLS") ?: return emptyList()
        val out = ArrayList<PoolInfo>(pools.length())
        for (i in 0 until pools.length()) {
            val p = pools.optJSONObject(i) ?: continue
            out.add(
                PoolInfo(
                    pool = optIntAnyV2(p, "POOL", "Pool"),
                    url = p.optString("URL", p.optString("Stratum URL", "")).ifBlank { null },
                    status = p.optString("Status", "").ifBlank { null },
                    priority = optIntAnyV2(p, "Priority"),
                    user = p.optString("User", "").ifBlank { null },
                    accepted = optLongAnyV2(p, "Accepted", "Accepted Shares"),
                    rejected = optLongAnyV2(p, "Rejected", "Rejected Shares"),
                    lastShareTime = optLongAnyV2(p, "Last Share Time", "LastShareTime")
                )
            )
        }
        return out
    }

    private fun parseDevsV2(root: JSONObject): List<DevInfo> {
        val devs = root.optJSONArray("DEVS") ?: return emptyList()
        val out = ArrayList<DevInfo>(devs.length())
        for (i in 0 until devs.length()) {
            val d = devs.optJSONObject(i) ?: continue
            val name = d.optString("Name", d.optString("Device", "")).ifBlank { null }
            val status = d.optString("Status", "").ifBlank { null }
            val enabled = d.optString("Enabled", "").ifBlank { null }

            val temp = optDoubleAnyV2(d, "Temperature", "Temp", "Chip Temp", "Temperature(C)")
            val h5s = parseHashrateThsV2(d, arrayOf("THS 5s", "THS av", "THSav", "HS 5s", "GHS 5s", "GHS av", "GHSav", "MHS 5s", "MHS av"))
            val hav = parseHashrateThsV2(d, arrayOf("THS av", "THSav", "HS av", "GHS av", "GHSav", "MHS av"))

            out.add(
                DevInfo(
                    index = optIntAnyV2(d, "DEV", "ASC", "ID", "Index"),
                    name = name,
                    status = status,
                    enabled = enabled,
                    tempC = temp,
                    hashrateThs5s = normalizeHashrateThs(h5s),
                    hashrateThsAvg = normalizeHashrateThs(hav),
                    accepted = optLongAnyV2(d, "Accepted", "A"),
                    rejected = optLongAnyV2(d, "Rejected", "R")
                )
            )
        }
        return out
    }

    private fun parsePowerV2(stats: JSONObject): Double? {
        val arr = stats.optJSONArray("STATS") ?: return null
        val s0 = arr.optJSONObject(0) ?: return null
        // Only the first STATS entry is checked, under four spellings of the power key.
        return optDoubleAnyV2(s0, "Power", "Power (W)", "power", "Power(W)")
    }

    private fun parsePowerFromSummaryV2(summary: JSONObject): Double? {
        val arr = summary.optJSONArray("SUMMARY") ?: return null
        val s0 = arr.optJSONObject(0) ?: return null
        return optDoubleAnyV2(s0, "Power", "Power (W)", "Power(W)")
    }

    private fun parseUptimeV2(summary: JSONObject): Long? {
        val arr = summary.optJSONArray("SUMMARY") ?: return null
        val s0 = arr.optJSONObject(0) ?: return null
        return optLongAnyV2(s0, "Elapsed", "Uptime", "Up Time")
    }

    private fun parseUptimeFromStatsV2(stats: JSONObject): Long? {
        val arr = stats.optJSONArray("STATS") ?: return null
        val s0 = arr.optJSONObject(0) ?: return null
        return optLongAnyV2(s0, "Elapsed", "Uptime", "Up Time")
    }

    /**
     * Returns TH/s from the first listed key that has a number, dividing by the unit named in the
     * key. MHS and GHS are checked before THS because every key contains "HS". For example, "GHS
     * 5s": 95000 gives 95, and "HS 5s": 9.5e13 gives 95.
     */
    private fun parseHashrateThsV2(obj: JSONObject, keys: Array<String>): Double? {
        for (k in keys) {
            val v = optDoubleAnyV2(obj, k) ?: continue
            // The key names the unit; a plain HS key is in H/s
            return when {
                k.contains("MHS", ignoreCase = true) -> v / 1_000_000.0
                k.contains("GHS", ignoreCase = true) -> v / 1_000.0
                k.contains("THS", ignoreCase = true) -> v
                else -> v / 1_000_000_000_000.0
            }
        }
        // Fallback to the average keys regardless of the requested list
        optDoubleAnyV2(obj, "MHS av")?.let { return it / 1_000_000.0 }
        optDoubleAnyV2(obj, "GHS av")?.let { return it / 1_000.0 }
        return null
    }

    /**
     * Takes the first key that is both present and readable as a number; strings have commas
     * removed, so "1,234.5" gives 1234.5, and null, boolean or nested values move on to the next
     * key.
     */
    private fun optDoubleAnyV2(o: JSONObject, vararg keys: String): Double? {
        for (k in keys) {
            if (!o.has(k)) continue
            val v = o.opt(k)
            val d = when (v) {
                is Number -> v.toDouble()
                is String -> v.replace(",", "").trim().toDoubleOrNull()
                else -> null
            }
            if (d != null && !d.isNaN()) return d
        }
        return null
    }

    /**
     * Number values are truncated toward zero, so 12.9 gives 12; numeric strings with a fractional
     * part fail toLongOrNull and move on to the next key.
     */
    private fun optLongAnyV2(o: JSONObject, vararg keys: String): Long? {
        for (k in keys) {
            if (!o.has(k)) continue
            val v = o.opt(k)
            val l = when (v) {
                is Number -> v.toLong()
                is String -> v.replace(",", "").trim().toLongOrNull()
                else -> null
            }
            if (l != null) return l
        }
        return null
    }

    /**
     * Same key walk as optLongAnyV2: the first key present that reads as an integer wins, and
     * fractional numbers are truncated.
     */
    private fun optIntAnyV2(o: JSONObject, vararg keys: String): Int? {
        for (k in keys) {
            if (!o.has(k)) continue
            val v = o.opt(k)
            val i = when (v) {
                is Number -> v.toInt()
                is String -> v.replace(",", "").trim().toIntOrNull()
                else -> null
            }
            if (i != null) return i
        }
        return null
    }

    /**
     * Converts JSON recursively into Kotlin maps and lists while keeping key order; JSON null
     * values stay as JSONObject.NULL because opt returns that marker.
     */
    private fun jsonToMapV2(o: JSONObject): Map<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        val it = o.keys()
        while (it.hasNext()) {
            val k = it.next()
            val v = o.opt(k)
            m[k] = when (v) {
                is JSONObject -> jsonToMapV2(v)
                is JSONArray -> jsonToListV2(v)
                else -> v
            }
        }
        return m
    }

    private fun jsonToListV2(a: JSONArray): List<Any?> {
        val out = ArrayList<Any?>(a.length())
        for (i in 0 until a.length()) {
            val v = a.opt(i)
            out.add(
                when (v) {
                    is JSONObject -> jsonToMapV2(v)
                    is JSONArray -> jsonToListV2(v)
                    else -> v
                }
            )
        }
        return out
    }

    /**
     * Collects the STATUS blocks of all four replies first, then key scans of STATS, then DEVS
     * status text. Entries equal in source, code, message and severity are kept only once, the
     * first occurrence.
     */
    private fun parseErrorsV2(summaryJson: JSONObject, poolsJson: JSONObject, devsJson: JSONObject, statsJson: JSONObject): List<MinerError> {
        // We collect error-like information from STATUS/Code/Description blocks and
        // any obvious fields that indicate failures/warnings.

        val out = mutableListOf<MinerError>()

        out += collectStatusErrorsV2("SUMMARY", summaryJson)
        out += collectStatusErrorsV2("POOLS", poolsJson)
        out += collectStatusErrorsV2("DEVS", devsJson)
        out += collectStatusErrorsV2("STATS", statsJson)

        // Heuristic: sometimes a miner returns "Error" fields inside STATS
        out += collectKeyErrorsFromStatsV2(statsJson)

        // Heuristic: device status text like "Alive/Dead/Sick" in DEVS
        out += collectBadDevStatusV2(devsJson)

        // Deduplicate
        return out.distinctBy { "${it.source}|${it.code}|${it.message}|${it.severity}" }
    }

    private fun collectStatusErrorsV2(source: String, root: JSONObject): List<MinerError> {
        val out = mutableListOf<MinerError>()
        // A reply without a STATUS array adds no errors.
        val statusArr = root.optJSONArray("STATUS") ?: return out
        for (i in 0 until statusArr.length()) {
            val s = statusArr.optJSONObject(i) ?: continue
            val statusCode = s.optString("STATUS", "").trim()
            // Msg falls back to Message, and both fall back to an empty string.
            val msg = s.optString("Msg", s.optString("Message", "")).trim()
            val desc = s.optString("Description", "").trim()
            val code = s.optString("Code", "").takeIf { it.isNotBlank() }

            // A STATUS code other than "S" counts as an error; "E" and "F" become ERROR and other
            // codes such as "W" become WARN. Error-like words in an "S" entry still produce a
            // WARN.
            val isError = statusCode.isNotEmpty() && !statusCode.equals("S", ignoreCase = true)
            val textBlob = listOf(msg, desc).filter { it.isNotBlank() }.joinToString(" - ")
            val looksLikeError = textBlob.contains("error", ignoreCase = true) ||
                textBlob.contains("fail", ignoreCase = true) ||
                textBlob.contains("dead", ignoreCase = true)

            if (isError || looksLikeError) {
                // For example, STATUS "W" with Msg "Pool 0 slow" gives a WARN whose message is
                // "Pool 0 slow"; with no text at all, the message becomes "STATUS=W".
                val message = if (textBlob.isNotBlank()) textBlob else "STATUS=$statusCode"
                val severity = when {
                    statusCode.equals("E", ignoreCase = true) -> "ERROR"
                    statusCode.equals("F", ignoreCase = true) -> "ERROR"
                    else -> "WARN"
                }
                out += MinerError(
                    source = source,
                    code = code,
                    message = message,
                    severity = severity
                )
            }
        }
        return out
    }

    /**
     * Checks every STATS entry against each listed key, and each matching key adds its own ERROR.
     * For example, Status "Overheat" gives code "Status" and message "Status: Overheat".
     */
    private fun collectKeyErrorsFromStatsV2(statsJson: JSONObject): List<MinerError> {
        val out = mutableListOf<MinerError>()
        val arr = statsJson.optJSONArray("STATS") ?: return out
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            val possibleKeys = listOf("error", "Error", "ERROR", "error_code", "Error Code", "ErrorCode", "Msg", "Message", "Description", "status", "Status")
            for (k in possibleKeys) {
                if (!s.has(k)) continue
                // Non-string values, including nested objects and numbers, are compared through
                // their toString text.
                val v = s.opt(k)?.toString()?.trim() ?: continue
                if (v.isBlank()) continue
                if (v.contains("error", ignoreCase = true) || v.contains("fail", ignoreCase = true) || v.contains("dead", ignoreCase = true) || v.contains("overheat", ignoreCase = true) || v.contains("alarm", ignoreCase = true)) {
                    out += MinerError(
                        source = "STATS",
                        code = k,
                        message = "$k: $v",
                        severity = "ERROR"
                    )
                }
            }
        }
        return out
    }

    /**
     * Reports every device whose Status text contains dead, sick, error or off. For example, DEV 2
     * with Status "Dead" gives code "DEV 2" and message "Device 2 status: Dead".
     */
    private fun collectBadDevStatusV2(devsJson: JSONObject): List<MinerError> {
        val out = mutableListOf<MinerError>()
        val arr = devsJson.optJSONArray("DEVS") ?: return out
        for (i in 0 until arr.length()) {
            val d = arr.optJSONObject(i) ?: continue
            // The label comes from DEV, then ASC, then the array position when neither key is
            // present.
            val idx = d.opt("DEV")?.toString() ?: d.opt("ASC")?.toString() ?: i.toString()
            val status = d.optString("Status", "").trim()
            if (status.isBlank()) continue
            if (status.contains("dead", ignoreCase = true) ||
                status.contains("sick", ignoreCase = true) ||
                status.contains("error", ignoreCase = true) ||
                status.contains("off", ignoreCase = true)
            ) {
                out += MinerError(
                    source = "DEVS",
                    code = "DEV $idx",
                    message = "Device $idx status: $status",
                    severity = "ERROR"
                )
            }
        }
        return out
    }

    /**
     * Pairs the matched status page with the base URL and the cookie string as they stood when the
     * page matched.
     */
    private data class LuciSummaryPage(val html: String, val baseUrl: String, val cookies: String)
}
