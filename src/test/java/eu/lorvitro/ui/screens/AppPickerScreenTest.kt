/*
 * Renders AppPickerScreen in hard or soft mode over three launchable packages installed on the
 * shadow package manager, and checks which apps are listed and how marks change. Marking always
 * succeeds. Unmarking, or moving a hard mark to the soft list, succeeds only while The Window is
 * open; outside it the switch stays put and a toast explains why. openWindow and closeWindow set
 * the preference fields that decide that state, and markAndUnmark runs the same mark, refuse,
 * unmark sequence against whichever list the caller passes.
 */
package eu.lorvitro.ui.screens

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.MaintenanceWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppPickerScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = BlockerPreferences(app)

    private val feed = "com.doom.feed"
    private val chirp = "com.chirp.app"

    @Before
    fun installApps() {
        install(feed, "Doom Feed")
        install(chirp, "Chirp")
        // Essential-exempt: the picker must leave it out.
        install("com.android.camera", "Camera")
        // Both lists start empty, so every switch begins off.
        prefs.targetPackages = emptySet()
        prefs.softTargetPackages = emptySet()
    }

    /** A launchable app: an installed package with a MAIN/LAUNCHER activity. */
    private fun install(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        val activity = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(
            activity,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    private fun openWindow() {
        // Grace not locked in and ending a day from now, opened by hand today, with today's closed
        // flag cleared: open at any hour.
        prefs.installWindowGraceLockedIn = false
        prefs.installWindowGraceEndMs = System.currentTimeMillis() + 86_400_000L
        prefs.installWindowManuallyOpenedDayStartMs = MaintenanceWindow.dayStartMs()
        prefs.clearMaintenanceWindowClosedForToday()
    }

    /** No grace and dismissed for today: closed at any hour. */
    private fun closeWindow() {
        prefs.installWindowGraceEndMs = 0L
        prefs.maintenanceWindowDismissedDayStartMs = MaintenanceWindow.dayStartMs()
    }

    /** Marks at once in any state, refuses to unmark outside The Window with a message, unmarks in it. */
    private fun markAndUnmark(list: () -> Set<String>) {
        closeWindow()
        // Marking while closed is allowed and lands in the list at once.
        compose.onNodeWithText("Doom Feed").assertIsOff().performClick()
        compose.onNodeWithText("Doom Feed").assertIsOn()
        assertEquals(setOf(feed), list())

        // The second click tries to unmark while closed: the switch stays on and the list keeps
        // the app.
        compose.onNodeWithText("Doom Feed").performClick()
        compose.onNodeWithText("Doom Feed").assertIsOn()
        assertEquals(setOf(feed), list())
        assertEquals("Couldn't unmark Doom Feed outside The Window", ShadowToast.getTextOfLatestToast())

        // The same click succeeds once The Window is open.
        openWindow()
        compose.onNodeWithText("Doom Feed").performClick()
        compose.onNodeWithText("Doom Feed").assertIsOff()
        assertEquals(emptySet<String>(), list())
    }

    @Test
    fun hardPicker_listsMarkableApps_marksAndUnmarksTargets_backReturns() {
        var back = false
        compose.setContent { AppPickerScreen(onBack = { back = true }) }
        compose.onNodeWithText("Chirp").assertIsOff()
        // The camera package is installed but exempt as essential, so it must not be listed.
        compose.onNodeWithText("Camera").assertDoesNotExist()

        markAndUnmark { prefs.targetPackages }
        // The hard picker never touches the soft list.
        assertTrue(prefs.softTargetPackages.isEmpty())

        compose.onNodeWithContentDescription("Back").performClick()
        assertTrue(back)
    }

    @Test
    fun softPicker_marksAndUnmarksSoftTargets() {
        compose.setContent { AppPickerScreen(onBack = {}, softBlock = true) }
        // The header counts soft marks, which are 0 at the start.
        compose.onNodeWithText("Soft Marks (0)").assertExists()

        markAndUnmark { prefs.softTargetPackages }
        assertTrue(prefs.targetPackages.isEmpty())
    }

    @Test
    fun softPicker_movesHardTargetToSoftOnlyInWindow() {
        // Chirp starts hard-marked, so it shows as off in the soft picker.
        prefs.targetPackages = setOf(chirp)
        closeWindow()
        compose.setContent { AppPickerScreen(onBack = {}, softBlock = true) }

        // Moving a hard mark to soft counts as lifting it, so outside The Window the switch stays
        // off and a "Couldn't mark" toast is shown.
        compose.onNodeWithText("Chirp").assertIsOff().performClick()
        compose.onNodeWithText("Chirp").assertIsOff()
        assertEquals(setOf(chirp), prefs.targetPackages)
        assertEquals("Couldn't mark Chirp outside The Window", ShadowToast.getTextOfLatestToast())

        openWindow()
        // Inside The Window the same click moves chirp from the hard list to the soft list.
        compose.onNodeWithText("Chirp").performClick()
        compose.onNodeWithText("Chirp").assertIsOn()
        assertEquals(setOf(chirp), prefs.softTargetPackages)
        assertFalse(chirp in prefs.targetPackages)
    }
}
