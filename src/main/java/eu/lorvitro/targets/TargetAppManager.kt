/*
 * Keeps two persisted package sets in BlockerPreferences, a hard target list and a soft target
 * list, along with a set of exempt-list overrides and a snapshot of known launchable packages.
 * Seeding and policy migration put curated launchable apps on the hard list and every other
 * launchable, unrestricted app on the soft list, then clean both lists with purgeRestricted. New
 * installs are found either by diffing the snapshot in syncNewInstalls or through onPackageAdded,
 * and they go onto the hard list. Additions are allowed at any time, but removals and moves from
 * hard to soft need an active MaintenanceWindow.
 */
package eu.lorvitro.targets

import android.content.Context
import android.util.Log
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.enforcement.BypassBlocklist
import eu.lorvitro.util.AppListHelper
import eu.lorvitro.util.TargetAppClassifier
import eu.lorvitro.util.TargetApps

private const val TAG = "TargetAppManager"

object TargetAppManager {

    /**
     * Raising this value makes migrateListPolicyIfNeeded rebuild both lists from the defaults on
     * the next syncNewInstalls, which overwrites whatever the lists held before.
     */
    private const val AUTO_ADD_POLICY_VERSION = 4

    fun initializeIfNeeded(context: Context) {
        val app = context.applicationContext
        val prefs = BlockerPreferences(app)
        // The flag is written last, so if seeding throws, the next call tries again.
        if (prefs.targetsInitialized) return
        applyDefaultLists(app, prefs)
        // The snapshot is taken after seeding, so syncNewInstalls treats apps that are already
        // installed as known instead of new.
        prefs.knownInstalledPackages = AppListHelper.getLaunchablePackageNames(app)
        prefs.targetsInitialized = true
        Log.i(TAG, "Target lists initialized (${prefs.targetPackages.size} hard, ${prefs.softTargetPackages.size} soft)")
    }

    fun purgeRestricted(context: Context) {
        val app = context.applicationContext
        val prefs = BlockerPreferences(app)
        val self = app.packageName

        // The app's own package should hold no override, and isRestrictedFromLists checks for self
        // before it looks at overrides anyway.
        if (self in prefs.exemptListOverrides) {
            prefs.exemptListOverrides = prefs.exemptListOverrides - self
        }

        var targets = prefs.targetPackages
        var soft = prefs.softTargetPackages

        // Restriction is checked again against the current overrides, so an exempt app whose
        // override was removed drops off both lists.
        targets = targets.filterNot { isRestrictedFromLists(app, it, prefs) }.toSet()
        soft = soft.filterNot { isRestrictedFromLists(app, it, prefs) }.toSet()

        // Soft-only apps are moved from the hard list to the soft list.
        val toDemote = targets.filter { TargetAppClassifier.isSoftOnly(app, it) }.toSet()
        // This move from hard to soft skips the maintenance window check that tryAddSoftTarget
        // applies.
        if (toDemote.isNotEmpty()) {
            targets = targets - toDemote
            soft = soft + toDemote
        }

        // Preferences are written only when a set actually changed.
        if (targets != prefs.targetPackages) prefs.targetPackages = targets
        if (soft != prefs.softTargetPackages) prefs.softTargetPackages = soft
    }

    fun syncNewInstalls(context: Context) {
        val app = context.applicationContext
        // Initialization and migration both rewrite the lists and the snapshot, so prefs is read
        // after they run. On a first run both seed, and applyDefaultLists runs twice.
        initializeIfNeeded(app)
        migrateListPolicyIfNeeded(app)
        val prefs = BlockerPreferences(app)
        val current = AppListHelper.getLaunchablePackageNames(app)
        val known = prefs.knownInstalledPackages
        // Example: current {a, b, c, self} and known {a} give candidates {b, c}. If c is
        // restricted, only b is auto-added.
        val newPackages = (current - known - setOf(app.packageName))
            .filter { shouldAutoAddNewInstall(app, it, prefs) }
            .toSet()
        if (newPackages.isNotEmpty()) {
            autoAddPackages(app, prefs, newPackages)
            Log.i(TAG, "Auto-added ${newPackages.size} new install(s): ${newPackages.joinToString()}")
        }
        // The snapshot is updated even when nothing was added, so a skipped restricted install
        // counts as known and is not reconsidered on later syncs.
        prefs.knownInstalledPackages = current
    }

