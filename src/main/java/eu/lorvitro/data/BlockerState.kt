/*
 * Derives penalty, debt phase and tab size from BlockerPreferences fields at a given instant, and
 * keeps no state of its own. Only startPenaltyFromDebt and applyMaxBurstPenalty change prefs: each
 * records a CollectionLedger charge and then clears the burst. Debt is the stored hard debt plus
 * the live segment since burstStartMs, capped at maxBurstMs. Vig interest is added only when
 * repaymentMs turns that debt into time.
 */
package eu.lorvitro.data

/** Helpers for penalty and debt math and display. */
object BlockerState {
    /**
     * The comparison is strict, so the penalty ends exactly at penaltyEndMs.
     */
    fun isPenaltyActive(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Boolean =
        prefs.penaltyEndMs > nowMs

    fun remainingMs(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Long =
        (prefs.penaltyEndMs - nowMs).coerceAtLeast(0L)

    /** True when time should add to the debt (target on screen). */
    fun isAccruingNow(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Boolean {
        // A running lockout stops accrual even if the target is still on screen.
        if (isPenaltyActive(prefs, nowMs)) return false
        return prefs.inTargetForeground && prefs.burstStartMs > 0L
    }

    /**
     * A tab is open if debt is stored or a segment is running.
     */
    private fun hasOpenTab(prefs: BlockerPreferences): Boolean =
        prefs.hardDebtMs > 0L || prefs.burstStartMs > 0L

    fun debtPhase(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): DebtPhase {
        if (isPenaltyActive(prefs, nowMs)) return DebtPhase.LOCKOUT
        if (!hasOpenTab(prefs)) return DebtPhase.CLEAR
        // Without any recorded foreground time the phase counts as CLEAR, even when debt is
        // stored.
        if (prefs.lastTargetForegroundMs <= 0L) return DebtPhase.CLEAR
        if (prefs.inTargetForeground) return DebtPhase.ACCRUING
        val idleMs = nowMs - prefs.lastTargetForegroundMs
        // A tab left idle for less than IDLE_GRACE_MS is in grace, and once that passes the phase
        // reads CLEAR.
        return if (idleMs < BlockerPreferences.IDLE_GRACE_MS) DebtPhase.IDLE_GRACE
        else DebtPhase.CLEAR
    }

    /** Hard debt plus the current segment, capped at the max burst length. */
    fun accruedDebtMs(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Long {
        if (!hasOpenTab(prefs)) return 0L
        val segmentStart = prefs.burstStartMs
        // While accruing, the segment runs up to now. Otherwise it ends at the last foreground
        // time if that came after the segment start, else it counts as zero.
        val liveMs =
            if (isAccruingNow(prefs, nowMs) && segmentStart > 0L) nowMs - segmentStart
            else if (segmentStart > 0L && prefs.lastTargetForegroundMs > segmentStart) {
                prefs.lastTargetForegroundMs - segmentStart
            } else {
                0L
            }
        // For example, 4 min of hard debt plus a 7 min segment with a 10 min cap gives 10 min.
        return (prefs.hardDebtMs + liveMs).coerceIn(0L, prefs.maxBurstMs)
    }

    /** Seconds left in the idle grace period (zero outside IDLE_GRACE). */
    fun idleSecondsUntilLockout(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Long {
        if (debtPhase(prefs, nowMs) != DebtPhase.IDLE_GRACE) return 0L
        val elapsed = nowMs - prefs.lastTargetForegroundMs
        // Rounds up to whole seconds, so 1,500 ms left gives (1500 + 999) / 1000 = 2.
        return ((BlockerPreferences.IDLE_GRACE_MS - elapsed).coerceAtLeast(0L) + 999L) / 1000L
    }

    /** Total repayment time: base tab plus The Vig interest. */
    fun repaymentMs(prefs: BlockerPreferences, debtMs: Long): Long {
        if (debtMs <= 0L) return 0L
        // Long division truncates. For example, 60,000 ms at 50% adds 30,000 for a total of
        // 90,000.
        val interest = debtMs * prefs.vigPercent / 100L
        return debtMs + interest
    }

    fun projectedLockoutMs(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Long {
        return repaymentMs(prefs, accruedDebtMs(prefs, nowMs))
    }

    fun formatDurationMs(durationMs: Long): String {
        // Rounds up, so 1 ms shows as "1s". Zero and negative input both show as "0s".
        val totalSec = ((durationMs + 999L) / 1000L).coerceAtLeast(0L)
        val days = totalSec / 86_400L
        val hours = (totalSec % 86_400L) / 3_600L
        val minutes = (totalSec % 3_600L) / 60L
        val seconds = totalSec % 60L
        return when {
            // At day scale seconds are dropped: 90,061 s shows as "1d 1h 1m".
            days > 0 -> "${days}d ${hours}h ${minutes}m"
            hours > 0 -> "${hours}h ${minutes}m ${seconds}s"
            minutes > 0 -> "${minutes}m ${seconds}s"
            else -> "${seconds}s"
        }
    }

    fun formatRemaining(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): String {
        return formatDurationMs(remainingMs(prefs, nowMs))
    }

    fun startPenaltyFromDebt(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        val debtMs = accruedDebtMs(prefs, nowMs)
        // With no debt the burst is still cleared, but nothing is charged.
        if (debtMs <= 0L) {
            prefs.clearBurst()
            return
        }
        // Charges the capped accrued debt itself, not repaymentMs.
        CollectionLedger.addCharge(prefs, "The tab", debtMs, nowMs)
        prefs.clearBurst()
    }

    /**
     * Charges the full maxBurstMs, whatever was actually accrued.
     */
    fun applyMaxBurstPenalty(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()) {
        CollectionLedger.addCharge(prefs, "Tab maxed out", prefs.maxBurstMs, nowMs)
        prefs.clearBurst()
    }
}
