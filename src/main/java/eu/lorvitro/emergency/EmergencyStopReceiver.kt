/*
 * Receives the emergency-stop broadcast and runs the full emergency kill, including removal of the
 * accessibility service; every other broadcast is ignored.
 */
package eu.lorvitro.emergency

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Runs [EmergencyKill] when an [ACTION_EMERGENCY_STOP] broadcast is received.
 */
class EmergencyStopReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_EMERGENCY_STOP = "eu.lorvitro.EMERGENCY_STOP"
        private const val TAG = "EmergencyStop"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action returns without doing anything.
        if (intent?.action != ACTION_EMERGENCY_STOP) return
        val app = context.applicationContext
        EmergencyKill.execute(app, disableAccessibility = true)
        Log.i(TAG, "Emergency stop broadcast received")
    }
}
