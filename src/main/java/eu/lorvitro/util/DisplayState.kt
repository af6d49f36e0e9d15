/*
 * Reads screen power and lock state from system services; the grain overlay should be hidden while
 * the screen is off or the keyguard is locked.
 */
package eu.lorvitro.util

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager

object DisplayState {
    fun isInteractive(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)!!.isInteractive

    fun isKeyguardLocked(context: Context): Boolean =
        context.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked

    fun shouldHideGrainOverlay(context: Context): Boolean =
        !isInteractive(context) || isKeyguardLocked(context)
}
