/*
 * Drives the accessibility service with window-state events for one hard-marked and one
 * soft-marked app, then inspects the countdown overlay it adds through the shadow window manager.
 * setUp arms enforcement, marks HARD and SOFT, connects the service by reflection and idles
 * briefly. openAndSettle sends the event and idles past the settle delay, then requires exactly
 * one overlay. hold, texts and find walk that overlay's view tree. idleFor on the main looper
 * advances Robolectric's clock, which is how the tests let countdowns run to their end.
 */
package eu.lorvitro.launch

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.BlockerState
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.service.BlockerAccessibilityService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The launch hold as the accessibility service shows it for hard and soft marked apps. */
@RunWith(RobolectricTestRunner::class)
class TargetLaunchCountdownOverlayTest {

    /**
     * Built by setupService, which runs onCreate; onServiceConnected is still invoked separately
     * below.
     */
    private lateinit var service: BlockerAccessibilityService
    private lateinit var prefs: BlockerPreferences

    @Before
    fun setUp() {
        service = Robolectric.setupService(BlockerAccessibilityService::class.java)
        prefs = BlockerPreferences(service)
        // Keeps The Window shut at any hour the tests run.
        MaintenanceWindow.dismissForToday(prefs)
        prefs.enforcementArmed = true
        prefs.targetPackages = setOf(HARD)
        prefs.softTargetPackages = setOf(SOFT)
        BlockerAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        // Lets work posted while connecting run before a test sends events.
        idle(Duration.ofMillis(10))
    }

    @Test
    fun hardTargetAwaitsPhraseAndSendsHomeThenPhraseArmsCountdown() {
        openAndSettle(HARD)
        // A hard target first sends the user home, and the overlay then waits for the phrase.
        assertTrue(GLOBAL_ACTION_HOME in shadowOf(service).globalActionsPerformed)
        assertTrue(TargetLaunchDelay.isAwaitingHardPhrase(prefs, HARD))
        // Null here means no countdown has been armed yet, so nothing can complete.
        assertNull(TargetLaunchDelay.completeCountdownIfExpired(prefs))
        val phrase = hold().find(EditText::class.java)!!
        assertEquals(View.VISIBLE, phrase.visibility)

        // Text other than the phrase keeps the hold waiting; the exact phrase arms the countdown
        // with no button press.
        phrase.setText("open")
        assertTrue(TargetLaunchDelay.isAwaitingHardPhrase(prefs, HARD))
        phrase.setText(LaunchConfirm.HARD_ENTRY_PHRASE)
        assertTrue(TargetLaunchDelay.isCountdownActive(prefs, HARD))
        // Once the countdown is armed the phrase field is hidden and the "Opens in" label appears.
        assertEquals(View.GONE, phrase.visibility)
        assertTrue(texts().any { it.startsWith("Opens in") })
    }

    @Test
    fun cancelRecordsInVigAuditAndHidesOverlay() {
        openAndSettle(HARD)
        // Cancel is found by its label among the overlay's buttons.
        hold().find(Button::class.java) { it.text == "Cancel" }!!.performClick()
        // A cancel is counted in the audit JSON as countdownCancels, here 1.
        assertTrue(prefs.vigAuditJson.contains("\"countdownCancels\":1"))
        assertTrue(overlays().isEmpty())
        assertNull(prefs.pendingCountdownPackage)
    }

    @Test
    fun softAppCountdownRunsToLaunchHoldGrant() {
        // A chat's call buttons are no call in progress.
        shadowOf(service).setRootInActiveWindow(
            AccessibilityNodeInfo.obtain().apply { packageName = SOFT; contentDescription = "Video call" }
        )
        openAndSettle(SOFT)
        assertTrue(TargetLaunchDelay.isCountdownActive(prefs, SOFT))
        // A soft app skips the phrase: its field is present but hidden from the start.
        assertEquals(View.GONE, hold().find(EditText::class.java)!!.visibility)
        assertTrue(texts().any { it.startsWith("Opens in") })

        // Twenty seconds of idle is enough for the soft countdown to finish inside the service.
        idle(Duration.ofSeconds(20))
        assertTrue(prefs.launchHoldSatisfied)
        assertTrue(prefs.launchSessionActive)
        assertNull(prefs.pendingCountdownPackage)
        // Only the grain over the granted app may remain.
        assertTrue(overlays().none { it.find(Button::class.java) != null })
    }

    @Test
    fun runningCountdownInItsLastSecondIsGrantedByTheOverlay() {
        openAndSettle(SOFT)
        // The service's own completion is still ~19 s away; the overlay's refresh sees the end.
        prefs.commitPendingCountdown(SOFT, System.currentTimeMillis() - 19_500L, 20_000L)
        idle(Duration.ofMillis(300))
        assertTrue(prefs.launchHoldSatisfied)
        assertTrue(overlays().none { it.find(Button::class.java) != null })
    }

    @Test
    fun maxRunCapWithdrawsThePaidLaunchHold() {
        openAndSettle(HARD)
        // Arms the hard countdown with the phrase; the 20 s idle then completes it and opens a
        // session.
        hold().find(EditText::class.java)!!.setText(LaunchConfirm.HARD_ENTRY_PHRASE)
        idle(Duration.ofSeconds(20))
        open(HARD)
        // The run has reached the cap; a poll tick within the next 8 s collects it. Robolectric's
        // elapsed clock runs ahead of the wall clock, so window changes keep the clock guard still.
        prefs.hardDebtMs = prefs.maxBurstMs
        // Three 4 s steps make 12 s, which covers the 8 s poll window; an event after each step
        // keeps the clock guard still.
        repeat(3) {
            idle(Duration.ofSeconds(4))
            open(HARD)
        }
        assertTrue(BlockerState.isPenaltyActive(prefs))
        // A window event after the penalty starts lets the service act on it, ending the session.
        open(HARD)
        assertFalse(prefs.launchSessionActive)

        // The paid hold is gone, so the soft app waits out a new launch hold.
        openAndSettle(SOFT)
        assertEquals(SOFT, prefs.pendingCountdownPackage)
    }

    private fun open(pkg: String) =
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg
            className = "$pkg.MainActivity"
        })

    /**
     * Fails at once if the event raised no overlay or more than one.
     */
    private fun openAndSettle(pkg: String) {
        open(pkg)
        // The launch settle waits 900 ms, the home action another 100 ms.
        idle(Duration.ofMillis(1_100))
        assertEquals(1, overlays().size)
    }

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * Every view the service's window manager holds; in these tests that is the countdown hold and
     * possibly a grain layer.
     */
    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * single() throws unless exactly one overlay is up.
     */
    private fun hold(): View = overlays().single()

    private fun texts(): List<String> = mutableListOf<String>().also { collectTexts(hold(), it) }

    private fun collectTexts(view: View, out: MutableList<String>) {
        // EditText and Button are TextViews too; leaving them out keeps field text and button
        // labels out of the label list.
        if (view is TextView && view !is EditText && view !is Button) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }

    /**
     * Depth-first search that checks this view before its children in order and returns the first
     * view of the type that matches.
     */
    private fun <T : View> View.find(type: Class<T>, match: (T) -> Boolean = { true }): T? {
        if (type.isInstance(this) && match(type.cast(this)!!)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type, match)?.let { return it }
        return null
    }

    private companion object {
        const val HARD = "com.instagram.android"
        const val SOFT = "org.telegram.messenger"
    }
}
