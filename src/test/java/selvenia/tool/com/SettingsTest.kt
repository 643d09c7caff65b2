/*
 * UI tests of the settings screen: language and theme switches that must survive a restart, the
 * Tutorial entry, and the contact form. The form enables Save only for an eleven-digit phone
 * number and posts the contact to the config server. Persistence is checked by closing the first
 * scenario and starting another with relaunchApp, which keeps the preferences saved so far.
 */
package selvenia.tool.com

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import selvenia.tool.com.data.AppLanguage
import stubs.StandIns

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun close() = closeApp()

    @Test
    fun languageSwitchChangesTheTextsAndSurvivesARestart() {
        // Starting in AppLanguage.FA means the English texts later can only come from the switch,
        // not from the default language.
        val first = launchApp(AppLanguage.FA)
        rule.onNodeWithText("مدیریت ماینرها").assertExists()
        rule.onNodeWithText("تنظیمات").performClick()
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Miner management").assertExists()
        first.close()
        relaunchApp()
        rule.onNodeWithText("Miner management").assertExists()
    }

    @Test
    fun themeButtonSwitchesAndSurvivesARestart() {
        val first = launchApp()
        rule.onNodeWithText("Settings").performClick()
        // The button names the theme it switches to, so after one press it offers the dark theme.
        rule.onNodeWithText("Switch to light theme").performClick()
        rule.onNodeWithText("Switch to dark theme").assertExists()
        first.close()
        relaunchApp()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Switch to dark theme").assertExists()
    }

    @Test
    fun tutorialButtonOpensTheTutorials() {
        launchApp()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Tutorial").performClick()
        rule.onNodeWithText("Choose a tutorial").assertExists()
    }

    // On the taller screen robolectric.properties sets, Robolectric lays a dialog holding text
    // fields out without end, so this one runs on Robolectric's default screen.
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun contactSaveNeedsElevenDigitsAndReachesTheServer() {
        launchApp()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Contact registration").performScrollTo().performClick()
        val save = rule.onNode(hasText("Save contact") and hasClickAction())
        save.assertIsNotEnabled()
        // The number is typed with hyphens. 0912-345-678 holds ten digits, one short, so Save
        // stays disabled. The "9" that follows makes eleven digits, and the server must receive
        // 09123456789, the digits without hyphens.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("0912-345-678")
        save.assertIsNotEnabled()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("9")
        // The second text field takes the name.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Sara")
        save.assertIsEnabled().performClick()
        // The config server records the body of every contact post, so this waits until the posted
        // phone and name arrive.
        rule.waitUntil(10_000) { StandIns.config.contacts.any { it.getString("phone") == "09123456789" && it.getString("name") == "Sara" } }
    }
}
