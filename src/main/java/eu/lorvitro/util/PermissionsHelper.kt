package eu.lorvitro.util

import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.degradation.GrayscaleManager
import eu.lorvitro.emergency.EmergencyStopReceiver
import eu.lorvitro.enforcement.BlockerDeviceAdminReceiver
import eu.lorvitro.service.BlockerAccessibilityService

/**
 * Reads the permissions setup asks for, opens the system screens that grant them, and holds the
 * adb commands shown to the user.
 */
object PermissionsHelper {

    private const val APP_PACKAGE = "eu.lorvitro"

    /** AOSP's color correction screen; not every vendor build has it. */
    private const val ACTION_COLOR_CORRECTION_SETTINGS = "com.android.settings.ACCESSIBILITY_COLOR_SPACE_SETTINGS"

    /** Vendors whose background killers need their own setup step. */
    enum class DeviceCategory {
        SAMSUNG,
        XIAOMI,

        /** A vendor known to kill background apps that the app has no guide for. */
        UNSUPPORTED,

        /** Near-stock Android, where the battery exemption alone is enough. */
        STANDARD,
    }

    private val unsupportedManufacturers = setOf(
        "huawei", "honor", "oneplus", "oppo", "realme", "vivo", "meizu", "asus", "lenovo",
        "tecno", "infinix", "wiko",
    )

    fun getDeviceCategory(): DeviceCategory = when (Build.MANUFACTURER.orEmpty().lowercase()) {
        "samsung" -> DeviceCategory.SAMSUNG
        "xiaomi", "redmi", "poco" -> DeviceCategory.XIAOMI
        in unsupportedManufacturers -> DeviceCategory.UNSUPPORTED
        else -> DeviceCategory.STANDARD
    }

    // ==================== State ====================

    /** True when this app's service is listed in the enabled accessibility services. */
    fun isAccessibilityEnabled(context: Context): Boolean {
        val ours = ComponentName(context, BlockerAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ).orEmpty()
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == ours }
    }

    fun isDeviceAdminActive(context: Context): Boolean =
        context.getSystemService(DevicePolicyManager::class.java)
            ?.isAdminActive(deviceAdmin(context)) == true

    fun isBatteryOptimizationIgnored(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true

    /** Writing the accessibility secure settings needs WRITE_SECURE_SETTINGS, granted over adb. */
    fun canGrantAccessibility(context: Context): Boolean = GrayscaleManager(context).hasPermission()

    fun isGrayscalePermissionGranted(context: Context): Boolean = GrayscaleManager(context).hasPermission()

    /** The daltonizer is on in monochromacy mode, whoever switched it on. */
    fun isGrayscaleEnforced(context: Context): Boolean = GrayscaleManager(context).isEnforcedMode()

    /**
     * Xiaomi's MIUI / HyperOS only lets adb grant WRITE_SECURE_SETTINGS behind an extra
     * account-bound developer switch, so grayscale is switched on by hand there.
     */
    fun requiresManualGrayscaleSetup(context: Context): Boolean =
        getDeviceCategory() == DeviceCategory.XIAOMI

    /**
     * Device admin, the battery exemption with the device category's confirmation, and the
     * accessibility service, as the setup steps ask for them.
     */
    fun isSetupComplete(context: Context): Boolean {
        val prefs = BlockerPreferences(context.applicationContext)
        val battery = isBatteryOptimizationIgnored(context)
        val batteryReady = when (getDeviceCategory()) {
            DeviceCategory.SAMSUNG -> battery && prefs.samsungNeverSleepingAppsConfirmed
            DeviceCategory.XIAOMI -> battery && prefs.xiaomiAutostartConfirmed
            DeviceCategory.UNSUPPORTED -> battery && prefs.unsupportedDeviceInstructionsConfirmed
            DeviceCategory.STANDARD -> battery
        }
        return isDeviceAdminActive(context) && batteryReady && isAccessibilityEnabled(context)
    }

    // ==================== Actions ====================

    /** Asks to activate the admin; once active, opens the security settings that list it. */
    fun openDeviceAdminSettings(context: Context) {
        if (isDeviceAdminActive(context)) {
            start(context, Intent(Settings.ACTION_SECURITY_SETTINGS))
            return
        }
        start(
            context,
            Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin(context))
                .putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Protects The Vig from one-tap uninstall while your rules are in force."
                )
        )
    }

    fun requestBatteryOptimizationExemption(context: Context) {
        val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context))
        if (!start(context, request)) openBatteryOptimizationSettings(context)
    }

    fun openBatteryOptimizationSettings(context: Context) {
        start(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    fun openAccessibilitySettings(context: Context) {
        start(context, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    fun openAppInfo(context: Context) {
        start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)))
    }

    /** Color correction where the build has it, else the accessibility settings. */
    fun openGrayscaleSettings(context: Context) {
        if (!start(context, Intent(ACTION_COLOR_CORRECTION_SETTINGS))) {
            openAccessibilitySettings(context)
        }
    }

    fun toastGrayscaleStillOff(context: Context) {
        Toast.makeText(context, "Grayscale is still off. Turn it on to continue.", Toast.LENGTH_SHORT).show()
    }

    // ==================== Texts ====================

    fun manualGrayscaleSetupSteps(): String =
        "1. Tap \"Open Grayscale Settings\" (or go to Settings > Accessibility; on Xiaomi: " +
            "Settings > Additional settings > Accessibility > Vision).\n" +
            "2. Open \"Color correction\".\n" +
            "3. Turn on \"Use color correction\" and choose \"Grayscale\".\n" +
            "4. Come back to The Vig and leave it on."

    fun adbGrantSecureSettingsCommand(context: Context): String =
        "adb shell pm grant ${context.packageName} android.permission.WRITE_SECURE_SETTINGS"

    /** The broadcast that [EmergencyStopReceiver] answers, addressed to this package. */
    fun adbEmergencyStopCommand(): String =
        "adb shell am broadcast -a ${EmergencyStopReceiver.ACTION_EMERGENCY_STOP} -p $APP_PACKAGE"

    private fun deviceAdmin(context: Context) = ComponentName(context, BlockerDeviceAdminReceiver::class.java)

    private fun packageUri(context: Context): Uri = Uri.parse("package:${context.packageName}")

    /** Starts a settings screen; false when this build has none for the intent. */
    private fun start(context: Context, intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
