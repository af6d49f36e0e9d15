package eu.lorvitro.stats

import eu.lorvitro.data.BlockerPreferences

/**
 * Best-effort "walked away" signals: a watch opens when countdown is cancelled or after collection,
 * clears when a marked app returns to foreground, otherwise [tick] records it once it has been
 * pending for 10 minutes. Pending state is kept in [BlockerPreferences].
 */
internal object WalkAwayTracker {
    const val TYPE_NONE = 0
    const val TYPE_COUNTDOWN_CANCEL = 1
    const val TYPE_POST_COLLECTION = 2

    /**
     * Starting a watch replaces any pending one and restarts its clock.
     */
    fun startCountdownCancelWatch(prefs: BlockerPreferences, nowMs: Long) {
        prefs.walkAwayPendingType = TYPE_COUNTDOWN_CANCEL
        prefs.walkAwayPendingStartedMs = nowMs
    }

    fun startPostCollectionWatch(prefs: BlockerPreferences, nowMs: Long) {
        prefs.walkAwayPendingType = TYPE_POST_COLLECTION
        prefs.walkAwayPendingStartedMs = nowMs
    }

    fun onMarkedAppForeground(prefs: BlockerPreferences, nowMs: Long) {
        if (prefs.walkAwayPendingType == TYPE_NONE) return
        clear(prefs)
    }

    fun tick(prefs: BlockerPreferences, nowMs: Long) {
        val type = prefs.walkAwayPendingType
        if (type == TYPE_NONE) return
        val start = prefs.walkAwayPendingStartedMs
        // A missing or zero start time cannot be timed, so the watch is dropped without recording.
        if (start <= 0L) {
            clear(prefs)
            return
        }
        // VigAudit.WALK_AWAY_MS is 10 minutes; until then the watch stays pending.
        if (nowMs - start < VigAudit.WALK_AWAY_MS) return
        when (type) {
            TYPE_COUNTDOWN_CANCEL -> VigAudit.recordWalkAwayAfterCountdown(prefs, nowMs)
            TYPE_POST_COLLECTION -> VigAudit.recordWalkAwayAfterCollection(prefs, nowMs)
        }
        // Clearing after recording makes each watch record at most once, and also drops unknown
        // types.
        clear(prefs)
    }

    private fun clear(prefs: BlockerPreferences) {
        prefs.walkAwayPendingType = TYPE_NONE
        prefs.walkAwayPendingStartedMs = 0L
    }
}