    private fun migrateListPolicyIfNeeded(context: Context) {
        val app = context.applicationContext
        val prefs = BlockerPreferences(app)
        if (prefs.autoAddPolicyVersion >= AUTO_ADD_POLICY_VERSION) return
        applyDefaultLists(app, prefs)
        prefs.knownInstalledPackages = AppListHelper.getLaunchablePackageNames(app)
        prefs.autoAddPolicyVersion = AUTO_ADD_POLICY_VERSION
        Log.i(TAG, "Migrated target lists to policy v$AUTO_ADD_POLICY_VERSION")
    }

    /**
     * Curated entries that are not launchable on this device are dropped.
     */
    private fun defaultHardTargets(context: Context): Set<String> =
        TargetApps.CURATED
            .map { it.packageName }
            .filter { AppListHelper.isLaunchable(context, it) }
            .toSet()

    private fun applyDefaultLists(context: Context, prefs: BlockerPreferences) {
        val app = context.applicationContext
        val hard = defaultHardTargets(app)
        // Every launchable app that is not curated and not restricted goes on the soft list, so
        // the defaults cover each ordinary app.
        val soft = AppListHelper.getLaunchablePackageNames(app)
            .filter { it !in hard && !isRestrictedFromLists(app, it, prefs) }
            .toSet()
        prefs.targetPackages = hard
        prefs.softTargetPackages = soft
        // This drops restricted curated entries and moves soft-only ones from hard to soft.
        purgeRestricted(app)
    }

    fun onPackageAdded(context: Context, packageName: String) {
        val app = context.applicationContext
        if (packageName == app.packageName) return
        val prefs = BlockerPreferences(app)
        // On a first run, initializeIfNeeded seeds the new package onto the soft list, and
        // autoAddPackages then moves it to hard.
        if (!shouldAutoAddNewInstall(app, packageName, prefs)) return
        initializeIfNeeded(app)
        autoAddPackages(app, prefs, setOf(packageName))
        Log.i(TAG, "Auto-added new install: $packageName")
        prefs.knownInstalledPackages = AppListHelper.getLaunchablePackageNames(app)
    }

    private fun shouldAutoAddNewInstall(
        context: Context,
        packageName: String,
        prefs: BlockerPreferences
    ): Boolean {
        if (!AppListHelper.isLaunchable(context, packageName)) return false
        return !isRestrictedFromLists(context, packageName, prefs)
    }

    /**
     * Each package is put on hard and removed from soft with no window or soft-only check.
     * Soft-only packages are moved only by a later purgeRestricted.
     */
    private fun autoAddPackages(context: Context, prefs: BlockerPreferences, packages: Set<String>) {
        var targets = prefs.targetPackages
        var soft = prefs.softTargetPackages
        for (pkg in packages) {
            targets = targets + pkg
            soft = soft - pkg
        }
        prefs.targetPackages = targets
        prefs.softTargetPackages = soft
    }

    /**
     * Self and protected packages are restricted no matter what overrides exist. After those
     * checks, an override takes precedence over the classifier's exemption.
     */
    fun isRestrictedFromLists(context: Context, packageName: String, prefs: BlockerPreferences): Boolean {
        if (isSelfPackage(context, packageName)) return true
        if (BypassBlocklist.isProtectedPackage(packageName)) return true
        if (packageName in prefs.exemptListOverrides) return false
        return TargetAppClassifier.isExempt(context, packageName)
    }

