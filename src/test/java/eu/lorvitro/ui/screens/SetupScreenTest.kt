/*
 * Robolectric Compose tests for SetupScreen. They cover the step locks that lift as grants appear,
 * the consent dialog before each system intent, enforcement being armed once every step is
 * granted, and Help opening VigWebActivity. Grants are faked through Robolectric shadows of
 * DevicePolicyManager and PowerManager and through secure settings. The screen notices them only
 * on its poll, so each grant is followed by tick(). The order within a step is: tap Grant and
 * agree to capture the intent, fake the grant, then tick.
 */
package eu.lorvitro.ui.screens

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import eu.lorvitro.VigWebActivity
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.enforcement.BlockerDeviceAdminReceiver
import eu.lorvitro.service.BlockerAccessibilityService
import eu.lorvitro.ui.VigCopy
import eu.lorvitro.ui.VigWebSession
import eu.lorvitro.util.PermissionsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = BlockerPreferences(app)

    /**
     * Marks the app's device-admin receiver as an active admin, as if the user had accepted the
     * system prompt.
     */
    private fun grantAdmin() = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        .setActiveAdmin(ComponentName(app, BlockerDeviceAdminReceiver::class.java))

    /**
     * Marks this package as exempt from battery optimisation.
     */
    private fun grantBattery() = shadowOf(app.getSystemService(PowerManager::class.java))
        .setIgnoringBatteryOptimizations(app.packageName, true)

    private fun grantAccessibility() {
        // Lists this app's service in the enabled-services setting and also switches accessibility
        // on; both values are written.
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, BlockerAccessibilityService::class.java).flattenToString(),
        )
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
    }

    /** Lets the screen's one-second poll re-read the states. */
    private fun tick() {
        // 1_100 ms is 100 ms past one second, so the poll's due time has clearly passed rather
        // than just been reached.
        compose.mainClock.advanceTimeBy(1_100)
        compose.waitForIdle()
    }

    /** Taps the only Grant button, agrees, and returns the action of the intent sent. */
    private fun grantAndAgree(): String? {
        // onNodeWithText fails on more than one match, so this works only when exactly one Grant
        // button is left.
        compose.onNodeWithText("Grant").performScrollTo().performClick()
        compose.onNodeWithText("Agree & Continue").performClick()
        compose.waitForIdle()
        // Takes the next recorded intent off the shadow's queue, so each call sees a fresh one;
        // null when nothing was started.
        return shadowOf(app).nextStartedActivity?.action
    }

    @Test
    fun stepLocksFollowTheGrantsAndGrantSendsTheSystemIntents() {
        compose.setContent { SetupScreen(onBack = {}) }
        compose.waitForIdle()
        // With no grants at all, both later steps show their lock text.
        compose.onNodeWithText("Complete Step 1 first").assertExists()
        compose.onNodeWithText("Complete Steps 1\u20132 first").assertExists()
        // Grayscale section: the adb command that grants WRITE_SECURE_SETTINGS.
        compose.onNodeWithText(PermissionsHelper.adbGrantSecureSettingsCommand(app)).assertExists()

        // The first Grant asks for device admin; the grant itself is faked on the next line, since
        // the intent only records.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, grantAndAgree())
        grantAdmin()
        tick()
        compose.onNodeWithText("Complete Step 1 first").assertDoesNotExist()
        // Step 3 stays locked until the battery exemption is also in place.
        compose.onNodeWithText("Complete Steps 1\u20132 first").assertExists()

        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, grantAndAgree())
        grantBattery()
        tick()
        compose.onNodeWithText("Complete Steps 1\u20132 first").assertDoesNotExist()

        // The accessibility dialog carries the restricted-setting way out.
        compose.onNodeWithText("Grant").performScrollTo().performClick()
        compose.onNodeWithText("Open App Info").assertExists()
        compose.onNodeWithText("Agree & Continue").performClick()
        compose.waitForIdle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity?.action)
    }

    @Test
    fun completingSetupArmsEnforcementAndReturns() {
        // Pre-granting admin and battery leaves only the accessibility step, hence exactly one
        // Grant node after the first poll.
        grantAdmin()
        grantBattery()
        var back = 0
        compose.setContent { SetupScreen(onBack = { back++ }) }
        tick()
        assertFalse(prefs.enforcementArmed)
        compose.onAllNodesWithText("Grant").assertCountEquals(1)

        grantAccessibility()
        tick()
        // One poll after the accessibility grant, all three steps are satisfied and the screen
        // sets enforcementArmed.
        assertTrue(prefs.enforcementArmed)
        compose.onNodeWithText("Return to dashboard").performScrollTo().performClick()
        // The button must call onBack exactly once.
        assertEquals(1, back)
    }

    @Test
    fun helpOpensVigWebActivityOnTheHelpPageWhileTheSessionIsActive() {
        compose.setContent { SetupScreen(onBack = {}) }
        compose.onNodeWithText("Help").performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(VigWebActivity::class.java.name, started.component?.className)

        // setup() drives the activity through create, start and resume using the exact intent Help
        // sent.
        val web = Robolectric.buildActivity(VigWebActivity::class.java, started).setup()
        assertTrue(VigWebSession.isActive)
        // Runs pending main-looper tasks so the WebView's load has happened before lastLoadedUrl
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VigCopy.HELP_URL, shadowOf(webView(web.get().window.decorView)!!).lastLoadedUrl)
        // Pausing the activity must clear the session flag that resuming set.
        web.pause()
        assertFalse(VigWebSession.isActive)
        web.stop().destroy()

        // A page outside the portal is never shown.
        val refused = Robolectric.buildActivity(
            VigWebActivity::class.java,
            VigWebActivity.intent(app, "https://elsewhere.example/help"),
        ).create()
        // With a URL outside the portal, create alone is enough for the activity to finish itself.
        assertTrue(refused.get().isFinishing)
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null if there
     * is none.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }
}
