/*
 * Turns each user action on The Window into the same sequence of steps. It first changes window or
 * grace state in BlockerPreferences through MaintenanceWindow and InstallWindowGrace. It then
 * resumes or suspends enforcement, re-applies it, and refreshes the status notification. Every
 * step uses the application context.
 */
package eu.lorvitro.maintenance

import android.content.Context

import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.enforcement.EnforcementDominance
import eu.lorvitro.golden.GoldenPassController
import eu.lorvitro.notification.BlockerNotificationManager

object MaintenanceWindowController {

    /** Closes The Window now and resumes enforcement. */
    fun testClose(context: Context) {
        val appContext = context.applicationContext
        // Stores the grace end if none is stored yet, before The Window's state is read or
        // changed.
        InstallWindowGrace.ensureInitialized(appContext)
        val prefs = BlockerPreferences(appContext)
        MaintenanceWindow.testClose(prefs)
        GoldenPassController.resumeEnforcement(appContext)
        EnforcementDominance.enforce(appContext)
        BlockerNotificationManager.show(appContext)
    }

    /** Reopens The Window when a reopen is on offer and suspends enforcement. */
    fun reopen(context: Context) {
        val appContext = context.applicationContext
        InstallWindowGrace.ensureInitialized(appContext)
        val prefs = BlockerPreferences(appContext)
        // When no reopen is on offer, nothing changes and enforcement and the notification are
        // left untouched.
        if (!MaintenanceWindow.shouldOfferReopen(prefs)) return
        MaintenanceWindow.reopen(prefs)
        GoldenPassController.suspendEnforcement(appContext)
        EnforcementDominance.enforce(appContext)
        BlockerNotificationManager.show(appContext)
    }

    /** Ends install grace early and closes The Window for today if it is open. */
    fun lockInGracePeriod(context: Context) {
        val appContext = context.applicationContext
        val prefs = BlockerPreferences(appContext)
        // Returns when grace has ended, is already locked in, or has no stored end. In any of
        // these cases nothing is dismissed.
        if (!InstallWindowGrace.isActive(prefs)) return
        InstallWindowGrace.lockInEarly(prefs)
        // Locking in closes a Window that is open only during today's run. Enforcement is resumed
        // even when The Window was already closed.
        if (MaintenanceWindow.isActive(prefs)) {
            MaintenanceWindow.dismissForToday(prefs)
        }
        GoldenPassController.resumeEnforcement(appContext)
        EnforcementDominance.enforce(appContext)
        BlockerNotificationManager.show(appContext)
    }

    fun dismissForToday(context: Context) {
        val appContext = context.applicationContext
        val prefs = BlockerPreferences(appContext)
        // Does nothing unless The Window is open, so enforcement is not resumed again when it is
        // already in force.
        if (!MaintenanceWindow.isActive(prefs)) return
        MaintenanceWindow.dismissForToday(prefs)
        GoldenPassController.resumeEnforcement(appContext)
        EnforcementDominance.enforce(appContext)
        BlockerNotificationManager.show(appContext)
    }
}
