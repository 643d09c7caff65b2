/*
 * Draws one miner row of a lazy list from the current scan state. The device at the index is shown
 * with hidden error codes filtered out. Its NoReject progress, status and error text are looked up
 * by its IP. A control button's visibility follows the remote-control settings and whether a scan
 * is running. Card clicks go to a detail action and the secondary button to a control-panel
 * action, both remembered per device. Every read goes through state.value during composition, so a
 * change in ScanState recomposes the row.
 */
package selvenia.tool.com.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import selvenia.tool.com.data.AppLanguage
import selvenia.tool.com.model.MinerDevice
import selvenia.tool.com.ui.components.MinerCard
import selvenia.tool.com.viewmodel.ScanState
import selvenia.tool.com.viewmodel.ScanViewModel

internal class DeviceItemContent(
    private val items: List<MinerDevice>,
    private val language: AppLanguage,
    private val model: ScanViewModel,
    private val context: Context,
    private val state: State<ScanState>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Only the displayed copy loses hidden errors; the actions and remember keys still use the
        // unfiltered device. A null error code is compared as an empty string.
        val device = items[index]
        // Drop errors whose codes are configured as hidden
        val visibleDevice = device.copy(
            errors = device.errors.filter { error -> (error.code ?: "") !in state.value.hiddenErrorCodes }
        )
        val openDeviceDetail = remember(model, device) {
            DeviceDetailAction(model, device)
        }
        // These lookups are keyed by IP; a device with no entry gets null state and null message.
        val isNoRejectRunning = device.ip in state.value.noRejectRunningIps
        val noRejectState = state.value.noRejectStates[device.ip]
        val noRejectErrorMessage = state.value.noRejectMessages[device.ip]
        // All three flags must hold. For example, enabled and showButton both true with isScanning
        // false hides the button.
        val showControlButton = state.value.remoteControl.enabled &&
            state.value.remoteControl.showButton &&
            state.value.isScanning
        // While this IP is in controlOpeningIps, the card marks its link as busy.
        val isControlOpening = device.ip in state.value.controlOpeningIps
        val openPanel = remember(model, device, context) {
            DeviceControlAction(model, device, context)
        }
        MinerCard(
            language = language,
            miner = visibleDevice,
            onNoRejectClick = openDeviceDetail,
            updating = isNoRejectRunning,
            status = noRejectState,
            errorMessage = noRejectErrorMessage,
            showControlButton = showControlButton,
            linkBusy = isControlOpening,
            onSecondaryClick = openPanel
        )
    }
}
