/*
 * Runs four startup steps in a fixed order on each process launch: a reinstall check for the
 * golden pass, install-window grace setup, syncing new installs into the target list, then
 * enforcement.
 */
package eu.lorvitro

import android.app.Application
import eu.lorvitro.enforcement.EnforcementDominance
import eu.lorvitro.golden.GoldenPassController
import eu.lorvitro.maintenance.InstallWindowGrace
import eu.lorvitro.targets.TargetAppManager

class BlockerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        GoldenPassController.resetIfAppReinstalled(this)
        InstallWindowGrace.ensureInitialized(this)
        TargetAppManager.syncNewInstalls(this)
        EnforcementDominance.enforce(this)
    }
}
