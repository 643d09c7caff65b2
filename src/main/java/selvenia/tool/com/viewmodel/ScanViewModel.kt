/*
 * Holds the shared ScanState and the work that changes it. It restores language and theme from
 * preferences, fetches the remote config once at start, runs the continuous Wi-Fi scan and asks
 * the server for control links. Every change goes through _state.update, and the screens only read
 * state. Scan results arrive as events from MinerScanner and are merged into the device list by
 * IP.
 */
package selvenia.tool.com.viewmodel

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.Inet4Address
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import selvenia.tool.com.BuildConfig
import selvenia.tool.com.data.AppLanguage
import selvenia.tool.com.data.MinerScanner
import selvenia.tool.com.data.RemoteConfigClient
import selvenia.tool.com.model.MinerDevice
import selvenia.tool.com.util.IpRange

class ScanViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(
        ScanState(
            appLanguage = AppLanguage.entries.firstOrNull { it.name == prefs.getString("app_language", null) } ?: AppLanguage.FA,
            isDark = prefs.getBoolean("dark_theme", true)
        )
    )
    val state: StateFlow<ScanState> = _state.asStateFlow()
    private var scanJob: Job? = null

    init {
        // The config is fetched once; without a server the defaults stay.
        viewModelScope.launch {
            val config = withContext(Dispatchers.IO) {
                // runCatching also catches a reply that fails to parse, so any failure leaves the
                // defaults in place.
                runCatching { RemoteConfigClient.fetchConfig(application, BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME) }.getOrNull()
            } ?: return@launch
            _state.update {
                it.copy(
                    notices = config.notices.filter { notice -> notice.enabled },
                    footer = config.footer,
                    hiddenErrorCodes = config.hiddenErrorCodes,
                    remoteControl = config.remoteControl
                )
            }
        }
    }

    fun setAppLanguage(language: AppLanguage) {
        // apply saves in the background, while the state changes at once.
        prefs.edit().putString("app_language", language.name).apply()
        _state.update { it.copy(appLanguage = language) }
    }

    fun toggleTheme() {
        // The new value is computed from the current one and saved before the update, so
        // preferences and state hold the same theme.
        val dark = !_state.value.isDark
        prefs.edit().putBoolean("dark_theme", dark).apply()
        _state.update { it.copy(isDark = dark) }
    }

    /**
     * Scans the active Wi-Fi network in cycles until stopScan. Without Wi-Fi only the waitingWifi
     * message shows.
     */
    fun startScan() {
        // A second tap while a scan is running is ignored, so two scans never feed one list.
        if (scanJob?.isActive == true) return
        val range = wifiRange() ?: return _state.update { it.copy(messageKey = "waitingWifi") }
        // total is set from the range before any progress event arrives, so the progress bar has a
        // denominator at once; for a /24 it is 254. Devices from earlier scans stay listed.
        _state.update { it.copy(isScanning = true, messageKey = null, scanned = 0, total = range.hosts.size) }
        scanJob = viewModelScope.launch {
            // Each found device is merged with putByIp, and each progress event overwrites scanned
            // and total.
            MinerScanner().continuousScan(range).collect { event ->
                when (event) {
                    is MinerScanner.ScanEvent.FoundEv -> _state.update { it.copy(devices = it.devices.putByIp(event.f.device)) }
                    is MinerScanner.ScanEvent.ProgressEv -> _state.update { it.copy(scanned = event.p.scanned, total = event.p.total) }
                }
            }
        }
    }

    fun stopScan() {
        // Cancelling leaves the found devices in the list; only the job and the scanning flag are
        // reset.
        scanJob?.cancel()
        scanJob = null
        _state.update { it.copy(isScanning = false) }
    }

    fun openDetail(device: MinerDevice) = _state.update { it.copy(detailDevice = device) }

    fun closeDetail() = _state.update { it.copy(detailDevice = null) }

    /**
     * Asks the server for the miner's control link and hands it to open; on failure the
     * controlLinkFailed message shows. The IP stays in controlOpeningIps meanwhile.
     */
    fun openControlLink(device: MinerDevice, open: (String) -> Unit) {
        // Repeated taps for the same miner are ignored until its request ends.
        if (device.ip in _state.value.controlOpeningIps) return
        _state.update { it.copy(controlOpeningIps = it.controlOpeningIps + device.ip) }
        viewModelScope.launch {
            val url = withContext(Dispatchers.IO) {
                runCatching { RemoteConfigClient.fetchControlLink(getApplication(), device.ip) }.getOrNull()
            }
            _state.update {
                // On success the current message is kept, not cleared.
                it.copy(controlOpeningIps = it.controlOpeningIps - device.ip, messageKey = if (url == null) "controlLinkFailed" else it.messageKey)
            }
            // open runs on the main thread, after the IP has left controlOpeningIps.
            url?.let(open)
        }
    }

    fun submitContact(phone: String, name: String) {
        // The result is ignored, so a failed submission is dropped without telling the user.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { RemoteConfigClient.submitContact(getApplication(), phone, name) }
        }
    }

    // The hosts of the active network's IPv4 address, or null when it is not Wi-Fi.
    private fun wifiRange(): IpRange? {
        val connectivity = getApplication<Application>().getSystemService(ConnectivityManager::class.java) ?: return null
        val network = connectivity.activeNetwork ?: return null
        // Only a Wi-Fi transport qualifies, so mobile data or no active network returns null.
        if (connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true) return null
        // The first IPv4 link address is used; IPv6 addresses are skipped.
        val link = connectivity.getLinkProperties(network)?.linkAddresses?.firstOrNull { it.address is Inet4Address } ?: return null
        return IpRange.of(link.address as Inet4Address, link.prefixLength)
    }

    // A device with a known IP replaces the old one in place; a new IP is added at the end.
    private fun List<MinerDevice>.putByIp(device: MinerDevice): List<MinerDevice> =
        if (any { it.ip == device.ip }) map { if (it.ip == device.ip) device else it } else this + device

    companion object {
        const val PREFS = "minertools"
    }
}
