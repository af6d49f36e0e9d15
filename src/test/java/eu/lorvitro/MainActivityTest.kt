/*
 * Runs the real MainActivity under Robolectric and checks three things: the start route it picks
 * at launch, the colour scheme it shows, and how it handles extras sent with newIntent. The empty
 * compose rule lets the activity set its own content while the tests still wait for idle and query
 * its nodes. completeSetup grants device admin, the battery optimisation exemption and our
 * accessibility service on the shadow system, which the start-route test counts as finished setup.
 * Each test builds its activity after any grants, because the route is chosen when the activity is
 * set up.
 */
package eu.lorvitro

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.enforcement.BlockerDeviceAdminReceiver
import eu.lorvitro.launch.BlockerIntents
import eu.lorvitro.service.BlockerAccessibilityService
import eu.lorvitro.ui.navigation.Routes
import eu.lorvitro.ui.theme.VigColorScheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Fakes each grant on the Robolectric shadows instead of going through system dialogs, so a
     * later activity launch sees setup as complete.
     */
    private fun completeSetup() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(app, BlockerDeviceAdminReceiver::class.java))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, BlockerAccessibilityService::class.java).flattenToString()
        )
    }

    /**
     * navController is force-unwrapped, so this throws if the activity has not set it yet; every
     * caller waits for compose idle first.
     */
    private fun route(activity: MainActivity) = activity.navController!!.currentDestination?.route

    @Test
    fun startsOnSetupOnAFreshInstallAndOnHomeOnceSetupIsDone() {
        // No grants exist yet, so this launch must land on the setup route.
        val fresh = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        assertEquals(Routes.SETUP, route(fresh.get()))
        // The first activity is destroyed before the grants change, so only the second launch runs
        // with setup done.
        fresh.destroy()

        completeSetup()
        val done = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        assertEquals(Routes.HOME, route(done.get()))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aColourSchemeStoredBySettingsRecoloursTheRunningApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForIdle()
        // Draws the whole decor view into a bitmap and samples the centre column two rows above
        // the bottom edge; with a height of 800 that is row 798.
        fun bottomCentrePixel(): Int {
            val decor = activity.window.decorView
            val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(picture))
            return picture.getPixel(decor.width / 2, decor.height - 2)
        }
        // Taken with the scheme the activity started with; the test only needs the later sample to
        // differ from it.
        val dark = bottomCentrePixel()

        // The scheme id is written straight to preferences while the activity runs, as the
        // settings screen would store it, without restarting the activity.
        BlockerPreferences(app).colorScheme = VigColorScheme.LIGHT.id
        // Advances the compose clock by one second before idling, giving the stored change time to
        // reach the drawn frame.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
        assertNotEquals(dark, bottomCentrePixel())
    }

    @Test
    fun extrasSentToTheRunningActivityShowTheirMessagesAndGoHome() {
        completeSetup()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        // Moving to settings first means a return to home can only come from the extras, not from
        // the start route.
        controller.get().navController!!.navigate(Routes.SETTINGS)
        compose.waitForIdle()

        // newIntent delivers the intent to the running activity instead of starting a new one.
        controller.newIntent(
            Intent(app, MainActivity::class.java)
                .putExtra(BlockerIntents.EXTRA_NAVIGATE_HOME, true)
                .putExtra(BlockerIntents.EXTRA_TOAST_MESSAGE, "Collection running")
                .putExtra(BlockerIntents.EXTRA_PASS_ENDED, true)
                .putExtra(BlockerIntents.EXTRA_PASSES_REMAINING, 1)
                .putExtra(BlockerIntents.EXTRA_PASS_LOCKOUT_MS, 0L)
        )
        compose.waitForIdle()
        assertEquals(Routes.HOME, route(controller.get()))
        // The toast text is the EXTRA_TOAST_MESSAGE value passed through unchanged.
        assertEquals("Collection running", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Pass ended").assertExists()
        compose.onNodeWithText("Passes left today: 1", substring = true).assertExists()

        // The second intent carries only the blocked package and a hint time of now, and it must
        // still show the blocked-app message.
        controller.newIntent(
            Intent(app, MainActivity::class.java)
                .putExtra(BlockerIntents.EXTRA_BYPASS_BLOCKED_PACKAGE, "com.android.settings")
                .putExtra(BlockerIntents.EXTRA_BYPASS_HINT_AT_MS, System.currentTimeMillis())
        )
        compose.waitForIdle()
        compose.onNodeWithText("App blocked").assertExists()
    }
}
