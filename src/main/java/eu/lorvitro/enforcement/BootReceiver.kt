/*
 * After boot or after this app's package is replaced, resets golden pass state, restores a lockout
 * that was still running, syncs newly installed target apps and then reapplies enforcement. Only a
 * boot restores the lockout deadline. Both actions reach the sync and enforce calls.
 */
package eu.lorvitro.enforcement

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.golden.GoldenPassController
import eu.lorvitro.targets.TargetAppManager

class BootReceiver : BroadcastReceiver() {

    private companion object {
        const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        // Any other action, or a missing action, ends here.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        val appContext = context.applicationContext
        if (action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            Log.i(TAG, "Package replaced — resetting golden ticket")
            // A package update uses its own reset, and a boot instead checks for a reinstall.
            GoldenPassController.resetOnPackageReplaced(appContext)
        } else {
            GoldenPassController.resetIfAppReinstalled(appContext)
        }

        // Rebuild the penalty deadline from the remaining lockout time, before enforce() runs.
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            val prefs = BlockerPreferences(appContext)
            val remaining = prefs.lockoutRemainingMs
            // When zero or negative, penaltyEndMs is left as it was; for example, 90000 ms
            // remaining at a wall time of 1000000 sets the deadline to 1090000.
            if (remaining > 0L) {
                prefs.penaltyEndMs = System.currentTimeMillis() + remaining
                Log.i(TAG, "Resuming lockout on boot: remaining ${remaining / BlockerPreferences.MS_PER_SECOND}s")
            }
        }

        Log.i(TAG, "Boot/update — enforcing dominance")
        // Target apps are synced before enforcement runs.
        TargetAppManager.syncNewInstalls(appContext)
        EnforcementDominance.enforce(appContext)
    }
}
