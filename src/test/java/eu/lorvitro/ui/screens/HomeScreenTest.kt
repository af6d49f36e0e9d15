/*
 * Renders HomeScreen with no-op callbacks after marking our accessibility service as enabled, then
 * works through its phrase-gated actions: getting a pass, re-arming after an emergency stop, the
 * 24 h disable, and the five-round emergency disable. window() sets the preference fields that
 * open or close The Window before the screen is shown. dialogField and dialogButton limit matches
 * to nodes inside a dialog so screen text with the same label is not hit. Results are checked in
 * BlockerPreferences and GoldenPass rather than only on screen.
 */
package eu.lorvitro.ui.screens

import android.content.ComponentName
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.GoldenPass
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.emergency.EmergencyKill
import eu.lorvitro.service.BlockerAccessibilityService
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = BlockerPreferences(app)

    /** Opens The Window (setup grace, opened by hand today) or closes it for the day (locked in). */
    private fun window(open: Boolean) {
        val now = System.currentTimeMillis()
        if (open) {
            // A grace end a day ahead together with today's manual opening keeps The Window open
            // for the test.
            prefs.installWindowGraceEndMs = now + 86_400_000L
            prefs.installWindowManuallyOpenedDayStartMs = MaintenanceWindow.dayStartMs(now)
        } else {
            // A locked-in grace with today dismissed keeps The Window shut whatever the hour.
            prefs.installWindowGraceLockedIn = true
            prefs.maintenanceWindowDismissedDayStartMs = MaintenanceWindow.dayStartMs(now)
        }
    }

    private fun show() {
        // Our service is listed and the global switch set to 1 before composing, so the screen
        // sees accessibility as on.
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, BlockerAccessibilityService::class.java).flattenToString(),
        )
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        compose.setContent { HomeScreen({}, {}, {}, {}, {}) }
        compose.waitForIdle()
    }

    /**
     * A field that accepts text and sits under a dialog; nodes on the screen behind are not
     * matched.
     */
    private fun dialogField() = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
    /**
     * Requiring a click action skips a dialog title that carries the same label as the button.
     */
    private fun dialogButton(label: String) =
        compose.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(isDialog()))

    @Test
    fun typedPhraseStartsPassAndShowsPassCard() {
        window(open = false)
        // A lockout left in the legacy fields is folded into the ledger once.
        prefs.goldenPassLockoutEndMs = System.currentTimeMillis() + 90_000L
        show()
        // The button label starts with "Get a Pass · " and continues with variable text, so it is
        // matched as a substring.
        compose.onNodeWithText("Get a Pass · ", substring = true).performScrollTo().performClick()
        dialogField().performTextInput("get a pass")
        dialogButton("Get a Pass").performClick()
        compose.waitForIdle()

        assertTrue(GoldenPass.isActive(prefs))
        compose.onNodeWithText("PASS ACTIVE").assertExists()
        // The 90,000 ms legacy lockout must appear as at least that much paused collection time.
        assertTrue(prefs.collectionPausedRemainingMs >= 90_000L)
    }

    @Test
    fun rearmIsOfferedAfterAnEmergencyStopThatLeftAccessibilityOn() {
        prefs.enforcementArmed = true
        // Without WRITE_SECURE_SETTINGS the stop leaves the service enabled.
        EmergencyKill.execute(app)
        show()
        // RE-ARM appears because the stop left the service enabled, and clicking it re-arms and
        // clears the pending reinstate.
        compose.onNodeWithText("RE-ARM").performScrollTo().performClick()
        assertTrue(prefs.enforcementArmed)
        assertFalse(prefs.pendingReinstate)
    }

    @Test
    fun disable24hNeedsExactPhrase() {
        window(open = true)
        show()
        compose.onNodeWithText("Indulgence").performScrollTo().performClick()
        // Lower-case input leaves the button disabled; only the upper-case phrase enables it.
        dialogField().performTextInput("disable 24h")
        dialogButton("Disable 24h").assertIsNotEnabled()
        dialogField().performTextClearance()
        dialogField().performTextInput("DISABLE 24H")
        dialogButton("Disable 24h").assertIsEnabled().performClick()
        compose.waitForIdle()

        assertTrue(prefs.isFullDisableActive())
    }

    /** The 70-character target of the current round (targets hold no spaces). */
    private fun powTarget(): String {
        // Round targets are the only texts that are exactly 70 characters with no spaces.
        val isTarget = { s: String -> s.length == 70 && ' ' !in s }
        // Scans every node's text list, takes the first node with a target, then picks the target
        // among that node's texts.
        val node = compose.onAllNodes(SemanticsMatcher("round target") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { isTarget(it.text) } == true
        }).onFirst().fetchSemanticsNode()
        return node.config[SemanticsProperties.Text].first { isTarget(it.text) }.text
    }

    @Test
    fun emergencyDisableTakesFiveExactRoundsOutsideTheWindow() {
        window(open = false)
        show()
        compose.onNodeWithText("Emergency Disable").performScrollTo().performClick()
        // The round screen has a single text field, so no dialog ancestor is needed to find it.
        val field = compose.onNode(hasSetTextAction())

        // A near miss keeps the round and its target.
        val first = powTarget()
        // 69 of the 70 characters is a near miss, which must keep Next round disabled.
        field.performTextInput(first.dropLast(1))
        compose.onNodeWithText("Next round").assertIsNotEnabled()
        compose.onNodeWithText("Round 1 of 5").assertExists()
        field.performTextClearance()

        // Each round reads the target anew, and full disable stays off until the fifth round's
        // "Disable everything" click.
        for (round in 1..5) {
            compose.onNodeWithText("Round $round of 5").assertExists()
            assertFalse(prefs.isFullDisableActive())
            field.performTextInput(powTarget())
            compose.onNodeWithText(if (round < 5) "Next round" else "Disable everything").performClick()
            compose.waitForIdle()
        }

        assertTrue(prefs.isFullDisableActive())
        // The round label disappears once the last round is done.
        compose.onNodeWithText("Round 5 of 5").assertDoesNotExist()
    }
}
