/*
 * Robolectric unit tests for PermissionsHelper. Setup counts as complete only when device admin is
 * active, the battery exemption is granted and this package's accessibility service is listed.
 * Manufacturers in the Samsung, Xiaomi and unsupported categories also need their own confirmation
 * flag; a Google device needs none. The manufacturer is faked with ShadowBuild, and grants are
 * faked through shadows and secure settings.
 */
package eu.lorvitro.util

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.PowerManager
import android.provider.Settings
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.enforcement.BlockerDeviceAdminReceiver
import eu.lorvitro.util.PermissionsHelper.DeviceCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PermissionsHelperTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = BlockerPreferences(app)

    private fun grantAdmin() = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        .setActiveAdmin(ComponentName(app, BlockerDeviceAdminReceiver::class.java))

    private fun grantBattery() = shadowOf(app.getSystemService(PowerManager::class.java))
        .setIgnoringBatteryOptimizations(app.packageName, true)

    private fun listServices(value: String) =
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value)

    @Test
    fun setupCompletesPerDeviceCategoryOnceItsBatteryConfirmationIsGiven() {
        grantAdmin()
        grantBattery()
        // A colon-separated list with another app first and this app's service second, in the
        // package-relative short form.
        listServices("com.other/.Reader:eu.lorvitro/.service.BlockerAccessibilityService")
        // Each case holds a manufacturer string, the category it must map to, and the lambda that
        // sets that category's confirmation flag.
        val cases = listOf<Triple<String, DeviceCategory, () -> Unit>>(
            Triple("samsung", DeviceCategory.SAMSUNG) { prefs.samsungNeverSleepingAppsConfirmed = true },
            Triple("Xiaomi", DeviceCategory.XIAOMI) { prefs.xiaomiAutostartConfirmed = true },
            Triple("OnePlus", DeviceCategory.UNSUPPORTED) { prefs.unsupportedDeviceInstructionsConfirmed = true },
        )
        for ((maker, category, confirm) in cases) {
            // All three flags are reset on every pass, so a flag set for an earlier maker cannot
            // complete setup for this one.
            ShadowBuild.setManufacturer(maker)
            prefs.samsungNeverSleepingAppsConfirmed = false
            prefs.xiaomiAutostartConfirmed = false
            prefs.unsupportedDeviceInstructionsConfirmed = false
            assertEquals(category, PermissionsHelper.getDeviceCategory())
            // The maker string is the assertion message, naming which case failed.
            assertFalse(maker, PermissionsHelper.isSetupComplete(app))
            confirm()
            assertTrue(maker, PermissionsHelper.isSetupComplete(app))
        }
        // The flag is reset before checking "Google", showing that the STANDARD category completes
        // setup with no confirmation at all.
        ShadowBuild.setManufacturer("Google")
        prefs.unsupportedDeviceInstructionsConfirmed = false
        assertEquals(DeviceCategory.STANDARD, PermissionsHelper.getDeviceCategory())
        assertTrue(PermissionsHelper.isSetupComplete(app))
    }

    @Test
    fun setupStaysIncompleteWhileAStepIsMissing() {
        // Google gives the STANDARD category, so device admin is the only step left missing.
        ShadowBuild.setManufacturer("Google")
        grantBattery()
        // flattenToString of a ComponentName built from app gives the full package/class form of
        // this app's service.
        listServices(ComponentName(app, "eu.lorvitro.service.BlockerAccessibilityService").flattenToString())
        assertFalse(PermissionsHelper.isSetupComplete(app))
        grantAdmin()
        assertTrue(PermissionsHelper.isSetupComplete(app))
        // Another app's service of the same class name is not ours.
        listServices("com.other/eu.lorvitro.service.BlockerAccessibilityService")
        assertFalse(PermissionsHelper.isAccessibilityEnabled(app))
        assertFalse(PermissionsHelper.isSetupComplete(app))
    }
}
