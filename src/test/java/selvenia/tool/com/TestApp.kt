/*
 * Shared setup for the UI tests. launchApp prepares the StandIns miners, the emulated Wi-Fi and
 * the saved preferences, then starts MainActivity. relaunchApp and closeApp track the started
 * scenarios in launched, so that each test's @After closes them all. The remaining helpers poll
 * the semantics tree for text and read the URL of the last activity the app started.
 */
package selvenia.tool.com

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import selvenia.tool.com.data.AppLanguage
import selvenia.tool.com.viewmodel.ScanViewModel
import stubs.StandIns

/**
 * Every scenario started since the last closeApp. It is module-level, so it spans all the launches
 * within one test.
 */
private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/**
 * Starts MainActivity as a user would find it: the stand-ins running, Wi-Fi on their subnet, and
 * the given language already chosen (null: a first run).
 */
fun launchApp(language: AppLanguage? = AppLanguage.EN): ActivityScenario<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // Each test has its own Application, but lifecycle keeps the first one in a static factory.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    StandIns.start()
    StandIns.emulateWifi(context)
    if (language != null) {
        // commit writes synchronously, so the flag and the language are saved before the activity
        // starts and reads them.
        context.getSharedPreferences(ScanViewModel.PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("onboarding_done", true).putString("app_language", language.name).commit()
    }
    return relaunchApp()
}

// Starts MainActivity again, keeping what the earlier starts saved.
fun relaunchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

// Closes the activities a test started; called after each UI test.
fun closeApp() = launched.onEach { it.close() }.clear()

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun SemanticsNodeInteractionsProvider.exists(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

// The URL of the last activity the app started, such as a browser.
fun lastOpenedUrl(): String? = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
    .lastOrNull()?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
