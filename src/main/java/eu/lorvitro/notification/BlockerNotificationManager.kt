/*
 * Keeps a single ongoing, silent status notification whose one-line title shows the blocker's
 * current state. Either show or attachForeground marks the manager active, stores an application
 * context and starts a once-a-second tick on the main looper. Each tick rebuilds the line and
 * reposts it only when the text has changed. hide clears that shared state and cancels the
 * notifications. buildTerseLine picks the line by precedence: full disable, then an active pass,
 * then an open Window, then a reopen offer, and otherwise a combined summary of the tab, the hard
 * and soft zones, and the pass.
 */
package eu.lorvitro.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat

import eu.lorvitro.MainActivity
import eu.lorvitro.R
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.BlockerState
import eu.lorvitro.data.DebtPhase
import eu.lorvitro.data.GoldenPass
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.launch.TargetLaunchDelay
import eu.lorvitro.maintenance.InstallWindowGrace

object BlockerNotificationManager {
    private const val NOTIFICATION_ID = 42
    private const val CHANNEL_ID = "blocker_status"
    /**
     * Cancelled whenever the notification starts or is hidden, so the older separate notification
     * never shows beside this one.
     */
    private const val LEGACY_ENFORCEMENT_NOTIFICATION_ID = 43
    private const val UPDATE_INTERVAL_MS = 1000L
    /**
     * A six-digit hex colour, so it is fully opaque.
     */
    private val ACCENT_COLOR = Color.parseColor("#FFD700")

    /**
     * Ticks run on the main thread, so they share state with show, hide and refresh without
     * locking.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Application context for the tick. hide sets it to null, and a tick that finds null stops
     * re-posting.
     */
    private var tickContext: Context? = null
    private var isActive = false
    /**
     * Last title posted. Setting it to null forces the next refresh to post even when the text is
     * unchanged.
     */
    private var lastPostedText: String? = null
    /**
     * Re-posts itself after each run, which gives a chain of ticks one second apart. Once isActive
     * is false, the next run ends the chain.
     */
    private val updateRunnable = object : Runnable {
        override fun run() {
            if (!isActive) return
            val ctx = tickContext ?: return
            refresh(ctx)
            mainHandler.postDelayed(this, UPDATE_INTERVAL_MS)
        }
    }

    /**
     * Creating a channel that already exists with the same values does nothing, so this can be
     * called on every start.
     */
    fun ensureChannel(context: Context) {
        val nm = context.applicationContext.getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Status",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Tab, collection, and pass status"
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
    }

    fun buildNotification(context: Context, now: Long = System.currentTimeMillis()): Notification {
        ensureChannel(context)
        val appContext = context.applicationContext
        return buildNotificationWithLine(appContext, buildTerseLine(appContext, now))
    }

    /**
     * Ongoing, silent and alert-once, so the per-second title updates never sound or pop up.
     * Tapping the notification opens MainActivity.
     */
    private fun buildNotificationWithLine(context: Context, line: String): Notification {
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(line)
            .setContentIntent(openAppIntent(context))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setColor(ACCENT_COLOR)
            .build()
    }

    /**
     * Uses the same NOTIFICATION_ID as refresh, so each later update replaces the foreground
     * notification rather than adding a second one. Removing callbacks before posting keeps
     * repeated calls from starting parallel tick chains.
     */
    fun attachForeground(service: Service) {
        val ctx = service.applicationContext
        tickContext = ctx
        isActive = true
        lastPostedText = null
        ensureChannel(ctx)
        cancelLegacy(ctx)
        service.startForeground(NOTIFICATION_ID, buildNotification(ctx))
        mainHandler.removeCallbacks(updateRunnable)
        mainHandler.postDelayed(updateRunnable, UPDATE_INTERVAL_MS)
    }

    /**
     * When already active, this only swaps the context and refreshes, without restarting the tick.
     */
    fun show(context: Context) {
        val appContext = context.applicationContext
        tickContext = appContext
        if (isActive) {
            refresh(appContext)
            return
        }
        isActive = true
        lastPostedText = null
        ensureChannel(appContext)
        cancelLegacy(appContext)
        refresh(appContext)
        mainHandler.removeCallbacks(updateRunnable)
        mainHandler.postDelayed(updateRunnable, UPDATE_INTERVAL_MS)
    }

