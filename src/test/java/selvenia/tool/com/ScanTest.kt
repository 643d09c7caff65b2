/*
 * UI tests of the scan screen and its miner cards, plus the two helpers that other test classes
 * use to scan and to find a node on one card. A scan over the emulated Wi-Fi subnet must find the
 * three StandIns miners and list each one with its temperature and hashrate. The V3 card's buttons
 * must open the miner's web UI, get a control link from the config server (or report that none
 * came), and open the detail.
 */
package selvenia.tool.com

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import selvenia.tool.com.data.RemoteConfigClient
import stubs.StandIns

// Starts a scan and waits until the three stand-in miners are listed.
fun ComposeTestRule.scanStandIns() {
    onNodeWithText("Scan").performClick()
    // A scan gets 60 s, twice the default timeout of waitForText; the count must reach exactly
    // three.
    waitForText("Miners found: 3", timeoutMs = 60_000)
}

// The first node with text on the card of the miner titled title, scrolled into view first.
fun ComposeTestRule.onCard(title: String, text: String): SemanticsNodeInteraction {
    // The match accepts the text on the titled node itself or on any node below it. This keeps the
    // same text on another miner's card, such as a temperature, from being picked.
    val matcher = hasText(text) and (hasText(title) or hasAnyAncestor(hasText(title)))
    // Scrolling the one scrollable node to the card first brings the card into view when it lies
    // below the screen; the first match is then returned.
    onNode(hasScrollAction()).performScrollToNode(matcher)
    return onAllNodes(matcher)[0]
}

@RunWith(AndroidJUnit4::class)
class ScanTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun close() = closeApp()

    @Test
    fun scanFindsTheThreeStandInMinersAndStops() {
        launchApp()
        rule.onNodeWithText("Tap Scan to find miners.").assertExists()
        rule.scanStandIns()
        // 297.3 is the sum of the three hashrates: 112.4 and 88.7 as shown in their details, which
        // leaves 96.2 for the V2 miner. The cards round these to whole TH/s.
        rule.onNodeWithText("Total active hashrate: 297.3 TH/s").assertExists()
        for ((name, temp, hashrate) in listOf(
            Triple("farm.v3miner", "66.4°C", "112TH/s"),
            Triple("farm.v2miner", "71.0°C", "96TH/s"),
            Triple("127.0.0.4", "70.5°C", "89TH/s")
        )) {
            rule.onCard(name, temp).assertExists()
            rule.onCard(name, hashrate).assertExists()
        }
        // The V2 card, expanded, lists its summary's error codes, less the one the config hides.
        rule.onNodeWithText("farm.v2miner", useUnmergedTree = true).performClick()
        rule.onCard("farm.v2miner", "Code 110 - Fan error").assertExists()
        rule.onNodeWithText("Code 2010", substring = true).assertDoesNotExist()
        rule.onNode(hasScrollAction()).performScrollToIndex(0)
        rule.onNodeWithText("Stop").performClick()
        // Stop ends the scan, and the button goes back to Scan.
        rule.onNodeWithText("Scan").assertExists()
    }

    @Test
    fun cardOpensTheBrowserTheControlLinkAndTheDetail() {
        launchApp()
        rule.scanStandIns()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("farm.v3miner"))
        rule.onNodeWithText("farm.v3miner", useUnmergedTree = true).performClick()
        rule.onCard("farm.v3miner", "Browser").performClick()
        // The Browser button opens the miner's LuCI page over HTTPS on port 443.
        assertEquals("https://127.0.0.2:443/cgi-bin/luci", lastOpenedUrl())

        val deviceId = RemoteConfigClient.getDeviceId(ApplicationProvider.getApplicationContext<Context>())
        rule.onCard("farm.v3miner", "Control miner").performClick()
        var opened: String? = null
        // Idling runs what the view model posts to the main thread.
        rule.waitUntil(10_000) { rule.waitForIdle(); lastOpenedUrl().also { opened = it } != null }
        // The config server builds the link from the X-Device-ID header and the miner IP in the
        // request, so this checks that the app sent both.
        assertEquals("${StandIns.config.baseUrl}/control/$deviceId/127.0.0.2", opened)

        // Without a server the control link fails and says so.
        System.setProperty("selvenia.config.domains", "http://127.0.0.1:9")
        try {
            rule.onCard("farm.v3miner", "Control miner").performClick()
            rule.waitForText("Control link was not ready; check scan and WebSocket.")
        } finally {
            // Restores the config server property for the rest of this test and for later tests.
            StandIns.start()
        }

        rule.onCard("farm.v3miner", "Update").performClick()
        // Update opens the detail, whose title holds the IP and the API generation.
        rule.waitForText("127.0.0.2 (V3)")
    }
}
