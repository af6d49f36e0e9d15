package eu.lorvitro.enforcement

import android.os.SystemClock
import android.util.Log

import eu.lorvitro.data.BlockerPreferences

/**
 * Re-anchors persisted deadlines when the system wall clock changes while the elapsed-realtime
 * baseline keeps ticking.
 *
 * Without this, a changed wall clock desynchronizes `System.currentTimeMillis()`-based
 * countdowns even while `elapsedRealtime` is unaffected.
 */
object ClockGuard {

    private const val TOLERANCE_MS = 5_000L
    private const val TAG = "ClockGuard"

    fun verify(
        prefs: BlockerPreferences,
        nowWallMs: Long = System.currentTimeMillis(),
        nowElapsedMs: Long = SystemClock.elapsedRealtime(),
    ) {
        val anchorWall = prefs.clockAnchorWallMs
        val anchorElapsed = prefs.clockAnchorElapsedMs
        // The anchor is reset without shifting anything when it is unset or elapsed time went
        // backwards, as it does after a reboot.
        if (anchorWall <= 0 || anchorElapsed <= 0 || nowElapsedMs < anchorElapsed) {
            prefs.setClockAnchor(nowWallMs, nowElapsedMs)
            return
        }

        // Example: anchor 1_000_000 wall / 50_000 elapsed, now 60_000 elapsed gives expected
        // 1_010_000. A wall reading of 1_070_000 gives a correction of +60_000, so deadlines move
        // 60 s later.
        val expectedWall = anchorWall + (nowElapsedMs - anchorElapsed)
        val correction = nowWallMs - expectedWall
        // Differences within ±5 s are treated as drift and not applied.
        if (correction > TOLERANCE_MS || correction < -TOLERANCE_MS) {
            shiftDeadlines(prefs, correction)
            Log.w(TAG, "Clock change of ${correction}ms detected — deadlines re-anchored")
        }
        // The anchor is refreshed on every call, so each correction counts only the change since
        // the last check.
        prefs.setClockAnchor(nowWallMs, nowElapsedMs)
    }

    private fun shiftDeadlines(prefs: BlockerPreferences, correction: Long) {
        // Only positive deadlines are shifted. A value of 0 or less means unset.
        if (prefs.penaltyEndMs > 0) {
            prefs.penaltyEndMs = prefs.penaltyEndMs + correction
        }
        if (prefs.goldenPassEndMs > 0) {
            prefs.goldenPassEndMs = prefs.goldenPassEndMs + correction
        }
        if (prefs.goldenPassLockoutEndMs > 0) {
            prefs.goldenPassLockoutEndMs = prefs.goldenPassLockoutEndMs + correction
        }
        // Burst and launch-session tracking restart after a clock jump.
        prefs.clearBurst()
        prefs.clearLaunchSession()
    }
}
