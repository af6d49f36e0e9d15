package eu.lorvitro.enforcement

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/**
 * Device admin for [eu.lorvitro.R.xml.device_admin]. It uses no policy: while it is active the
 * app cannot be uninstalled in one tap. Losing it counts as tampering.
 */
class BlockerDeviceAdminReceiver : DeviceAdminReceiver() {

    override fun onDisabled(context: Context, intent: Intent) {
        EnforcementDominance.onTamperDetected(context, "device admin disabled")
    }
}
