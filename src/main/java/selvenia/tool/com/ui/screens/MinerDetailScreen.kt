/*
 * Shows one miner's details, which a view model loads for a given address, port and API version
 * and exposes as a UI state flow. The screen collects that state and picks one of four branches:
 * idle text, a progress bar, an error message or a scrollable detail view. In the detail view, a
 * summary card and any error codes come first. API version 3 then gets sections read directly from
 * the raw JSON string that the detail carries. Lower versions get pool and device lists the view
 * model has already parsed. A toggle at the end shows the raw JSON text, and small helpers format
 * numbers, uptime and JSON arrays.
 */
package selvenia.tool.com.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import org.json.JSONArray
import org.json.JSONObject
import selvenia.tool.com.model.SelveniaErrorCatalog
import selvenia.tool.com.ui.components.InfoRow
import selvenia.tool.com.ui.components.SectionCard
import selvenia.tool.com.ui.theme.panelBackgroundBrush
import selvenia.tool.com.viewmodel.MinerDetailViewModel
import java.util.Locale

/**
 * Entry composable for the detail screen. The caller supplies the target miner and a back
 * callback. The view model comes from viewModel() by default, so it is scoped to the surrounding
 * ViewModelStoreOwner and survives recomposition and configuration changes.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun MinerDetailScreen(
    ip: String,
    port: Int,
    apiVersion: Int,
    onBack: () -> Unit,
    vm: MinerDetailViewModel = viewModel()
) {
    // The effect is keyed on all three arguments. It reruns load only when one of them changes,
    // and recompositions with the same values do not reload.
    LaunchedEffect(ip, port, apiVersion) {
        vm.load(ip, port, apiVersion)
    }

    // Every emission of the view model's state flow recomposes the body below. The `by` delegate
    // reads the current value.
    val state by vm.state.collectAsState()

    // The title label only tells 3 and above from everything else. An apiVersion of 4 shows "V3",
    // and 2, 1 or 0 all show "V2".
    val versionLabel = if (apiVersion >= 3) "V3" else "V2"

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(text = "$ip ($versionLabel)", maxLines = 1) },
                navigationIcon = {
                    FilledTonalIconButton(onClick = onBack) { BackIcon() }
                },
                actions = {
                    val context = LocalContext.current
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Opens the miner's web page in an external app through an ACTION_VIEW
                        // intent. The URL is always https on port 443, whatever the port argument
                        // is. NEW_TASK is added so the launch also works from a context that is
                        // not an activity.
                        FilledTonalIconButton(onClick = {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://$ip:443"))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        }) { WebIcon() }
                        // Refresh receives the same three values as the initial load, so it
                        // targets the same miner.
                        FilledTonalIconButton(onClick = { vm.refresh(ip, port, apiVersion) }) { RefreshIcon() }
                    }
                }
            )
        }
    ) { pad ->
        BoxWithConstraints(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .background(panelBackgroundBrush())
        ) {
            // Narrow screens get tighter margins. A width of 360dp gives 8dp and 411dp gives 12dp.
            val horizontalPadding = if (maxWidth < 370.dp) 8.dp else 12.dp
            // This value becomes the spacing between cards in the Success column, not padding. A
            // height of 600dp gives 8dp spacing and 800dp gives 12dp.
            val verticalPadding = if (maxHeight < 640.dp) 8.dp else 12.dp

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontalPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The state is copied into a local val because Kotlin cannot smart-cast a
                // delegated property. Without the copy, s.message and s.detail would not compile.
                when (val s = state) {
                    is MinerDetailViewModel.UiState.Idle -> {
                        // Shown before the view model has produced any other state.
                        Text("Idle")
                    }

                    is MinerDetailViewModel.UiState.Loading -> {
                        // The indeterminate bar fills the width. A fixed 10dp gap separates it
                        // from the text.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(10.dp))
                        Text("Loading...")
                    }

                    is MinerDetailViewModel.UiState.Error -> {
                        // Shows the message carried by the Error state as is, with a prefix.
                        Text("Error: ${s.message}")
                    }

                    is MinerDetailViewModel.UiState.Success -> {
                        // From here on, every section reads from this one detail object, so all
                        // cards reflect the same load.
                        val d = s.detail
                        // The scroll position is remembered only while the Success branch stays in
                        // composition. A switch to another state and back starts again at the top.
                        val scroll = rememberScrollState()

                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(scroll),
                            verticalArrangement = Arrangement.spacedBy(verticalPadding)
                        ) {
                            // The summary card depends only on d.summary. A null summary replaces
                            // every row with one placeholder text.
                            SectionCard(title = "Summary") {
                                val sum = d.summary
                                // Each field below is nullable on its own. A missing value shows
                                // "-" instead of the formatted number.
                                if (sum == null) {
                                    Text("No summary")
                                } else {
                                    // This label comes from the loaded detail's apiVersion, not
                                    // the screen argument, so it matches what the data reports.
                                    InfoRow("Version", if (d.apiVersion >= 3) "V3" else "V2")
                                    InfoRow("Hashrate (5s)", sum.hashrateThs5s?.let { "${fmt2(it)} TH/s" } ?: "-")
                                    InfoRow("Hashrate (avg)", sum.hashrateThsAvg?.let { "${fmt2(it)} TH/s" } ?: "-")
                                    InfoRow("Temp", sum.temperatureC?.let { "${fmt1(it)} °C" } ?: "-")
                                    InfoRow("Power", sum.powerW?.let { "${fmt0(it)} W" } ?: "-")
                                    // Uptime in seconds goes through formatUptime. For example,
                                    // 3700 shows "1h 1m".
                                    InfoRow("Uptime", sum.uptimeS?.let { formatUptime(it) } ?: "-")
                                    InfoRow("Accepted", sum.accepted?.toString() ?: "-")
                                    InfoRow("Rejected", sum.rejected?.toString() ?: "-")
                                }
                            }

                            // Error codes
                            if (d.errors.isNotEmpty()) {
                                // The card appears only when the error list is non-empty. Every
                                // row uses the same fixed label, and only the value, the catalog
                                // label for that row's code, differs.
                                SectionCard(title = "کدهای خطای ماینر") {
                                    d.errors.forEach { e ->
                                        val explain = SelveniaErrorCatalog.label(e.code)
                                        InfoRow(label = "کد", value = explain)
                                    }
                                }
                            }

                            // ===== V3 rich sections =====
                            val hasV3Sections = d.apiVersion >= 3
                            // The choice between the rich sections and the fallback is made on the
                            // detail's apiVersion. A detail reporting 3 or more uses the raw JSON,
                            // and anything lower uses the parsed lists.
                            if (hasV3Sections) {
                                // Every section in this branch reads only from the raw debug
                                // string.
                                val raw = d.rawDebugJson
                                // Parsing is cached per raw string, so recomposition does not
                                // re-parse the same text. A new string after a refresh is parsed
                                // once again. If parsing fails or the text is blank, root is null.
                                val root = remember(raw) { safeObj(raw) }
                                // Each top-level object is looked up with optJSONObject. A missing
                                // key or a null root leaves it null, and every row that depends on
                                // it falls back to "-".
                                val deviceInfo = root?.optJSONObject("device_info")
                                val sysSetting = root?.optJSONObject("system_setting")
                                val fanSetting = root?.optJSONObject("fan_setting")
                                val allStatus = root?.optJSONObject("miner_status_all")

                                // system/network
                                SectionCard(title = "Firmware / System") {
                                    // The path is device_info → msg → system. optString returns an
                                    // empty string for a missing key, so an absent field shows as
                                    // blank here. The dash appears only when the whole system
                                    // object is missing.
                                    val system = deviceInfo?.optJSONObject("msg")?.optJSONObject("system")
                                    InfoRow("API", system?.optString("api") ?: "-")
                                    InfoRow("Platform", system?.optString("platform") ?: "-")
                                    InfoRow("FW Version", system?.optString("fwversion") ?: "-")
                                    InfoRow("Control Board", system?.optString("control-board-version") ?: "-")
                                    InfoRow("API Switch", system?.optString("apiswitch") ?: "-")
                                    InfoRow("LED", system?.optString("ledstatus") ?: "-")
                                }

                                SectionCard(title = "Network") {
                                    // This card reads the network object under the same
                                    // device_info.msg parent as the system card above.
                                    val net = deviceInfo?.optJSONObject("msg")?.optJSONObject("network")
                                    InfoRow("IP", net?.optString("ip") ?: "-")
                                    InfoRow("Proto", net?.optString("proto") ?: "-")
                                    InfoRow("Netmask", net?.optString("netmask") ?: "-")
                                    InfoRow("Gateway", net?.optString("gateway") ?: "-")
                                    InfoRow("DNS", net?.optString("dns") ?: "-")
                                    InfoRow("MAC", net?.optString("mac") ?: "-")
                                    InfoRow("Hostname", net?.optString("hostname") ?: "-")
                                }

                                SectionCard(title = "Power (PSU)") {
                                    // The power object also sits under device_info.msg. Numbers
                                    // use opt getters, so missing fields come back as defaults
                                    // instead of exceptions.
                                    val power = deviceInfo?.optJSONObject("msg")?.optJSONObject("power")
                                    // A blank model is turned into null by takeIf, so the row
                                    // falls back to the type field. Because optString("type")
                                    // yields an empty string rather than null, the dash appears
                                    // only when power itself is null.
                                    InfoRow(
                                        "Model",
                                        (power?.optString("model")?.takeIf { it.isNotBlank() } ?: power?.optString("type") ?: "-")
                                    )
                                    // optDouble returns NaN for a missing or non-numeric value,
                                    // and the NaN check maps that to "-". A vin of 220.46 shows
                                    // "220.5".
                                    InfoRow(
                                        "VIN",
                                        power?.optDouble("vin")?.let { if (it.isNaN()) "-" else fmt1(it) } ?: "-"
                                    )
                                    // This row uses the same NaN rule as VIN but two decimals. An
                                    // iin of 14.876 shows "14.88".
                                    InfoRow(
                                        "IIN",
                                        power?.optDouble("iin")?.let { if (it.isNaN()) "-" else fmt2(it) } ?: "-"
                                    )
                                    // optInt returns 0 for a missing key, and takeIf treats 0 and
                                    // negative values as absent. A pin of 3300 shows "3300", and a
                                    // pin of 0 shows "-".
                                    InfoRow("PIN (W)", power?.optInt("pin")?.takeIf { it > 0 }?.toString() ?: "-")
                                    // This row uses the same zero-means-absent rule as PIN.
                                    InfoRow("Fan Speed", power?.optInt("fanspeed")?.takeIf { it > 0 }?.toString() ?: "-")
                                    // This row uses the same NaN-to-dash rule as VIN, with one
                                    // decimal.
                                    InfoRow(
                                        "Temp0 (°C)",
                                        power?.optDouble("temp0")?.let { if (it.isNaN()) "-" else fmt1(it) } ?: "-"
                                    )
                                    // These three are plain strings, so they follow the
                                    // empty-string rule noted for the system card.
                                    InfoRow("SN", power?.optString("sn") ?: "-")
                                    InfoRow("SW", power?.optString("swversion") ?: "-")
                                    InfoRow("HW", power?.optString("hwversion") ?: "-")
                                }

                                // pools
                                SectionCard(title = "Pools") {
                                    // Pools come from miner_status_all → msg → pools. A missing
                                    // array and an empty array both show the placeholder text.
                                    val pools = allStatus?.optJSONObject("msg")?.optJSONArray("pools")
                                    if (pools == null || pools.length() == 0) {
                                        Text("No pools")
                                    } else {
                                        // Iterates by index because JSONArray is not a Kotlin
                                        // Iterable.
                                        for (i in 0 until pools.length()) {
                                            // Entries that are not JSON objects are skipped
                                            // silently.
                                            val p = pools.optJSONObject(i) ?: continue
                                            // A pool without an id is numbered by its position,
                                            // starting at 1. For example, the third entry with no
                                            // id is titled "Pool #3".
                                            val id = p.optInt("id", i + 1)
                                            // The spacer goes before every entry except index 0,
                                            // which separates consecutive pool blocks.
                                            if (i > 0) Spacer(Modifier.height(10.dp))
                                            Text("Pool #$id", style = MaterialTheme.typography.titleSmall)
                                            Spacer(Modifier.height(6.dp))
                                            InfoRow("URL", p.optString("url"))
                                            InfoRow("Status", p.optString("status"))
                                            InfoRow("Worker", p.optString("account"))
                                            // optBoolean defaults to false, so a missing flag
                                            // shows "false" rather than "-".
                                            InfoRow("Stratum Active", p.optBoolean("stratum-active").toString())
                                            // reject-rate is shown with two decimals, or "-" when
                                            // it is absent or non-numeric.
                                            InfoRow(
                                                "Reject Rate",
                                                p.optDouble("reject-rate").let { if (it.isNaN()) "-" else fmt2(it) }
                                            )
                                            // The last share time is shown as the raw integer,
                                            // without date formatting. A value of 0 or less shows
                                            // "-".
                                            InfoRow("Last Share", p.optInt("last-share-time").takeIf { it > 0 }?.toString() ?: "-")
                                        }
                                    }
                                }

                                // edevs
                                SectionCard(title = "Hashboards (EDevs)") {
                                    // Hashboards come from the same miner_status_all.msg object as
                                    // the pools.
                                    val edevs = allStatus?.optJSONObject("msg")?.optJSONArray("edevs")
                                    if (edevs == null || edevs.length() == 0) {
                                        Text("No hashboards")
                                    } else {
                                        for (i in 0 until edevs.length()) {
                                            val e = edevs.optJSONObject(i) ?: continue
                                            // A missing slot defaults to the entry's index. The
                                            // title then adds one, so entry 0 with no slot reads
                                            // "Board 1 (slot=0)".
                                            val slot = e.optInt("slot", i)
                                            if (i > 0) Spacer(Modifier.height(10.dp))
                                            Text("Board ${slot + 1} (slot=$slot)", style = MaterialTheme.typography.titleSmall)
                                            Spacer(Modifier.height(6.dp))
                                            // Hash figures use three decimals. A hash-average of
                                            // 48.1234 shows "48.123 TH/s".
                                            InfoRow(
                                                "Hash Avg",
                                                e.optDouble("hash-average").let { if (it.isNaN()) "-" else "${fmt3(it)} TH/s" }
                                            )
                                            InfoRow(
                                                "Factory Hash",
                                                e.optDouble("factory-hash").let { if (it.isNaN()) "-" else "${fmt3(it)} TH/s" }
                                            )
                                            // Frequency and chip count follow the
                                            // zero-means-absent rule. A freq of 0 shows "-".
                                            InfoRow("Freq", e.optInt("freq").takeIf { it > 0 }?.toString() ?: "-")
                                            InfoRow("Effective Chips", e.optInt("effective-chips").takeIf { it > 0 }?.toString() ?: "-")
                                            // The three chip temperature rows follow the same
                                            // pattern. Each is formatted with one decimal and °C,
                                            // or "-" when it is NaN.
                                            InfoRow(
                                                "Chip Temp Min",
                                                e.optDouble("chip-temp-min").let { if (it.isNaN()) "-" else "${fmt1(it)} °C" }
                                            )
                                            InfoRow(
                                                "Chip Temp Avg",
                                                e.optDouble("chip-temp-avg").let { if (it.isNaN()) "-" else "${fmt1(it)} °C" }
                                            )
                                            InfoRow(
                                                "Chip Temp Max",
                                                e.optDouble("chip-temp-max").let { if (it.isNaN()) "-" else "${fmt1(it)} °C" }
                                            )
                                        }
                                    }
                                }

                                SectionCard(title = "Fan Setting") {
                                    // The fan setting values come from fan_setting.msg.
                                    val msg = fanSetting?.optJSONObject("msg")
                                    // Unlike the filtered rows above, these optInt calls have no
                                    // takeIf. A missing key inside an existing msg shows "0", and
                                    // only a missing msg shows "-".
                                    InfoRow("fan-poweroff-cool", msg?.optInt("fan-poweroff-cool")?.toString() ?: "-")
                                    InfoRow("fan-zero-speed", msg?.optInt("fan-zero-speed")?.toString() ?: "-")
                                    InfoRow("fan-temp-offset", msg?.optInt("fan-temp-offset")?.toString() ?: "-")
                                }

                                SectionCard(title = "System Setting") {
                                    // The system setting values come from system_setting.msg.
                                    val msg = sysSetting?.optJSONObject("msg")
                                    InfoRow("Hostname", msg?.optString("hostname") ?: "-")
                                    InfoRow("Zone Name", msg?.optString("zonename") ?: "-")
                                    InfoRow("Timezone", msg?.optString("timezone") ?: "-")
                                    // This row has no zero filter, so a missing web-pool inside
                                    // msg shows "0".
                                    InfoRow("Web Pool", msg?.optInt("web-pool")?.toString() ?: "-")
                                    // The NTP servers are joined by joinToStringOrDash. An empty
                                    // array shows "-", and a missing array or msg also shows "-".
                                    InfoRow(
                                        "NTP",
                                        msg?.optJSONArray("ntp-server")?.joinToStringOrDash() ?: "-"
                                    )
                                }
                            } else {
                                // V2 fallback sections
                                SectionCard(title = "Pools") {
                                    // The fallback uses the pool list that the view model has
                                    // already parsed, not the raw JSON.
                                    if (d.pools.isEmpty()) {
                                        Text("No pools")
                                    } else {
                                        d.pools.forEachIndexed { idx, p ->
                                            if (idx > 0) Spacer(Modifier.height(10.dp))
                                            // A pool with no number is labelled by its 1-based
                                            // position. idx 0 gives "Pool #1".
                                            Text("Pool #${p.pool ?: (idx + 1)}", style = MaterialTheme.typography.titleSmall)
                                            Spacer(Modifier.height(6.dp))
                                            InfoRow("URL", p.url ?: "-")
                                            InfoRow("Status", p.status ?: "-")
                                            InfoRow("User", p.user ?: "-")
                                            InfoRow("Priority", p.priority?.toString() ?: "-")
                                            InfoRow("Accepted", p.accepted?.toString() ?: "-")
                                            InfoRow("Rejected", p.rejected?.toString() ?: "-")
                                            InfoRow("Last Share", p.lastShareTime?.toString() ?: "-")
                                        }
                                    }
                                }

                                // The fallback device list renders in the same way as the pools.
                                SectionCard(title = "Devices") {
                                    if (d.devs.isEmpty()) {
                                        Text("No devices")
                                    } else {
                                        d.devs.forEachIndexed { idx, dv ->
                                            if (idx > 0) Spacer(Modifier.height(10.dp))
                                            // A device with no name gets a title built from its
                                            // index field.
                                            Text(dv.name ?: "DEV ${dv.index}", style = MaterialTheme.typography.titleSmall)
                                            Spacer(Modifier.height(6.dp))
                                            InfoRow("Status", dv.status ?: "-")
                                            InfoRow("Temp", dv.tempC?.let { "${fmt1(it)} °C" } ?: "-")
                                            InfoRow("Hash (5s)", dv.hashrateThs5s?.let { "${fmt2(it)} TH/s" } ?: "-")
                                            InfoRow("Hash (avg)", dv.hashrateThsAvg?.let { "${fmt2(it)} TH/s" } ?: "-")
                                            InfoRow("Accepted", dv.accepted?.toString() ?: "-")
                                            InfoRow("Rejected", dv.rejected?.toString() ?: "-")
                                        }
                                    }
                                }
                            }

                            // The toggle lives only while the Success branch is composed. Leaving
                            // that branch forgets it, so the raw text starts hidden again.
                            var showRaw by remember { mutableStateOf(false) }
                            TextButton(onClick = { showRaw = !showRaw }) {
                                Text(if (showRaw) "Hide Raw JSON" else "Show Raw JSON")
                            }

                            // Shows the raw debug text unparsed, so it stays readable even when
                            // safeObj failed. A null string shows "-".
                            if (showRaw) {
                                Card(modifier = Modifier.fillMaxWidth()) {
                                    Text(
                                        text = d.rawDebugJson ?: "-",
                                        modifier = Modifier.padding(12.dp),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns the raw debug string into a JSONObject for the V3 sections. Null and blank input both
 * return null without an attempt to parse.
 */
