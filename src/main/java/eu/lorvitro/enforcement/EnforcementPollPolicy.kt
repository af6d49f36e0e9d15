/*
 * Chooses the delay before the next enforcement poll from the same preference flags that enforce
 * reads. There is one variant for the accessibility service and one for the watchdog. Checks run
 * in priority order and the first match wins: disarmed, then maintenance window, then golden pass,
 * then the fast cases, and otherwise the slow default.
 */
package eu.lorvitro.enforcement

import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.BlockerState
import eu.lorvitro.data.GoldenPass
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.launch.TargetLaunchDelay

/**
 * Adaptive enforcement poll intervals.
 */
object EnforcementPollPolicy {

    /** Fast: penalty active, overlay countdown, launch hold or active launch session. */
    const val FAST_MS = 8_000L

    /** Default armed interval, also used while a golden pass is active. */
    const val SLOW_MS = 30_000L

    /** Disarmed or pending reinstate; also caps polling during a maintenance window. */
    const val IDLE_MS = 60_000L

    const val GRAIN_RESYNC_MS = 15_000L

    fun accessibilityDominanceIntervalMs(
        prefs: BlockerPreferences,
        nowMs: Long,
        foregroundMarked: Boolean,
        countdownOverlayShowing: Boolean
    ): Long {
        if (prefs.pendingReinstate || !prefs.enforcementArmed) return IDLE_MS
        // Polls just after the window closes when that comes sooner than IDLE_MS. With 10_000 ms
        // left, minOf(60_000, 10_500) gives 10_500; with 120_000 ms left, it gives 60_000.
        if (MaintenanceWindow.isActive(prefs, nowMs)) {
            val remaining = MaintenanceWindow.remainingMs(prefs, nowMs)
            return if (remaining > 0L) {
                minOf(IDLE_MS, 500L + remaining)
            } else {
                IDLE_MS
            }
        }
        // This is checked before the penalty, so an active golden pass keeps SLOW_MS even while a
        // penalty runs.
        if (GoldenPass.isActive(prefs, nowMs)) return SLOW_MS
        if (BlockerState.isPenaltyActive(prefs, nowMs)) return FAST_MS
        if (countdownOverlayShowing) return FAST_MS
        if (isLaunchHoldActive(prefs, nowMs)) return FAST_MS
        // Unlike the watchdog variant, a launch session only speeds up polling when the foreground
        // is marked.
        if (foregroundMarked && prefs.launchSessionActive) return FAST_MS
        return SLOW_MS
    }

    fun watchdogIntervalMs(prefs: BlockerPreferences, nowMs: Long): Long {
        if (prefs.pendingReinstate || !prefs.enforcementArmed) return IDLE_MS
        if (MaintenanceWindow.isActive(prefs, nowMs)) {
            val remaining = MaintenanceWindow.remainingMs(prefs, nowMs)
            return if (remaining > 0L) {
                minOf(IDLE_MS, 500L + remaining)
            } else {
                IDLE_MS
            }
        }
        if (GoldenPass.isActive(prefs, nowMs)) return SLOW_MS
        if (BlockerState.isPenaltyActive(prefs, nowMs)) return FAST_MS
        if (isLaunchHoldActive(prefs, nowMs)) return FAST_MS
        if (prefs.launchSessionActive) return FAST_MS
        return SLOW_MS
    }

    private fun isLaunchHoldActive(prefs: BlockerPreferences, nowMs: Long): Boolean {
        // A launch hold needs a pending countdown package; with none, the hold is inactive.
        val pkg = prefs.pendingCountdownPackage ?: return false
        return TargetLaunchDelay.isCountdownActive(prefs, pkg, nowMs) ||
            TargetLaunchDelay.isAwaitingHardPhrase(prefs, pkg)
    }
}