    fun hide(context: Context) {
        // Calling hide while inactive does nothing, including not cancelling any notification.
        if (!isActive) return
        isActive = false
        lastPostedText = null
        tickContext = null
        mainHandler.removeCallbacks(updateRunnable)
        val nm = context.applicationContext.getSystemService(NotificationManager::class.java)!!
        nm.cancel(NOTIFICATION_ID)
        nm.cancel(LEGACY_ENFORCEMENT_NOTIFICATION_ID)
    }

    /** Updates the status line only when it changes. */
    fun refresh(context: Context) {
        if (!isActive) return
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()
        val line = buildTerseLine(appContext, now)
        // The tick runs every second, but notify is called only when the rendered text differs,
        // for example when a seconds counter changes.
        if (line == lastPostedText) return
        lastPostedText = line
        val nm = appContext.getSystemService(NotificationManager::class.java)!!
        nm.notify(NOTIFICATION_ID, buildNotificationWithLine(appContext, line))
    }

    /** Headline + countdowns + resources at a glance (updates roughly every second while active). */
    fun buildTerseLine(context: Context, now: Long): String {
        val prefs = BlockerPreferences(context.applicationContext)
        // Each branch up to the reopen offer returns a short line on its own, so later branches
        // never show while an earlier one applies.
        if (prefs.isFullDisableActive(now)) {
            return "Disabled ${fmt(prefs.fullDisableUntilMs - now)} · everything off"
        }
        if (GoldenPass.isActive(prefs, now)) {
            val passLeft = GoldenPass.passesRemaining(prefs, now)
            val passesPerDay = GoldenPass.passesPerDay(prefs)
            return "Pass ${fmt(GoldenPass.remainingMs(prefs, now))} · $passLeft/$passesPerDay left · color"
        }
        if (MaintenanceWindow.isActive(prefs, now)) {
            val winRem = MaintenanceWindow.remainingMs(prefs, now)
            return if (MaintenanceWindow.isInstallGraceActive(prefs, now)) {
                "Window ${fmt(winRem)} · setup ${fmt(InstallWindowGrace.remainingMs(prefs, now))} left"
            } else {
                "Window ${fmt(winRem)} · full color · standing down"
            }
        }
        if (MaintenanceWindow.shouldOfferReopen(prefs, now)) {
            val periodRem = MaintenanceWindow.periodRemainingMs(prefs, now)
            return if (MaintenanceWindow.isInstallGraceActive(prefs, now)) {
                "Window closed · reopen ${fmt(periodRem)} left in setup"
            } else {
                "Window closed · reopen ${fmt(periodRem)} left"
            }
        }

        // The tab and vig appear only while debt has accrued. Both are dropped when it is zero.
        val resourceParts = mutableListOf<String>()
        val accrued = BlockerState.accruedDebtMs(prefs, now)
        if (accrued > 0L) {
            resourceParts.add("${fmt(accrued)} tab")
            resourceParts.add("${fmtVigMinutes(BlockerState.projectedLockoutMs(prefs, now))} vig")
        }

        val passLeft = GoldenPass.passesRemaining(prefs, now)
        val resources = if (passLeft > 0) {
            "$passLeft pass ready"
        } else {
            "Pass spent · ${resetLabel(now)}"
        }

        val pendingPkg = prefs.pendingCountdownPackage
        val hardZone = when {
            BlockerState.isPenaltyActive(prefs, now) ->
                "COLL ${BlockerState.formatRemaining(prefs, now)}"
            pendingPkg != null && pendingPkg in prefs.targetPackages -> {
                if (TargetLaunchDelay.isAwaitingHardPhrase(prefs, pendingPkg)) {
                    "pop ${prefs.countdownMs / BlockerPreferences.MS_PER_SECOND}s"
                } else {
                    val rem = TargetLaunchDelay.remainingCountdownMs(prefs, now)
                    "pop ${(rem / BlockerPreferences.MS_PER_SECOND).coerceAtLeast(0)}s"
                }
            }
            BlockerState.debtPhase(prefs, now) == DebtPhase.ACCRUING -> {
                // The time left before the burst limit is floored to whole seconds and never shown
                // as negative. Taking MS_PER_SECOND as 1000, a maxBurstMs of 90000 with 30500
                // accrued gives 59500 ms, shown as "pop 59s".
                val left = prefs.maxBurstMs - accrued
                "pop ${(left / BlockerPreferences.MS_PER_SECOND).coerceAtLeast(0)}s"
            }
            BlockerState.debtPhase(prefs, now) == DebtPhase.IDLE_GRACE -> {
                val sec = BlockerState.idleSecondsUntilLockout(prefs, now)
                "Walk Away ${sec}s"
            }
            prefs.launchSessionActive && prefs.activeTargetPackage in prefs.targetPackages -> {
                val idleMs = now - prefs.lastMarkedForegroundMs
                // Rounds the time left of a 60-second idle window up to whole seconds and clamps
                // it to 0–60. Taking MS_PER_SECOND as 1000, an idleMs of 12300 gives 48700 + 999 =
                // 49699, shown as 49s. An idleMs of 60000 or more shows 0s.
                val sec = ((60_000L - idleMs + 999L) / BlockerPreferences.MS_PER_SECOND)
                    .coerceIn(0L, 60L)
                "Walk Away ${sec}s"
            }
            else -> "pop ${prefs.countdownMs / BlockerPreferences.MS_PER_SECOND}s"
        }

        // The soft zone has no penalty or debt branches and no hard-phrase case. It shows only a
        // pending countdown, an idle timer or the configured countdown.
        val softZone = when {
            pendingPkg != null && pendingPkg in prefs.softTargetPackages -> {
                val rem = TargetLaunchDelay.remainingCountdownMs(prefs, now)
                "pop ${(rem / BlockerPreferences.MS_PER_SECOND).coerceAtLeast(0)}s"
            }
            prefs.launchSessionActive && prefs.activeTargetPackage in prefs.softTargetPackages -> {
                val idleMs = now - prefs.lastMarkedForegroundMs
                val sec = ((60_000L - idleMs + 999L) / BlockerPreferences.MS_PER_SECOND)
                    .coerceIn(0L, 60L)
                "Walk Away ${sec}s"
            }
            else -> "pop ${prefs.countdownMs / BlockerPreferences.MS_PER_SECOND}s"
        }

        // Order of the segments: tab and vig (if present), then Hard, then Soft, then the pass
        // status.
        val parts = mutableListOf<String>()
        if (resourceParts.isNotEmpty()) {
            parts.add(resourceParts.joinToString(" · "))
        }
        parts.add("Hard: $hardZone")
        parts.add("Soft: $softZone")
        parts.add(resources)
        return parts.joinToString(" · ")
    }