private fun safeObj(s: String?): JSONObject? {
    if (s.isNullOrBlank()) return null
    // Any failure while parsing, including text that is not a JSON object, also returns null. The
    // caller then renders every rich row as "-" instead of crashing.
    return try { JSONObject(s) } catch (_: Throwable) { null }
}

/**
 * Converts each element with optString, so numbers become their text form. The result is a
 * comma-separated line, for example ["a","b"] gives "a, b".
 */
private fun JSONArray.joinToStringOrDash(): String {
    val out = ArrayList<String>()
    for (i in 0 until this.length()) out.add(this.optString(i))
    // Only an array with no elements produces the dash. An array holding only empty strings still
    // yields an empty-looking line.
    return if (out.isEmpty()) "-" else out.joinToString(", ")
}

/**
 * Locale.US fixes the decimal point as '.' whatever the device locale is. fmt0 rounds to a whole
 * number, so 3250.6 gives "3251".
 */
private fun fmt0(v: Double): String = String.format(Locale.US, "%.0f", v)
private fun fmt1(v: Double): String = String.format(Locale.US, "%.1f", v)
/**
 * fmt2 keeps two decimals, so 95.678 gives "95.68". fmt1 and fmt3 work the same way with one and
 * three digits.
 */
private fun fmt2(v: Double): String = String.format(Locale.US, "%.2f", v)
private fun fmt3(v: Double): String = String.format(Locale.US, "%.3f", v)

