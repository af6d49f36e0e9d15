package eu.lorvitro.overlay

import android.content.Context
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.targets.TargetAppManager

/**
 * Decides which foreground app gets the grain overlay (and marked grayscale), by the
 * "Apply to" setting: "all" apps including the launcher, "marked" (hard and soft lists) or
 * "hard_marked" (hard list only). Blocker itself and system UI are never degraded.
 */
object TargetGrainOverlayPolicy {

    private const val SYSTEM_UI_PACKAGE = "com.android.systemui"

    /** Home screens whose package name does not contain "launcher". */
    private val HOME_PACKAGES = setOf("com.miui.home")

    /**
     * A null or blank package (no known foreground) is not degraded. Any value other than "all"
     * or "hard_marked" counts as "marked", the stored default.
     */
    fun shouldDegradeForeground(
        prefs: BlockerPreferences,
        packageName: String?,
        context: Context
    ): Boolean {
        if (packageName.isNullOrBlank()) return false
        if (TargetAppManager.isSelfPackage(context, packageName)) return false
        if (packageName == SYSTEM_UI_PACKAGE) return false
        return when (prefs.applyOverlayTo) {
            "all" -> true
            "hard_marked" -> packageName in prefs.targetPackages
            else -> packageName in prefs.targetPackages || packageName in prefs.softTargetPackages
        }
    }

    fun isLauncherOrHome(packageName: String): Boolean =
        packageName.contains("launcher", ignoreCase = true) || packageName in HOME_PACKAGES
}
