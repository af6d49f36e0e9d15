package eu.lorvitro.targets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Forwards app installs to [TargetAppManager]; updates leave the lists alone.
 */
class PackageInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REPLACED,
            -> {
                // The data URI is "package:<name>", so its scheme-specific part is the package
                // name; intents without data are ignored.
                val packageName = intent.data?.schemeSpecificPart ?: return
                // An update (EXTRA_REPLACING) is no new install, so the user's lists stay as set.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
                TargetAppManager.onPackageAdded(context.applicationContext, packageName)
            }
        }
    }
}