/**
 * Converts seconds to days, hours and minutes. Leftover seconds are dropped.
 */
private fun formatUptime(seconds: Long): String {
    // Negative input is treated as 0, which shows "0h 0m".
    val s = if (seconds < 0) 0 else seconds
    val days = s / 86400
    val hours = (s % 86400) / 3600
    // Taking the remainder by 3600 gives the minutes within the current hour. For example, 90061
    // splits into 1 day, 1 hour and 1 minute.
    val mins = (s % 3600) / 60
    val out = StringBuilder()
    // Days appear only when nonzero, while hours and minutes are always present. So 3700 gives "1h
    // 1m" and 90061 gives "1d 1h 1m".
    if (days > 0) out.append("${days}d ")
    out.append("${hours}h ")
    out.append("${mins}m")
    return out.toString()
}

/**
 * Draws the back button's content by invoking a lambda held by
 * ComposableSingletonsMinerDetailScreen.
 */
@Composable
private fun BackIcon() = ComposableSingletonsMinerDetailScreen.backIconLambda()

/**
 * Draws the web button's content through that object's webLabelLambda.
 */
@Composable
private fun WebIcon() = ComposableSingletonsMinerDetailScreen.webLabelLambda()

/**
 * Draws the refresh button's content through that object's refreshIconLambda.
 */
@Composable
private fun RefreshIcon() = ComposableSingletonsMinerDetailScreen.refreshIconLambda()
