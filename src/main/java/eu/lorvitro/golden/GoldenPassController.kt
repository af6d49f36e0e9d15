/*
 * Carries out the side effects of golden-pass events. Activation lifts grayscale and refreshes the
 * notification, while a pass ending opens MainActivity with summary extras. The reset paths wipe
 * pass usage when this package's lastUpdateTime differs from the stamp stored in
 * BlockerPreferences, and they re-enforce if a pass was running. Every method switches to the
 * application context before reading preferences or starting activities.
 */
package eu.lorvitro.golden

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import eu.lorvitro.MainActivity
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.CollectionLedger
import eu.lorvitro.data.GoldenPass
import eu.lorvitro.degradation.GrayscaleManager
import eu.lorvitro.enforcement.EnforcementDominance
import eu.lorvitro.launch.BlockerIntents
import eu.lorvitro.notification.BlockerNotificationManager

private const val TAG = "GoldenPassController"

object GoldenPassController {

    fun activate(context: Context): Boolean {
        val appContext = context.applicationContext
        val prefs = BlockerPreferences(appContext)
        // Enforcement is suspended only if GoldenPass.activate accepted the pass; its false result
        // goes straight back to the caller.
        if (!GoldenPass.activate(prefs)) return false
        suspendEnforcement(appContext)
        return true
    }

    fun notifyPassEnded(context: Context) {
        val appContext = context.applicationContext
        val prefs = BlockerPreferences(appContext)
        val now = System.currentTimeMillis()
        val remaining = GoldenPass.passesRemaining(prefs, now)
        val lockout = CollectionLedger.outstandingMs(prefs, now)

        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP with SINGLE_TOP reuses a
        // MainActivity already on top, delivering these extras through onNewIntent.
        val intent = Intent(appContext, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            putExtra(BlockerIntents.EXTRA_PASS_ENDED, true)
            putExtra(BlockerIntents.EXTRA_PASS_ENDED_AT_MS, now)
            // Remaining passes and lockout are computed from the same now as the ended-at extra,
            // so the screen reflects one moment.
            putExtra(BlockerIntents.EXTRA_PASSES_REMAINING, remaining)
            putExtra(BlockerIntents.EXTRA_PASS_LOCKOUT_MS, lockout)
            putExtra(BlockerIntents.EXTRA_NAVIGATE_HOME, true)
        }
        appContext.startActivity(intent)
    }

    /** Lifts grayscale and refreshes the status notification. */
    fun suspendEnforcement(context: Context) {
        GrayscaleManager(context).disable()
        BlockerNotificationManager.show(context)
    }

    /**
     * Re-asserts enforcement once a pass or The Window ends and refreshes the status notification.
     * Grayscale is lifted by enforce() while a pass or The Window still holds; the service switches
     * it back on for a marked app in front.
     */
    fun resumeEnforcement(context: Context) {
        val appContext = context.applicationContext
        EnforcementDominance.enforce(appContext)
        BlockerNotificationManager.show(appContext)
    }

    /**
     * After an app upgrade, wipe golden-pass usage and re-enforce if a pass was in effect.
     */
    fun resetOnPackageReplaced(context: Context) {
        val appContext = context.applicationContext
        val prefs = BlockerPreferences(appContext)
        val now = System.currentTimeMillis()
        // A pass counts as running if GoldenPass reports it active or its stored end time is still
        // in the future.
        val hadGolden = GoldenPass.isActive(prefs, now) || prefs.goldenPassEndMs > now
        GoldenPass.resetUsage(prefs)
        // Storing the new stamp keeps resetIfAppReinstalled from resetting again for the same
        // update.
        prefs.knownPackageUpdateMs = packageLastUpdateMs(appContext)
        if (hadGolden) {
            resumeEnforcement(appContext)
            EnforcementDominance.enforce(appContext)
        }
        BlockerNotificationManager.show(appContext)
        Log.i(TAG, "Golden ticket reset after package replace (hadGolden=$hadGolden)")
    }

    /**
     * Clears golden-pass state when the installed package stamp changes.
     */
    fun resetIfAppReinstalled(context: Context) {
        val appContext = context.applicationContext
        val prefs = BlockerPreferences(appContext)
        val stamp = packageLastUpdateMs(appContext)
        val known = prefs.knownPackageUpdateMs

        // A zero stamp means no baseline yet; the current stamp is saved and nothing is reset.
        if (known == 0L) {
            prefs.knownPackageUpdateMs = stamp
            return
        }
        // An equal stamp means the package has not been reinstalled or updated since it was
        // recorded.
        if (known == stamp) return

        val now = System.currentTimeMillis()
        val hadGolden = GoldenPass.isActive(prefs, now) || prefs.goldenPassEndMs > now
        GoldenPass.resetUsage(prefs)
        prefs.knownPackageUpdateMs = stamp
        if (hadGolden) {
            resumeEnforcement(appContext)
            EnforcementDominance.enforce(appContext)
        }
        BlockerNotificationManager.show(appContext)
        Log.i(TAG, "Golden ticket reset after install stamp change (hadGolden=$hadGolden)")
    }

    @Suppress("DEPRECATION")
    private fun packageLastUpdateMs(context: Context): Long {
        val pm = context.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            pm.getPackageInfo(context.packageName, 0)
        }.lastUpdateTime
    }
}