    /**
     * At one hour or more, shows whole hours rounded down, so 2 h 59 min shows "reset 2h". Below
     * an hour it rounds minutes up, so 30 s shows "reset 1m", taking MS_PER_MINUTE as 60000.
     */
    private fun resetLabel(now: Long): String {
        val remaining = GoldenPass.nextResetMs(now) - now
        val hours = remaining / (60L * 60L * 1000L)
        return if (hours >= 1L) {
            "reset ${hours}h"
        } else {
            "reset ${((remaining + 59_999L) / BlockerPreferences.MS_PER_MINUTE)}m"
        }
    }

    private fun fmt(ms: Long): String = BlockerState.formatDurationMs(ms)

    /**
     * Rounds up to whole minutes and never goes below zero. Taking MS_PER_MINUTE as 60000, 61000
     * ms gives "2m" and any negative input gives "0m".
     */
    private fun fmtVigMinutes(lockoutMs: Long): String {
        val minutes = ((lockoutMs + 59_999L) / BlockerPreferences.MS_PER_MINUTE).coerceAtLeast(0L)
        return "${minutes}m"
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE is required
     * when targeting Android 12 and later. CLEAR_TOP brings back an existing MainActivity rather
     * than stacking a new copy.
     */
    private fun openAppIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun cancelLegacy(context: Context) {
        context.applicationContext
            .getSystemService(NotificationManager::class.java)!!
            .cancel(LEGACY_ENFORCEMENT_NOTIFICATION_ID)
    }
}
