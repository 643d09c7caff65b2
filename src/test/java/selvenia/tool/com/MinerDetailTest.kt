/*
 * UI tests of the miner detail screen. Most tests reach it the way a user does: a scan of the
 * StandIns miners, then a card's Update button (openFromCard). The last test calls the view model
 * directly for an address that does not answer. The tests check that the V3, V2 and LuCI miners
 * each fill the detail with their own readings, that Back returns to the list, that Refresh
 * queries the V2 miner again, and that a miner with no reply shows an error.
 */
package selvenia.tool.com

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import selvenia.tool.com.model.MinerDevice
import selvenia.tool.com.viewmodel.ScanViewModel
import stubs.StandIns

@RunWith(AndroidJUnit4::class)
class MinerDetailTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun close() = closeApp()

    /**
     * The detail opens from a card's Update button, so each of these tests needs a finished scan
     * first; onCard scrolls the list to the card before it matches the button.
     */
    private fun openFromCard(title: String) {
        launchApp()
        rule.scanStandIns()
        rule.onCard(title, "Update").performClick()
    }

    @Test
    fun v3DetailShowsFirmwareNetworkPsuPoolsAndBoards() {
        openFromCard("farm.v3miner")
        rule.waitForText("20251101.22.REL")
        for (value in listOf("stand-in-v3", "PSU-3600", "stratum+tcp://pool-a.example:3333", "Board 3 (slot=2)", "112.40 TH/s")) {
            assertTrue(value, rule.exists(value))
        }
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Miner management").assertExists()
    }

    @Test
    fun v2DetailShowsPoolsDevicesLabelledErrorsRawJsonAndRefreshes() {
        openFromCard("farm.v2miner")
        rule.waitForText("stratum+tcp://pool-c.example:3333")
        rule.onNodeWithText("SM1").assertExists()
        rule.onNodeWithText("کد 110 - خطای تشخیص سرعت فن ورودی").assertExists()
        rule.onNodeWithText("Show Raw JSON").performScrollTo().performClick()
        rule.onNodeWithText("\"SUMMARY\"", substring = true).assertExists()

        val v2Miner = StandIns.miners.first { it.address == "127.0.0.3" }
        // served counts the connections this miner accepted, so a higher count after Refresh
        // proves that the detail asked the miner again instead of reusing the earlier reply.
        val served = v2Miner.served.get()
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitForText("stratum+tcp://pool-c.example:3333")
        assertTrue(v2Miner.served.get() > served)
    }

    @Test
    fun luciDetailShowsTheSummary() {
        openFromCard("127.0.0.4")
        rule.waitForText("88.70 TH/s")
        for (value in listOf("70.5 °C", "3050 W", "1d 2h 3m", "2300")) assertTrue(value, rule.exists(value))
    }

    @Test
    fun aMinerThatStoppedAnsweringShowsError() {
        launchApp().onActivity {
            // Calling openDetail on ScanViewModel skips the scan; the test expects nothing to
            // answer at this address, so the detail must end in its error text.
            ViewModelProvider(it)[ScanViewModel::class.java].openDetail(MinerDevice(ip = "127.0.0.5", port = 4028, apiVersion = 2))
        }
        rule.waitForText("Error: ", substring = true)
    }
}
