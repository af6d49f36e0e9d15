/*
 * Lists the apps that have a launcher entry, leaving out this app itself, and checks single
 * packages for one. getLaunchableApps gets launcher activities through the version-specific query
 * helper, keeps one entry per package and sorts by label; getLaunchablePackageNames builds on its
 * result.
 */
package eu.lorvitro.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build

object AppListHelper {

    fun getLaunchableApps(context: Context): List<LaunchableApp> {
        val pm = context.packageManager
        val selfPackage = context.packageName
        val seen = LinkedHashSet<String>()
        val apps = queryLauncherActivities(pm).mapNotNull { info ->
            val pkg = info.activityInfo.packageName
            // seen.add returns false for a package already taken, so an app with several launcher
            // activities yields only its first entry.
            if (pkg == selfPackage || !seen.add(pkg)) return@mapNotNull null
            LaunchableApp(
                packageName = pkg,
                label = info.loadLabel(pm).toString(),
                icon = info.loadIcon(pm)
            )
        }
        // Lowercasing makes the sort case-insensitive.
        return apps.sortedBy { it.label.lowercase() }
    }

    /** Package names of the apps returned by [getLaunchableApps]. */
    fun getLaunchablePackageNames(context: Context): Set<String> =
        getLaunchableApps(context).mapTo(mutableSetOf()) { it.packageName }

    fun isLaunchable(context: Context, packageName: String): Boolean {
        if (packageName == context.packageName) return false
        // Only a launch intent with the MAIN action and the LAUNCHER category counts; a package
        // with no launch intent gives false.
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        return intent.action == Intent.ACTION_MAIN &&
            intent.categories?.contains(Intent.CATEGORY_LAUNCHER) == true
    }

    @Suppress("DEPRECATION")
    private fun queryLauncherActivities(pm: PackageManager): List<ResolveInfo> {
        val launcherIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        // Android 13 and later take ResolveInfoFlags; older releases use the deprecated int-flags
        // overload, hence the suppression.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(launcherIntent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            pm.queryIntentActivities(launcherIntent, 0)
        }
    }
}
