package eu.lorvitro.launch

import eu.lorvitro.data.BlockerPreferences

/**
 * Shared logic for the target-app launch countdown.
 */
object TargetLaunchDelay {

    /**
     * Every committed duration is floored to 20 s, so a 5_000 request is stored as 20_000.
     */
    const val MIN_COUNTDOWN_MS = 20_000L
    /**
     * A countdown with 1 s or less left already counts as over, so isCountdownActive turns false
     * up to a second early.
     */
    const val GRANT_REMAINING_MS = 1_000L
    const val INTENT_EXTRA_PACKAGE = "target_countdown_package"

    /**
     * Starts a countdown of at least [MIN_COUNTDOWN_MS] only when there is no countdown for
     * [packageName] already in progress or awaiting the hard-entry phrase. Returns true when a
     * new countdown was committed.
     */
    fun beginCountdownIfNeeded(
        prefs: BlockerPreferences,
        packageName: String,
        durationMs: Long,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        if (isCountdownActive(prefs, packageName, nowMs)) {
            return false
        }
        if (isAwaitingHardPhrase(prefs, packageName)) {
            // Keep waiting for the hard-entry phrase.
            return false
        }
        prefs.commitPendingCountdown(
            packageName = packageName,
            startMs = nowMs,
            durationMs = durationMs.coerceAtLeast(MIN_COUNTDOWN_MS)
        )
        return true
    }

    /**
     * Hard mode: commits the countdown without starting it until the user types
     * [LaunchConfirm.HARD_ENTRY_PHRASE].
     */
    fun prepareHardCountdownAwaitingPhrase(
        prefs: BlockerPreferences,
        packageName: String,
        durationMs: Long
    ): Boolean {
        // The call is refused only for the same package. A pending countdown for another package
        // is overwritten.
        if (prefs.pendingCountdownPackage == packageName) {
            if (isCountdownActive(prefs, packageName) || isAwaitingHardPhrase(prefs, packageName)) {
                return false
            }
        }
        prefs.commitPendingCountdown(
            packageName = packageName,
            startMs = 0L,
            durationMs = durationMs.coerceAtLeast(MIN_COUNTDOWN_MS)
        )
        return true
    }

    fun isAwaitingHardPhrase(
        prefs: BlockerPreferences,
        packageName: String
    ): Boolean {
        if (prefs.pendingCountdownPackage != packageName) return false
        return prefs.pendingCountdownStartMs == 0L &&
            prefs.pendingCountdownDurationMs > 0L
    }

    /** Starts the countdown after the correct hard-entry phrase is typed. */
    fun armCountdownIfAwaitingPhrase(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        val packageName = prefs.pendingCountdownPackage ?: return false
        if (!isAwaitingHardPhrase(prefs, packageName)) return false
        prefs.commitPendingCountdown(
            packageName = packageName,
            startMs = nowMs,
            durationMs = activeDurationMs(prefs)
        )
        return true
    }

    fun completeCountdownIfExpired(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis()
    ): String? {
        val packageName = prefs.pendingCountdownPackage ?: return null
        // A countdown still awaiting the hard-entry phrase has not run, so it is kept.
        if (isCountdownActive(prefs, packageName, nowMs) || isAwaitingHardPhrase(prefs, packageName)) return null
        clearCountdown(prefs)
        return packageName
    }

    fun isCountdownActive(
        prefs: BlockerPreferences,
        packageName: String,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        if (prefs.pendingCountdownPackage != packageName) return false
        if (isAwaitingHardPhrase(prefs, packageName)) return false
        return remainingCountdownMs(prefs, nowMs) > GRANT_REMAINING_MS
    }

    fun remainingCountdownMs(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis()
    ): Long {
        val start = prefs.pendingCountdownStartMs
        if (start <= 0L) return 0L
        // For example, start 100_000, duration 20_000 and now 115_000 leave 5_000. The result is
        // never negative.
        return ((start + activeDurationMs(prefs)) - nowMs).coerceAtLeast(0L)
    }

    fun clearCountdown(prefs: BlockerPreferences) {
        prefs.clearPendingCountdown()
    }

    private fun activeDurationMs(prefs: BlockerPreferences): Long =
        prefs.pendingCountdownDurationMs.takeIf { it > 0L } ?: MIN_COUNTDOWN_MS
}
