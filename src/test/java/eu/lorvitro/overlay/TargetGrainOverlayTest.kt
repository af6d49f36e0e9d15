/*
 * Tests the grain layer the accessibility service shows over degraded apps: when it appears, that
 * touches pass through it, that the emergency kill removes it, and the scope policy and
 * motion-scale helpers. setUp arms enforcement with one hard and one soft mark and keeps The
 * Window closed. connectAndOpenSoftApp opens a session, connects the service and opens the soft
 * app, so exactly one grain window is up. open re-anchors the clock before each event and then
 * idles past the settle delay. overlays counts only windows titled TargetGrainOverlay.
 */
package eu.lorvitro.overlay

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.emergency.EmergencyKill
import eu.lorvitro.service.BlockerAccessibilityService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The grain layer as the accessibility service syncs it, its scope policy and motion scale. */
@RunWith(RobolectricTestRunner::class)
class TargetGrainOverlayTest {

    private lateinit var service: BlockerAccessibilityService
    private lateinit var prefs: BlockerPreferences

    @Before
    fun setUp() {
        service = Robolectric.setupService(BlockerAccessibilityService::class.java)
        prefs = BlockerPreferences(service)
        // Closes The Window for today, so the stored settings behave as they do outside it.
        MaintenanceWindow.dismissForToday(prefs)
        prefs.enforcementArmed = true
        prefs.targetPackages = setOf(HARD)
        prefs.softTargetPackages = setOf(SOFT)
    }

    @Test
    fun grainShowsTouchThroughOverDegradedAppAndHidesOverLauncher() {
        connectAndOpenSoftApp()
        // Exactly one grain window should exist over the soft app.
        val grain = overlays().single()
        val flags = (grain.layoutParams as WindowManager.LayoutParams).flags
        // FLAG_NOT_TOUCHABLE lets touches reach the app below, so the grain only degrades what is
        // seen.
        assertTrue(flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)

        // Opening the launcher removes the layer, because the launcher is not degraded in the
        // default scope.
        open(LAUNCHER, "$LAUNCHER.Launcher")
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun emergencyKillRemovesGrainAndItStaysOff() {
        connectAndOpenSoftApp()
        // disableAccessibility = false keeps the service running, so its handling of the next
        // event can still be checked.
        EmergencyKill.execute(service, disableAccessibility = false)
        assertTrue(overlays().isEmpty())
        // Reopening the degraded app after the kill must not bring the layer back.
        open(SOFT, "$SOFT.MainActivity")
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun policyFollowsApplyOverlayToAndSparesBlockerAndSystemUi() {
        val context = service.applicationContext
        fun degraded(pkg: String?) = TargetGrainOverlayPolicy.shouldDegradeForeground(prefs, pkg, context)
        // In the default scope both marks are degraded, while the launcher and a null package are
        // not.
        assertTrue(degraded(SOFT) && degraded(HARD) && !degraded(LAUNCHER) && !degraded(null))

        // "hard_marked" narrows the layer to hard marks, so the soft app is no longer degraded.
        setApplyOverlayTo("hard_marked")
        assertTrue(degraded(HARD) && !degraded(SOFT))

        // "all" reaches the launcher and unmarked apps, but our own package and the system UI stay
        // exempt.
        setApplyOverlayTo("all")
        assertTrue(degraded(LAUNCHER) && degraded("com.example.notes"))
        assertFalse(degraded(context.packageName) || degraded("com.android.systemui"))
        assertTrue(TargetGrainOverlayPolicy.isLauncherOrHome(LAUNCHER))
    }

    @Test
    fun motionScaleEndsAndClamping() {
        // fraction clamps its input, so -10 gives 0 and 150 gives 1.
        assertEquals(0f, GrainMotionScale.fraction(-10), 0f)
        assertEquals(1f, GrainMotionScale.fraction(150), 0f)
        // lerp returns the start at 0 and the end at 100; 200 is clamped to the end, 4.5.
        assertEquals(1.5f, GrainMotionScale.lerp(1.5f, 4.5f, 0), 0f)
        assertEquals(4.5f, GrainMotionScale.lerp(1.5f, 4.5f, 100), 0f)
        assertEquals(4.5f, GrainMotionScale.lerp(1.5f, 4.5f, 200), 0f)
        assertEquals(1, GrainMotionScale.lerpInt(1, 3, -5))
        // Halfway between 1 and 3 at 50 gives 2; lerpInt clamps -5 like lerp does, giving the
        // start value 1.
        assertEquals(2, GrainMotionScale.lerpInt(1, 3, 50))
        assertEquals(18, GrainMotionScale.lerpInt(4, 18, 100))
    }

    private fun connectAndOpenSoftApp() {
        // An open session lets the soft app through without a launch countdown.
        prefs.launchSessionActive = true
        BlockerAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        open(SOFT, "$SOFT.MainActivity")
        assertEquals(1, overlays().size)
    }

    private fun open(pkg: String, cls: String) {
        // Robolectric's elapsed clock moves only while the looper idles; re-anchoring keeps
        // ClockGuard from taking a slow run for a wall-clock change (which ends the session).
        prefs.setClockAnchor(System.currentTimeMillis(), SystemClock.elapsedRealtime())
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg
            className = cls
        })
        // 1,100 ms covers the launch settle delay, so the layer has synced before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
    }

    /** The setter is gated on The Window, so the stored key is written directly. */
    private fun setApplyOverlayTo(value: String) {
        // The file name and key must match what BlockerPreferences reads. commit writes
        // synchronously, so the next policy call sees the value.
        service.getSharedPreferences("blocker_prefs", Context.MODE_PRIVATE)
            .edit().putString("apply_overlay_to", value).commit()
    }

    /** Grain windows only; a launch countdown may be up beside them. */
    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).title == "TargetGrainOverlay" }

    private companion object {
        const val HARD = "com.instagram.android"
        const val SOFT = "org.telegram.messenger"
        const val LAUNCHER = "com.android.launcher3"
    }
}
