/*
 * Turns system-wide grayscale on and off by writing the display daltonizer entries in the secure
 * settings table through the context's content resolver. Both writers first check
 * WRITE_SECURE_SETTINGS and return false without touching any setting when it is missing. enable
 * skips writing when the daltonizer is already on in monochromacy mode; otherwise it sets the
 * enabled flag and then the mode. disable clears only the enabled flag and leaves the stored mode
 * as it is.
 */
package eu.lorvitro.degradation

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * Controls system-wide grayscale via [Settings.Secure].
 *
 * Uses the daltonizer secure settings with monochromacy mode.
 * Requires [android.Manifest.permission.WRITE_SECURE_SETTINGS] granted via ADB.
 */
class GrayscaleManager(private val context: Context) {

    companion object {
        private const val TAG = "GrayscaleManager"
        private const val DALTONIZER_ENABLED = "accessibility_display_daltonizer_enabled"
        private const val DALTONIZER = "accessibility_display_daltonizer"
        /**
         * Equal to the fallback that daltonizerMode returns for a missing key, so an enabled
         * daltonizer with no stored mode counts as enforced.
         */
        private const val MONOCHROMACY_MODE = 0
    }

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.WRITE_SECURE_SETTINGS,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Reads the flag as an int, with a missing key treated as off; the catch branch compares the
     * raw string with "1" instead.
     */
    fun isEnabled(): Boolean = try {
        Settings.Secure.getInt(context.contentResolver, DALTONIZER_ENABLED, 0) == 1
    } catch (_: Settings.SettingNotFoundException) {
        Settings.Secure.getString(context.contentResolver, DALTONIZER_ENABLED) == "1"
    }

    /** True when the daltonizer is enabled and in monochromacy mode. */
    fun isEnforcedMode(): Boolean =
        isEnabled() && daltonizerMode() == MONOCHROMACY_MODE

    fun enable(): Boolean {
        if (!hasPermission()) {
            Log.e(TAG, "Missing WRITE_SECURE_SETTINGS — run adb grant command from Setup")
            return false
        }
        // An already-enforced state returns true with no writes and no log.
        if (isEnforcedMode()) return true

        return try {
            val cr = context.contentResolver
            // The flag is written before the mode, so if the mode write throws, the flag stays set
            // and the method still returns false.
            Settings.Secure.putInt(cr, DALTONIZER_ENABLED, 1)
            Settings.Secure.putInt(cr, DALTONIZER, MONOCHROMACY_MODE)
            Log.i(TAG, "Grayscale enabled")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enable grayscale", e)
            false
        }
    }

    private fun daltonizerMode(): Int = try {
        Settings.Secure.getInt(context.contentResolver, DALTONIZER, 0)
    } catch (_: Settings.SettingNotFoundException) {
        0
    }

    fun disable(): Boolean {
        if (!hasPermission()) return false
        return try {
            val cr = context.contentResolver
            // The mode value is left stored, and the next enable rewrites it anyway.
            Settings.Secure.putInt(cr, DALTONIZER_ENABLED, 0)
            Log.i(TAG, "Grayscale disabled")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to disable grayscale", e)
            false
        }
    }
}
