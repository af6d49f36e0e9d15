/*
 * Robolectric Compose tests for SettingsScreen. They check that tapping an option writes it to
 * BlockerPreferences only while MaintenanceWindow reports the window open, that the colour scheme
 * choice is stored even with the window closed, and that VigTheme supplies the scheme's text
 * colour. Each screen test calls window() first, which sets the preference fields and then mounts
 * the screen. It then taps by visible text and reads the result back from prefs.
 */
package eu.lorvitro.ui.screens

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.BlockerSettings
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.ui.theme.VigColorScheme
import eu.lorvitro.ui.theme.VigTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    @get:Rule
    val compose = createComposeRule()

    /**
     * Built on the Robolectric application, so the tests can read back through this instance the
     * values the screen writes.
     */
    private val prefs = BlockerPreferences(RuntimeEnvironment.getApplication())

    /** Opens The Window (setup grace, opened by hand today) or closes it for the day (locked in). */
    private fun window(open: Boolean) {
        // One captured instant feeds the grace end, the day start and the isActive check, so they
        // cannot fall on different sides of a day boundary.
        val now = System.currentTimeMillis()
        if (open) {
            // 86_400_000 ms is 24 hours, so the grace period runs until a day after now.
            prefs.installWindowGraceEndMs = now + 86_400_000L
            prefs.installWindowManuallyOpenedDayStartMs = MaintenanceWindow.dayStartMs(now)
        } else {
            // Grace locked in and today marked dismissed; the check below confirms that these two
            // fields make isActive false.
            prefs.installWindowGraceLockedIn = true
            prefs.maintenanceWindowDismissedDayStartMs = MaintenanceWindow.dayStartMs(now)
        }
        // Guards the test's premise. If MaintenanceWindow stops reading these fields this way, the
        // test fails here instead of at a confusing UI assertion.
        assertEquals(open, MaintenanceWindow.isActive(prefs, now))
        // Content is set only after the preferences are written, so the first composition already
        // sees the open or closed window.
        compose.setContent { SettingsScreen(onBack = {}, onNavigateToSetup = {}) }
    }

    /**
     * Scrolls the node into view before clicking, because options lower down the settings list may
     * not be on screen.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun vigOptionIsStoredInsideTheWindow() {
        window(open = true)
        tap("25%")
        assertEquals(25, prefs.vigPercent)
        compose.onNodeWithText("Interest on every tab. Now: 25%").assertIsDisplayed()
    }

    @Test
    fun vigOptionOutsideTheWindowStoresNothingAndShowsTheLockedDialog() {
        window(open = false)
        tap("25%")
        compose.onNodeWithText("Locked").assertIsDisplayed()
        // The stored value must still equal the default, proving the locked path wrote nothing.
        assertEquals(BlockerSettings.DEFAULT_VIG_PERCENT, prefs.vigPercent)
    }

    @Test
    fun launchHoldPresetIsStoredInsideTheWindow() {
        window(open = true)
        tap("3 min")
        // "3 min" is 3 × 60 × 1000 = 180_000 ms, which the label shows in seconds as 180s.
        assertEquals(180_000L, prefs.countdownMs)
        compose.onNodeWithText("Now: 180s", substring = true).assertIsDisplayed()
    }

    @Test
    fun colourSchemeChoiceStoresItsIdForTheAppTheme() {
        // The window is closed on purpose: the scheme choice is stored anyway, unlike the vig and
        // hold options.
        window(open = false)
        tap("🌌 Midnight")
        assertEquals("midnight", prefs.colorScheme)
    }

    @Test
    fun plainTextUnderTheThemeTakesTheSchemesTextColour() {
        // Starting values differ (Unspecified vs Black), so the assertion can only pass if the
        // themed lambda actually ran and overwrote both.
        var shown = Color.Unspecified
        var expected = Color.Black
        compose.setContent {
            VigTheme(VigColorScheme.MIDNIGHT) {
                shown = LocalContentColor.current
                expected = MaterialTheme.colorScheme.onBackground
            }
        }
        // Waits for composition to finish before the captured values are read outside it.
        compose.waitForIdle()
        assertEquals(expected, shown)
    }
}
