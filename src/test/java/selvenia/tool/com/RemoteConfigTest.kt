/*
 * UI tests of what the app takes from the config server: a notice banner, the About links, the
 * tutorials and their cached downloads, the remote lock, and the fallback when no server answers.
 * Server-side effects are read from the lists kept by StandIns.config. Those lists last for the
 * whole test run, so each test takes a baseline count before it acts. URLs the app opens are read
 * back with lastOpenedUrl from Robolectric's record of started activities.
 */
package selvenia.tool.com

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIns

@RunWith(AndroidJUnit4::class)
class RemoteConfigTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun close() = closeApp()

    @Test
    fun noticeShowsOpensItsUrlAndDismisses() {
        launchApp()
        rule.waitForText("Pool maintenance tonight")
        assertFalse(rule.exists("Old news"))
        rule.onNodeWithText("Read the notice").performClick()
        assertEquals("https://tools-site.example/news/maintenance", lastOpenedUrl())
        rule.onNodeWithText("×").performClick()
        rule.onNodeWithText("Pool maintenance tonight").assertDoesNotExist()
    }

    @Test
    fun aboutListsTheFooterLinksAndOpensOne() {
        launchApp()
        rule.waitForText("Pool maintenance tonight")
        rule.onNodeWithText("About").performClick()
        rule.onNodeWithText("Stand-in website").assertExists()
        rule.onNodeWithText("Stand-in channel").performScrollTo().performClick()
        assertEquals("https://telegram.example/standin", lastOpenedUrl())
        // A link that no installed app handles leaves the app where it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        rule.onNodeWithText("Stand-in website").performScrollTo().performClick()
        rule.onNodeWithText("Stand-in channel").assertExists()
    }

    @Test
    fun tutorialDownloadsItsVideoOnceAndShowsImageAndButtons() {
        // Baselines. downloads and events build up across tests in the one shared config server,
        // so the assertions compare differences from these counts.
        val downloads = StandIns.config.downloads.count { it == "tutorial.mp4" }
        val events = StandIns.config.events.size
        launchApp()
        rule.onNodeWithText("Tutorial").performClick()
        rule.waitForText("Your first scan")
        assertFalse(rule.exists("Retired tutorial"))
        assertTrue(StandIns.config.events.drop(events).any { it.getString("event") == "open_tutorial" })

        // A tutorial with an image and no video shows (and downloads) its image once.
        val images = StandIns.config.downloads.count { it == "tutorial.png" }
        rule.onNodeWithText("Pool settings").performClick()
        rule.waitUntil(10_000) { StandIns.config.downloads.count { it == "tutorial.png" } > images }
        rule.waitForIdle()
        // Once the first image download is seen, idling plus a short pause gives a second fetch
        // time to happen, so the equality below would catch one.
        Thread.sleep(500)
        assertEquals(images + 1, StandIns.config.downloads.count { it == "tutorial.png" })
        rule.onNodeWithText("Choose another tutorial").performScrollTo().performClick()

        // This is the cached video's file in the app's files directory. It growing past 1024 bytes
        // while "Preparing video..." is gone marks the video as ready on each of the two opens.
        val video = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "tutorial_cache/tutorial_first-scan_2.mp4")
        repeat(2) {
            rule.onNodeWithText("Your first scan").performClick()
            rule.waitUntil(10_000) { video.length() > 1024 && !rule.exists("Preparing video...") }
            rule.onNodeWithText("Choose another tutorial").performScrollTo().performClick()
        }
        // Two opens but only one more download: the second open must reuse the cached file.
        assertEquals(downloads + 1, StandIns.config.downloads.count { it == "tutorial.mp4" })

        rule.onNodeWithText("Your first scan").performClick()
        rule.waitUntil(10_000) { "tutorial.png" in StandIns.config.downloads }
        rule.onNodeWithText("Guide on the website").performScrollTo().performClick()
        assertEquals("https://tools-site.example/guide", lastOpenedUrl())
    }

    @Test
    fun lockedConfigShowsTheLockDialog() {
        val config = StandIns.config.configFile
        val locked = File.createTempFile("config", ".json").apply {
            // This writes a copy of the served config with appLock.locked set to true. The server
            // reads configFile again on every /api/config request, so swapping the field changes
            // what the next launch receives.
            writeText(JSONObject(config.readText()).put("appLock", JSONObject().put("locked", true)).toString())
        }
        StandIns.config.configFile = locked
        try {
            launchApp()
            rule.onNodeWithText("Tutorial").performClick()
            rule.waitForText("App locked")
            rule.onNodeWithText("This device has been disabled from the admin panel.").assertExists()
        } finally {
            // Restored in finally because StandIns.config is shared by every later test, even if
            // this one fails.
            StandIns.config.configFile = config
        }
    }

    @Test
    fun withoutServerTutorialsFallBackAndNothingLocks() {
        launchApp()
        // This is set after launchApp, because launchApp calls StandIns.start, which would point
        // the property back at the config server. It sends the next config fetch to a loopback
        // port where the test expects no server.
        System.setProperty("selvenia.config.domains", "http://127.0.0.1:9")
        try {
            rule.onNodeWithText("Tutorial").performClick()
            rule.waitForText("Scan miners")
            assertFalse(rule.exists("App locked"))
        } finally {
            // StandIns.start resets the property to the config server for the tests that follow.
            StandIns.start()
        }
    }
}
