package selvenia.tool.com.viewmodel

import selvenia.tool.com.data.AppLanguage
import selvenia.tool.com.data.RemoteFooter
import selvenia.tool.com.data.RemoteLiveMonitoring
import selvenia.tool.com.data.RemoteWebsiteNotification
import selvenia.tool.com.model.MinerDevice

/**
 * The state the scan, settings and about screens share. messageKey is an AppStrings key, so the
 * message follows a language change. The no-reject maps are keyed by miner IP.
 */
data class ScanState(
    val appLanguage: AppLanguage = AppLanguage.FA,
    val isDark: Boolean = true,
    val devices: List<MinerDevice> = emptyList(),
    val isScanning: Boolean = false,
    val scanned: Int = 0,
    val total: Int = 0,
    val messageKey: String? = null,
    val detailDevice: MinerDevice? = null,
    val notices: List<RemoteWebsiteNotification> = emptyList(),
    val footer: RemoteFooter = RemoteFooter(emptyList()),
    val hiddenErrorCodes: Set<String> = emptySet(),
    val remoteControl: RemoteLiveMonitoring = RemoteLiveMonitoring(false, false, "", 0, false),
    val controlOpeningIps: Set<String> = emptySet(),
    val noRejectRunningIps: Set<String> = emptySet(),
    val noRejectStates: Map<String, String> = emptyMap(),
    val noRejectMessages: Map<String, String> = emptyMap()
)
