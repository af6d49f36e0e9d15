/*
 * Grants a 24-hour full disable, normally only from inside a maintenance window. Activation stores
 * an end time and clears penalty, burst, launch-session and golden pass state. Deactivation zeroes
 * the end time and hands control back to enforce.
 */
package eu.lorvitro.enforcement

import android.content.Context
import android.util.Log
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.GoldenPass
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.degradation.GrayscaleManager
import eu.lorvitro.notification.BlockerNotificationManager

object FullDisableController {

    private const val TAG = "FullDisableController"
    /**
     * 24 × 60 × 60 × 1000 = 86_400_000 ms.
     */
    const val DURATION_MS = 24L * 60L * 60L * 1000L

    fun isAvailable(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        val prefs = BlockerPreferences(context.applicationContext)
        return MaintenanceWindow.isActive(prefs, nowMs)
    }

    fun activate(
        context: Context,
        nowMs: Long = System.currentTimeMillis(),
        bypassWindowCheck: Boolean = false
    ): Boolean {
        // bypassWindowCheck lets callers skip the window requirement; otherwise false is returned
        // and nothing changes.
        if (!bypassWindowCheck && !isAvailable(context, nowMs)) return false
        val appContext = context.applicationContext
        val prefs = BlockerPreferences(appContext)
        prefs.fullDisableUntilMs = nowMs + DURATION_MS
        prefs.clearPenalty()
        prefs.clearBurst()
        prefs.clearLaunchSession()
        GoldenPass.resetUsage(prefs)
        // Setting this to zero clears any golden pass lockout along with the pass usage.
        prefs.goldenPassLockoutEndMs = 0L

        GrayscaleManager(appContext).disable()
        BlockerNotificationManager.show(appContext)
        Log.i(TAG, "Full disable armed for 24h (until ${prefs.fullDisableUntilMs})")
        return true
    }

    fun deactivate(context: Context): Boolean {
        val appContext = context.applicationContext
        val prefs = BlockerPreferences(appContext)
        prefs.fullDisableUntilMs = 0L
        // Blocker state is re-asserted right after the end time is cleared; the method always
        // reports true.
        EnforcementDominance.enforce(appContext)
        BlockerNotificationManager.show(appContext)
        Log.i(TAG, "Full disable deactivated manually")
        return true
    }
}
