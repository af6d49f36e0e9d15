/*
 * Foreground service that runs a tick loop on the main thread. Each tick checks the armed flags,
 * calls enforce, then reposts itself after watchdogIntervalMs. enforce uses the companion start
 * and stop. shouldRun is the shared gate that shuts the service down, from either the start
 * command or a tick, once enforcement is disarmed or pending reinstate.
 */
package eu.lorvitro.enforcement

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.os.HandlerCompat
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.notification.BlockerNotificationManager

/**
 * Foreground watchdog that periodically re-runs enforcement while armed.
 */
class EnforcementWatchdogService : Service() {

    private val handler = Handler(Looper.getMainLooper())

    private val tickRunnable = object : Runnable {
        override fun run() {
            val appContext = applicationContext
            // The flags can change between ticks; the notification is hidden before stopSelf so
            // nothing is left showing.
            if (!shouldRun(appContext)) {
                BlockerNotificationManager.hide(appContext)
                stopSelf()
                return
            }
            EnforcementDominance.enforce(appContext)
            val prefs = BlockerPreferences(appContext)
            // The interval is read after enforce, so it reflects any state enforce has just
            // changed.
            handler.postDelayed(this, EnforcementPollPolicy.watchdogIntervalMs(prefs, System.currentTimeMillis()))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!shouldRun(this)) {
            BlockerNotificationManager.hide(applicationContext)
            stopSelf()
            return START_NOT_STICKY
        }
        // This is required because the service is launched through startForegroundService.
        BlockerNotificationManager.attachForeground(this)
        // enforce calls start on every tick, which delivers a new start command each time. This
        // check keeps a single chain of ticks instead of stacking them.
        if (!HandlerCompat.hasCallbacks(handler, tickRunnable)) handler.post(tickRunnable)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tickRunnable)
        super.onDestroy()
    }

    companion object {
        fun shouldRun(context: Context): Boolean {
            val prefs = BlockerPreferences(context.applicationContext)
            return prefs.enforcementArmed && !prefs.pendingReinstate
        }

        fun start(context: Context) {
            // A foreground service is never started while shouldRun is false.
            if (!shouldRun(context)) return
            context.applicationContext.startForegroundService(
                Intent(context.applicationContext, EnforcementWatchdogService::class.java)
            )
        }

        fun stop(context: Context) {
            BlockerNotificationManager.hide(context.applicationContext)
            context.applicationContext.stopService(
                Intent(context.applicationContext, EnforcementWatchdogService::class.java)
            )
        }
    }
}
