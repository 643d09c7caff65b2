/*
 * Builds the scan screen from ScanViewModel's state in a single LazyColumn. The header holds the
 * navigation buttons, the scan toggle, progress and totals; below it come the server's notices and
 * one card per miner. Every value comes from the collected ScanState, so each state update redraws
 * the screen with the new devices, progress and language. Taps flow back through small action
 * classes that call the view model or open URLs. Opening a device sets detailDevice, which swaps
 * the whole list for the detail screen.
 */
package selvenia.tool.com.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.util.Locale
import selvenia.tool.com.data.AppStrings
import selvenia.tool.com.data.RemoteWebsiteNotification
import selvenia.tool.com.model.MinerDevice
import selvenia.tool.com.ui.components.PremiumButton
import selvenia.tool.com.ui.components.PremiumWideActionButton
import selvenia.tool.com.ui.theme.panelBackgroundBrush
import selvenia.tool.com.ui.theme.panelCardColor
import selvenia.tool.com.ui.theme.panelMutedColor
import selvenia.tool.com.ui.theme.panelStrokeColor
import selvenia.tool.com.viewmodel.ScanViewModel

/**
 * The miner list: scan controls and totals, the server's notices, then one card per miner. While
 * a miner is open its detail screen takes the place of the list. adsReady and onRequestAdsConsent
 * belong to an ad SDK the app does not have.
 */
