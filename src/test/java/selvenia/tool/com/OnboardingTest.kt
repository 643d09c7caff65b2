/*
 * A single UI test of the first run. With language = null, launchApp saves neither the onboarding
 * flag nor a language, so the app asks for a language and then shows the welcome rules until
 * Confirm. A relaunch that keeps those saved preferences must open the miner list directly.
 */
package selvenia.tool.com

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun close() = closeApp()

    @Test
    fun firstRunPicksLanguageShowsRulesAndLaterRunsSkipIt() {
        val firstRun = launchApp(language = null)
        rule.onNodeWithText("Select app language").assertExists()
        rule.onAllNodesWithText("English")[0].performClick()
        rule.onNodeWithText("Welcome").assertExists()
        rule.onNodeWithText("Welcome to MinerTools.", substring = true).assertExists()
        rule.onNodeWithText("Confirm").performClick()
        rule.onNodeWithText("Miner management").assertExists()

        // The first scenario is closed before relaunchApp, so only what the first run saved
        // decides which screen the second start shows.
        firstRun.close()
        relaunchApp()
        rule.onNodeWithText("Miner management").assertExists()
        rule.onNodeWithText("Select app language").assertDoesNotExist()
    }
}