    fun isRestrictedFromLists(context: Context, packageName: String): Boolean =
        isRestrictedFromLists(context, packageName, BlockerPreferences(context.applicationContext))

    /**
     * This is true for self, or for a classifier-exempt package that has no override and is not
     * protected. Protected packages are therefore restricted but not essential-exempt.
     */
    fun isEssentialExempt(context: Context, packageName: String, prefs: BlockerPreferences): Boolean =
        isSelfPackage(context, packageName) ||
            (
                TargetAppClassifier.isExempt(context, packageName) &&
                    packageName !in prefs.exemptListOverrides &&
                    !BypassBlocklist.isProtectedPackage(packageName)
                )

    /**
     * Soft-only packages are sent to the soft list. Adding to hard needs no maintenance window.
     */
    fun tryAddTarget(context: Context, prefs: BlockerPreferences, packageName: String): Boolean {
        if (packageName.isBlank()) return false
        if (isRestrictedFromLists(context, packageName, prefs)) return false
        if (TargetAppClassifier.isSoftOnly(context, packageName)) {
            return tryAddSoftTarget(context, prefs, packageName)
        }
        prefs.softTargetPackages = prefs.softTargetPackages - packageName
        prefs.targetPackages = prefs.targetPackages + packageName
        return true
    }

    /**
     * Removal fails outside the window (checked at nowMs) or when the package is not hard-listed.
     */
    fun tryRemoveTarget(prefs: BlockerPreferences, packageName: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (!MaintenanceWindow.isActive(prefs, nowMs)) return false
        if (packageName !in prefs.targetPackages) return false
        prefs.targetPackages = prefs.targetPackages - packageName
        clearExemptOverrideIfUnlisted(prefs, packageName)
        return true
    }

    fun tryAddSoftTarget(
        context: Context,
        prefs: BlockerPreferences,
        packageName: String,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        if (packageName.isBlank()) return false
        if (isRestrictedFromLists(context, packageName, prefs)) return false
        // Moving a package from hard to soft needs the window. A package that is not hard-listed
        // is added to soft at any time.
        if (packageName in prefs.targetPackages) {
            if (!MaintenanceWindow.isActive(prefs, nowMs)) return false
            prefs.targetPackages = prefs.targetPackages - packageName
        }
        prefs.softTargetPackages = prefs.softTargetPackages + packageName
        return true
    }

    fun tryRemoveSoftTarget(prefs: BlockerPreferences, packageName: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (!MaintenanceWindow.isActive(prefs, nowMs)) return false
        if (packageName !in prefs.softTargetPackages) return false
        prefs.softTargetPackages = prefs.softTargetPackages - packageName
        clearExemptOverrideIfUnlisted(prefs, packageName)
        return true
    }

    fun tryAddWithExemptOverride(
        context: Context,
        prefs: BlockerPreferences,
        packageName: String,
        softList: Boolean
    ): Boolean {
        if (packageName.isBlank()) return false
        if (isSelfPackage(context, packageName)) return false
        if (BypassBlocklist.isProtectedPackage(packageName)) return false
        // The override is recorded before the add is attempted, so it stays even if the add fails,
        // for example when the package is hard-listed outside the window.
        if (TargetAppClassifier.isExempt(context, packageName)) {
            prefs.exemptListOverrides = prefs.exemptListOverrides + packageName
        }
        return if (softList) tryAddSoftTarget(context, prefs, packageName) else tryAddTarget(context, prefs, packageName)
    }

    fun isSelfPackage(context: Context, packageName: String): Boolean =
        packageName == context.applicationContext.packageName

    /**
     * An override is kept while the package is on either list.
     */
    private fun clearExemptOverrideIfUnlisted(prefs: BlockerPreferences, packageName: String) {
        if (packageName in prefs.targetPackages || packageName in prefs.softTargetPackages) return
        prefs.exemptListOverrides = prefs.exemptListOverrides - packageName
    }
}
