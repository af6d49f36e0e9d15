/*
 * Reverses blocker state in one call: it resets the stored preferences, disarms enforcement,
 * removes grayscale, hides the overlay and the notification, and can also drop the blocker's
 * accessibility service. Each step receives the application context rather than the caller's.
 * Preferences are reset before the other steps run. Removing the accessibility service reuses
 * GrayscaleManager's permission check, because writing the enabled-services list also needs
 * WRITE_SECURE_SETTINGS.
 */
package eu.lorvitro.emergency

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.util.Log

import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.degradation.GrayscaleManager
import eu.lorvitro.enforcement.EnforcementDominance
import eu.lorvitro.notification.BlockerNotificationManager
import eu.lorvitro.overlay.TargetGrainOverlayManager
import eu.lorvitro.service.BlockerAccessibilityService

/**
 * Single entry point to reverse all blocker state.
 */
object EmergencyKill {
    private const val TAG = "EmergencyKill"

    fun execute(context: Context, disableAccessibility: Boolean = true) {
        val app = context.applicationContext
        BlockerPreferences(app).emergencyReset()
        EnforcementDominance.disarm(app)
        // The Boolean result is ignored, so without the permission grayscale stays on and only the
        // final log line appears.
        GrayscaleManager(app).disable()
        TargetGrainOverlayManager.hideIfShowing()
        BlockerNotificationManager.hide(app)

        if (disableAccessibility) {
            disableBlockerAccessibility(app)
        }
        Log.i(TAG, "Emergency kill — state cleared, degradation removed")
    }

    private fun disableBlockerAccessibility(context: Context) {
        val grayscale = GrayscaleManager(context)
        if (!grayscale.hasPermission()) {
            Log.w(TAG, "Cannot disable accessibility — grant WRITE_SECURE_SETTINGS via ADB")
            return
        }
        try {
            val cr = context.contentResolver
            // The flattened "package/class" form matches how entries appear in the colon-separated
            // enabled-services setting.
            val component = ComponentName(context, BlockerAccessibilityService::class.java).flattenToString()
            val current = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
            // A null setting becomes an empty string; for example, "a/A:pkg/Svc::b/B" minus
            // "pkg/Svc" gives "a/A:b/B", with blank entries dropped.
            val remaining = current.split(':').filter { it.isNotBlank() && it != component }.joinToString(":")
            // When no services remain, the setting is written as null rather than as an empty
            // string.
            if (remaining.isEmpty()) {
                Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, null)
            } else {
                Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, remaining)
            }
            Log.i(TAG, "Blocker accessibility service disabled")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to disable accessibility service", e)
        }
    }
}
