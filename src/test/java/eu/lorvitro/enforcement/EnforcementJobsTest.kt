/*
 * Covers the jobs that keep enforcement in place: the adb emergency stop broadcast,
 * EnforcementDominance.enforce, resuming after a pass, the watchdog service, clock-change handling
 * in the accessibility service, boot and package-install receivers. They share two pieces of
 * state: BlockerPreferences on the Robolectric application, and the colon-separated
 * ENABLED_ACCESSIBILITY_SERVICES string that services() reads and listServices() writes. Whether
 * WRITE_SECURE_SETTINGS is granted or denied on the shadow app decides whether writes to that
 * string happen. broadcast() idles the main looper after sending, so receivers have run before any
 * assertion.
 */
package eu.lorvitro.enforcement

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.BlockerState
import eu.lorvitro.data.CollectionLedger
import eu.lorvitro.golden.GoldenPassController
import eu.lorvitro.service.BlockerAccessibilityService
import eu.lorvitro.targets.PackageInstallReceiver
import eu.lorvitro.util.PermissionsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnforcementJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = BlockerPreferences(app)
    /**
     * The flattened component name is the form each entry takes in the secure services list.
     */
    private val ours = ComponentName(app, BlockerAccessibilityService::class.java).flattenToString()
    private val other = "com.other/.Reader"

    private fun services(): String? =
        Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)

    private fun listServices(value: String) =
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value)

    /**
     * sendBroadcast only queues delivery; idling the main looper runs the receivers before the
     * caller continues.
     */
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun adbEmergencyStopDisarmsAndRemovesOnlyOurService() {
        prefs.enforcementArmed = true
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        // Our entry comes second, so removing it must keep the other entry and drop the separator,
        // leaving "com.other/.Reader".
        listServices("$other:$ours")
        // The printed command is split on spaces. The word after "-a" is used as the action and
        // the word after "-p" as the package, so the test sends the same broadcast the command
        // would.
        val words = PermissionsHelper.adbEmergencyStopCommand().split(" ")
        broadcast(Intent(words[words.indexOf("-a") + 1]).setPackage(words[words.indexOf("-p") + 1]))
        assertFalse(prefs.enforcementArmed)
        // The stop marks a reinstate as pending, and that flag keeps enforce from writing the
        // service back.
        assertTrue(prefs.pendingReinstate)
        assertEquals(other, services())
    }

    @Test
    fun enforceReaddsTheServiceAndStartsTheWatchdogWhenArmed() {
        prefs.enforcementArmed = true
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        listServices(other)
        EnforcementDominance.enforce(app)
        // Compared as sets, so the test does not depend on where enforce inserts our entry.
        assertEquals(setOf(other, ours), services()!!.split(':').toSet())
        // enforce also turns on the global accessibility switch, not just the list entry.
        assertEquals(1, Settings.Secure.getInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED))
        // nextStartedService takes the first queued start request off the shadow queue.
        assertEquals(
            EnforcementWatchdogService::class.java.name,
            shadowOf(app).nextStartedService?.component?.className,
        )
    }

    @Test
    fun enforceWritesNothingWhileAReinstateIsPendingOrWithoutThePermission() {
        prefs.enforcementArmed = true
        prefs.pendingReinstate = true
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        listServices(other)
        // A pending reinstate blocks the write even with the permission granted.
        EnforcementDominance.enforce(app)
        assertEquals(other, services())

        prefs.pendingReinstate = false
        // With the permission denied and nothing pending, enforce still leaves the list as it was.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        EnforcementDominance.enforce(app)
        assertEquals(other, services())
        // Nothing was taken from the start queue before this point, so null means neither enforce
        // call started the watchdog.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun resumingAfterAPassReassertsEnforcementAndPostsTheStatus() {
        prefs.enforcementArmed = true
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        listServices(other)
        // Resuming after a pass runs the same enforcement steps as enforce and also posts a status
        // notification.
        GoldenPassController.resumeEnforcement(app)
        assertEquals(setOf(other, ours), services()!!.split(':').toSet())
        assertEquals(
            EnforcementWatchdogService::class.java.name,
            shadowOf(app).nextStartedService?.component?.className,
        )
        // Exactly one notification, the status posted on resume.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun watchdogStartRequestsLeaveTheScheduledTickAlone() {
        prefs.enforcementArmed = true
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        // create() runs only onCreate; the start requests come from the loop below.
        val watchdog = Robolectric.buildService(EnforcementWatchdogService::class.java).create()
        var ticks = 0
        // Each tick asks for a start again; the system hands every request to onStartCommand.
        repeat(5) {
            // Start ids 1 to 5 are what the system would assign to successive requests.
            watchdog.startCommand(0, it + 1)
            shadowOf(Looper.getMainLooper()).idle()
            // Drains every start the watchdog queued during the idle. Five start commands yielding
            // one start in total shows repeated onStartCommand calls do not stack extra ticks.
            while (shadowOf(app).nextStartedService != null) ticks++
        }
        assertEquals(1, ticks)
    }

    @Test
    fun aClockMovedOnTheDateAndTimePageKeepsTheCollection() {
        prefs.enforcementArmed = true
        val service = Robolectric.buildService(BlockerAccessibilityService::class.java).create().get()
        // onServiceConnected is not public and create() does not call it, so it is invoked by
        // reflection to register the service's listeners.
        BlockerAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        // A 15 min collection started, then the wall clock was moved 3 h ahead.
        val jump = 3 * 3_600_000L
        val now = System.currentTimeMillis()
        // A 600,000 ms charge stamped at the pre-jump wall time, as if recorded before the clock
        // moved.
        CollectionLedger.addCharge(prefs, "The tab", 10 * 60_000L, now - jump)
        // The anchor pairs the pre-jump wall time with the current elapsed time, so the wall clock
        // now reads 3 h ahead of the elapsed time since the anchor.
        prefs.setClockAnchor(now - jump, SystemClock.elapsedRealtime())
        // The window event comes from the system Date & time screen, which is where the clock
        // would be changed.
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply {
            packageName = "com.android.settings"
            className = "com.android.settings.Settings\$DateTimeSettingsActivity"
        })
        assertTrue(BlockerState.isPenaltyActive(prefs))
    }

    @Test
    fun bootRestoresThePenaltyDeadlineFromTheRemainingLockout() {
        // 90 s of lockout was left when the device went down.
        prefs.lockoutRemainingMs = 90_000L
        val before = System.currentTimeMillis()
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // The deadline must be boot-handling time plus 90,000 ms; the two clock reads around the
        // broadcast bound that time.
        assertTrue(prefs.penaltyEndMs in before + 90_000L..System.currentTimeMillis() + 90_000L)
    }

    @Test
    fun packageAddedReachesTheServicesReceiverAndPutsALaunchableAppOnTheHardList() {
        // A launchable package: installed, with a MAIN/LAUNCHER activity, so the receiver treats
        // it as a user-facing app.
        val pkg = "com.doom.feed"
        val pm = shadowOf(app.packageManager)
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Doom Feed" }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        val activity = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(
            activity,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        // The app starts on the soft list to show that a fresh install moves it to the hard list.
        prefs.targetsInitialized = true
        prefs.targetPackages = emptySet()
        prefs.softTargetPackages = setOf(pkg)
        // Robolectric's manifest receivers drop <data>, so only the service's receiver matches.
        val service = Robolectric.buildService(BlockerAccessibilityService::class.java).create()
        BlockerAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service.get())
        // A package: data URI with no EXTRA_REPLACING counts as a new install.
        broadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
        assertEquals(setOf(pkg), prefs.targetPackages)
        assertEquals(emptySet<String>(), prefs.softTargetPackages)
        // An update keeps the user's move to the soft list.
        prefs.targetPackages = emptySet()
        prefs.softTargetPackages = setOf(pkg)
        // With EXTRA_REPLACING set, neither the ADDED nor the REPLACED broadcast of an update
        // moves the app back to the hard list.
        for (action in listOf(Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED)) {
            broadcast(Intent(action, Uri.parse("package:$pkg")).putExtra(Intent.EXTRA_REPLACING, true))
        }
        assertEquals(setOf(pkg), prefs.softTargetPackages)
        // Destroying the service must unregister the data-scheme receiver it registered on
        // connect.
        service.destroy()
        assertTrue(
            shadowOf(app).registeredReceivers.none {
                it.broadcastReceiver is PackageInstallReceiver && it.intentFilter.countDataSchemes() > 0
            }
        )
    }
}
