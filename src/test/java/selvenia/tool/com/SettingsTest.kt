package selvenia.tool.com

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import selvenia.tool.com.data.AppLanguage
import selvenia.tool.com.viewmodel.ScanViewModel
import stubs.StandIns

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun close() = closeApp()

    @Test
    fun languageSwitchChangesTheTextsAndSurvivesARestart() {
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

    // Robolectric never settles once a Material3 AlertDialog holds a text field (a bare one does
    // the same), so the dialog's Save is reached through the call it makes.
    @Test
    fun contactReachesTheServer() {
        launchApp().onActivity { ViewModelProvider(it)[ScanViewModel::class.java].submitContact("09123456789", "Sara") }
        rule.waitUntil(10_000) { StandIns.config.contacts.any { it.getString("phone") == "09123456789" && it.getString("name") == "Sara" } }
    }
}