@Composable
fun ScanScreen(
    vm: ScanViewModel,
    onShowAbout: () -> Unit,
    onShowTutorial: () -> Unit,
    onShowSettings: () -> Unit,
    adsReady: Boolean,
    onRequestAdsConsent: () -> Unit
) {
    // Kept for the action classes, which need it to open URLs outside composition.
    val context = LocalContext.current
    val state = vm.state.collectAsState()
    val s = state.value
    // Looks up each text in the current language, so a language change re-renders every label.
    fun t(key: String) = AppStrings.get(s.appLanguage, key)

    val detail = s.detailDevice
    if (detail != null) {
        // Registered only while a detail is shown, so the system back button closes the detail
        // instead of leaving the screen.
        BackHandler(onBack = vm::closeDetail)
        MinerDetailScreen(ip = detail.ip, port = detail.port, apiVersion = detail.apiVersion, onBack = vm::closeDetail)
        // Because of this early return, nothing below is composed while the detail is open.
        return
    }

    // Dismissals live only in this composition and are never saved, so dismissed notices return
    // after the app restarts.
    val dismissedNoticeIds = remember { mutableStateOf(emptySet<String>()) }
    val notices = s.notices.filter { it.id !in dismissedNoticeIds.value }
    // Miners without a 5 s hashrate count as 0. For example, readings of 100.5 and 95.2 plus one
    // missing reading give 195.7.
    val totalHashrate = s.devices.sumOf { it.hashrateThs5s ?: 0.0 }

    // FA and AR set rtl, so for them the whole screen mirrors, including row order and end
    // alignment.
    CompositionLocalProvider(LocalLayoutDirection provides if (s.appLanguage.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr) {
        Scaffold { pad ->
            LazyColumn(
                modifier = Modifier.padding(pad).fillMaxSize().background(panelBackgroundBrush()),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(t("minerManagement"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            PremiumButton(t("settings"), Modifier.weight(1f), outlined = true, onClick = onShowSettings)
                            PremiumButton(t("about"), Modifier.weight(1f), outlined = true, onClick = onShowAbout)
                            PremiumButton(t("tutorial"), Modifier.weight(1f), outlined = true, onClick = onShowTutorial)
                        }
                        // One button toggles the scan. While scanning it reads stop, turns red and
                        // calls stopScan; otherwise it reads scan, turns green and calls
                        // startScan.
                        PremiumWideActionButton(
                            text = t(if (s.isScanning) "stop" else "scan"),
                            modifier = Modifier.fillMaxWidth(),
                            color = if (s.isScanning) Color(0xFFFF5D6C) else Color(0xFF22E6A6),
                            onClick = if (s.isScanning) vm::stopScan else vm::startScan
                        )
                        if (s.isScanning) {
                            Text("${t("scanningMiners")} ${s.scanned}/${s.total}", color = panelMutedColor())
                            LinearProgressIndicator(
                                progress = { if (s.total == 0) 0f else s.scanned.toFloat() / s.total },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("${t("minersFound")}: ${s.devices.size}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            // Locale.US keeps the dot as the decimal separator and Latin digits
                            // whatever the device locale, so 195.66 shows as 195.7.
                            Text(
                                "${t("totalHashrate")}: ${String.format(Locale.US, "%.1f", totalHashrate)} TH/s",
                                Modifier.weight(1f),
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // messageKey is translated at draw time, so a message shown before a
                        // language change appears in the new language.
                        s.messageKey?.let { Text(t(it), color = MaterialTheme.colorScheme.error) }
                    }
                }
                // The item classes are called through a lambda: a class that implements a composable
                // function type does not get the Compose calling convention as that type.
                val noticeContent = AppNoticeItemContent(notices, context, dismissedNoticeIds)
                // The notice: prefix keeps notice keys apart from device keys, which are IPs,
                // because one LazyColumn needs unique keys. Without it, a notice whose id equals a
                // miner's IP would clash with that miner's card.
                items(notices.size, key = { "notice:" + notices[it].id }) { noticeContent(this, it) }
                // The hint shows only when no miner has been found, whether or not a scan is
                // running.
                if (s.devices.isEmpty()) {
                    item { Text(t("emptyScanHint"), color = panelMutedColor()) }
                }
                val deviceContent = DeviceItemContent(s.devices, s.appLanguage, vm, context, state)
                // Keying by IP lets a card keep its place and state when a rescan replaces that
                // miner's entry. putByIp keeps IPs unique, as these keys require.
                items(s.devices.size, key = { s.devices[it].ip }) { deviceContent(this, it) }
            }
        }
    }
}

/**
 * Setting detailDevice makes the next composition of ScanScreen show the detail screen for this
 * device.
 */
internal class DeviceDetailAction(private val model: ScanViewModel, private val device: MinerDevice) : () -> Unit {
    override fun invoke() = model.openDetail(device)
}

internal class DeviceControlAction(
    private val model: ScanViewModel,
    private val device: MinerDevice,
    private val context: Context
) : () -> Unit {
    /**
     * openControlLink ignores taps while a request for the same IP is running, and it calls
     * openUrl only when the server returned a link.
     */
    override fun invoke() = model.openControlLink(device) { url -> openUrl(context, url) }
}

internal class DismissNoticeAction(
    private val notice: RemoteWebsiteNotification,
    private val dismissedNoticeIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned rather than changed in place, so the MutableState sees the change
        // and recomposes. Adding an id that is already present leaves the set equal.
        dismissedNoticeIds.value = dismissedNoticeIds.value + notice.id
    }
}

// A blank URL does nothing.
internal class OpenNoticeUrlAction(private val context: Context) : (String) -> Unit {
    override fun invoke(url: String) {
        if (url.isNotBlank()) openUrl(context, url)
    }
}

/**
 * A notice from the website: its title with a close glyph, its body and one button per link. The
 * level tints the border: "error" red, "warning" orange, anything else blue.
 */
@Composable
internal fun AppWebsiteNoticeCard(
    notice: RemoteWebsiteNotification,
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit
) {
    // lowercase makes the match case-insensitive, so Warning and WARNING both tint the border
    // orange.
    val accent = when (notice.level.lowercase()) {
        "error" -> Color(0xFFFF5D6C)
        "warning" -> Color(0xFFF7B955)
        else -> Color(0xFF5A7CFF)
    }
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = panelCardColor())
    ) {
        // The border is drawn by a transparent Surface with the card's 22 dp shape, so it follows
        // the rounded corners at half the accent's opacity.
        Surface(color = Color.Transparent, border = BorderStroke(1.dp, accent.copy(alpha = 0.5f)), shape = RoundedCornerShape(22.dp)) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(notice.title, Modifier.weight(1f), color = accent, fontWeight = FontWeight.ExtraBold)
                    // The circular close button calls onDismiss, which in ScanScreen adds the
                    // notice id to the dismissed set.
                    Surface(onClick = onDismiss, shape = CircleShape, color = Color.Transparent, border = BorderStroke(1.dp, panelStrokeColor())) {
                        ComposableSingletonsScanScreen.closeTextLambda()
                    }
                }
                // A blank body is left out, so spacedBy adds no empty gap.
                if (notice.body.isNotBlank()) Text(notice.body, style = MaterialTheme.typography.bodyMedium)
                // Each link becomes a full-width button in the accent color. Its url goes to
                // onOpenUrl unchanged, so a blank url also reaches the handler.
                notice.buttons.forEach { button ->
                    PremiumButton(button.text, Modifier.fillMaxWidth(), color = accent, height = 42.dp, onClick = { onOpenUrl(button.url) })
                }
            }
        }
    }
}
