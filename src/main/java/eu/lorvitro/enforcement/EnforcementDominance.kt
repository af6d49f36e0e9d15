/*
 * Re-asserts the blocker whenever something may have weakened it. Each public entry point reads
 * the armed and pending-reinstate flags from BlockerPreferences and funnels into enforce. enforce
 * turns the accessibility service back on through secure settings, drops grayscale during a golden
 * pass or maintenance window, and keeps the watchdog running. The watchdog calls enforce on every
 * tick. Flags must be set before enforce is called, because enforce stops the watchdog and returns
 * while disarmed or pending reinstate.
 */
package eu.lorvitro.enforcement

import android.content.Context
import android.provider.Settings
import android.util.Log
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.GoldenPass
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.degradation.GrayscaleManager
import eu.lorvitro.service.BlockerAccessibilityService
import eu.lorvitro.util.PermissionsHelper

object EnforcementDominance {

    private const val TAG = "EnforcementDominance"

    /** Re-assert blocker state after external changes. */
    fun enforce(context: Context) {
        val appContext = context.applicationContext
        val prefs = BlockerPreferences(appContext)
        // When enforcement is disarmed or awaiting reinstate, the watchdog is stopped and nothing
        // else in enforce runs.
        if (prefs.pendingReinstate || !prefs.enforcementArmed) {
            EnforcementWatchdogService.stop(appContext)
            return
        }

        // Missing device admin is only logged and does not halt the rest of enforcement.
        if (!PermissionsHelper.isDeviceAdminActive(appContext)) {
            Log.w(TAG, "Device admin inactive — uninstall friction removed")
        }
        // Returning here also skips starting the watchdog.
        if (!PermissionsHelper.canGrantAccessibility(appContext)) return

        // Settings are rewritten only when both checks fail, so a service already listed in secure
        // settings is left alone.
        if (!PermissionsHelper.isAccessibilityEnabled(appContext) &&
            !isAccessibilityListedInSettings(appContext)
        ) {
            enableBlockerAccessibility(appContext)
        }

        val now = System.currentTimeMillis()
        // Grayscale is only ever switched off here, never on, so a pass or maintenance window wins
        // over degradation.
        if (GoldenPass.isActive(prefs, now) || MaintenanceWindow.isActive(prefs, now)) {
            GrayscaleManager(appContext).disable()
        }

        EnforcementWatchdogService.start(appContext)
    }

    /** Re-arms enforcement when an emergency kill left a pending reinstate. */
    fun reinstateAfterEmergencyKill(context: Context) {
        val appContext = context.applicationContext
        val prefs = BlockerPreferences(appContext)
        if (!prefs.pendingReinstate) return
        // The flags must change before enforce runs, because enforce would otherwise stop the
        // watchdog and return.
        prefs.pendingReinstate = false
        prefs.enforcementArmed = true
        enforce(appContext)
        Log.i(TAG, "Re-armed after emergency kill")
    }

    /** Arms enforcement once setup is complete, then enforces. */
    fun armIfSetupComplete(context: Context) {
        if (!PermissionsHelper.isSetupComplete(context)) return
        val prefs = BlockerPreferences(context.applicationContext)
        if (!prefs.enforcementArmed) {
            prefs.enforcementArmed = true
            Log.i(TAG, "Enforcement armed — setup complete")
        }
        // enforce runs even when enforcement was already armed, so repeated calls re-assert state.
        enforce(context.applicationContext)
    }

    /** Stops the watchdog service. */
    fun disarm(context: Context) {
        // enforcementArmed is left untouched, so the next enforce call starts the watchdog again.
        context.applicationContext.let { EnforcementWatchdogService.stop(it) }
    }

    fun onTamperDetected(context: Context, reason: String) {
        Log.w(TAG, "Tamper detected: $reason")
        val appContext = context.applicationContext
        val prefs = BlockerPreferences(appContext)
        // Skipping enforce while disarmed also avoids its stop call; the reason is only logged.
        if (!prefs.enforcementArmed || prefs.pendingReinstate) return
        enforce(appContext)
    }

    /**
     * Returns true only if ACCESSIBILITY_ENABLED reads 1 and the colon-separated
     * ENABLED_ACCESSIBILITY_SERVICES list holds this component. For example, "a/.X:pkg/.Blocker"
     * yields two entries, each compared by ComponentName equality. Any exception yields false.
     */
    private fun isAccessibilityListedInSettings(context: Context): Boolean {
        return try {
            val cr = context.contentResolver
            val enabledInSecure = Settings.Secure.getInt(
                cr,
                Settings.Secure.ACCESSIBILITY_ENABLED,
                0
            ) == 1
            if (!enabledInSecure) return false
            val our = android.content.ComponentName(
                context,
                BlockerAccessibilityService::class.java
            )
            val services = Settings.Secure.getString(
                cr,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ).orEmpty().split(':').filter { it.isNotBlank() }
            services.any { android.content.ComponentName.unflattenFromString(it) == our }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Adds this service to the enabled list and then sets the master accessibility flag. Returns
     * false without the permission that GrayscaleManager checks, or on any exception. enforce
     * ignores the result.
     */
    private fun enableBlockerAccessibility(context: Context): Boolean {
        if (!GrayscaleManager(context).hasPermission()) {
            Log.w(TAG, "Cannot re-enable accessibility — grant WRITE_SECURE_SETTINGS via ADB")
            return false
        }
        return try {
            val resolver = context.contentResolver
            val component = android.content.ComponentName(
                context,
                BlockerAccessibilityService::class.java
            ).flattenToString()

            val current = Settings.Secure.getString(
                resolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ).orEmpty()
            // The set drops a duplicate and keeps existing entries in their order, appending ours
            // only when it is absent. Blank pieces from empty or trailing colons are filtered out.
            val services = current.split(':').filter { it.isNotBlank() }.toMutableSet()
            services.add(component)

            Settings.Secure.putString(
                resolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                services.joinToString(":")
            )
            Settings.Secure.putInt(
                resolver,
                Settings.Secure.ACCESSIBILITY_ENABLED,
                1
            )
            Log.i(TAG, "Blocker accessibility service re-enabled")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to re-enable accessibility service", e)
            false
        }
    }
}
