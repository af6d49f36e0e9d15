package eu.lorvitro.data

import eu.lorvitro.stats.VigAudit

import java.time.Instant
import java.time.ZoneId

/**
 * Thin facade over [BlockerPreferences] for the Golden Pass avoidance token.
 *
 * A pass is available when none is active and passes remain today. While a
 * pass is active, its end time is stored in the preferences. Once it expires,
 * a post-pass charge is handed to the [CollectionLedger].
 */
object GoldenPass {

    /** Wall-clock start of the current pass quota day, anchored at 06:00 local. */
    fun dayStartMs(
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Long {
        val zdt = Instant.ofEpochMilli(nowMs).atZone(zone)
        val boundaryToday = zdt.toLocalDate().atTime(6, 0).atZone(zone)
        // Before 06:00 local the time still belongs to the previous quota day. For example, 05:30
        // on the 2nd gives a start of 06:00 on the 1st, and 06:00 on the 2nd gives 06:00 on the
        // 2nd.
        val dayStart = if (zdt.isBefore(boundaryToday)) boundaryToday.minusDays(1) else boundaryToday
        return dayStart.toInstant().toEpochMilli()
    }

    /**
     * Adds one calendar day to the current quota day start, so a day start of 06:00 gives a reset
     * at 06:00 local the next day, also across a daylight-saving change.
     */
    fun nextResetMs(
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Long = Instant.ofEpochMilli(dayStartMs(nowMs, zone)).atZone(zone).plusDays(1).toInstant().toEpochMilli()

    fun normalizeDayQuota(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis()
    ) {
        prefs.migratePassQuotaIfNeeded(nowMs)
        val dayStart = dayStartMs(nowMs)
        // This is an exact match on the stored value, so a stored 0 (after resetUsage) also counts
        // as a new day, closes it out and zeroes the count.
        if (prefs.goldenPassPassDayStartMs != dayStart) {
            // Close out the previous day's stats before the quota is reset.
            VigAudit.closeOutDayIfNeeded(prefs, nowMs)
            prefs.goldenPassPassDayStartMs = dayStart
            prefs.goldenPassPassesUsedToday = 0
        }
    }

    fun passesPerDay(prefs: BlockerPreferences): Int = prefs.passesPerDay

    fun passesUsedToday(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis()
    ): Int {
        normalizeDayQuota(prefs, nowMs)
        return prefs.goldenPassPassesUsedToday
    }

    fun passesRemaining(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis()
    ): Int {
        normalizeDayQuota(prefs, nowMs)
        // Never negative, even when passesPerDay is lowered below the number already used today.
        return (prefs.passesPerDay - prefs.goldenPassPassesUsedToday).coerceAtLeast(0)
    }

    fun passDurationMs(prefs: BlockerPreferences): Long = prefs.goldenPassDurationMs

    // ── Active pass ───────────────────────────────────────────────────────────

    fun isActive(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Boolean =
        prefs.goldenPassEndMs > nowMs

    /**
     * Gives 0 both when no pass is stored (end 0) and after the end time has passed.
     */
    fun remainingMs(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Long =
        (prefs.goldenPassEndMs - nowMs).coerceAtLeast(0)

    // ── Post-pass lockout ─────────────────────────────────────────────────────

    fun isLockoutActive(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Boolean =
        CollectionLedger.isCollecting(prefs, nowMs)

    fun lockoutRemainingMs(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Long =
        CollectionLedger.outstandingMs(prefs, nowMs)

    // ── Availability ──────────────────────────────────────────────────────────

    fun isPassAvailable(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Boolean =
        !isActive(prefs, nowMs) &&
            passesRemaining(prefs, nowMs) > 0

    fun isAvailable(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Boolean =
        isPassAvailable(prefs, nowMs)

    // ── Actions ───────────────────────────────────────────────────────────────

    /**
     * Activate the Golden Pass if available.
     * Returns true if the pass was granted, false if unavailable.
     */
    fun activate(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Boolean {
        // isPassAvailable has already run normalizeDayQuota through passesRemaining for the same
        // nowMs.
        if (!isPassAvailable(prefs, nowMs)) return false
        normalizeDayQuota(prefs, nowMs)
        // Read once so the session duration and the end time agree.
        val duration = prefs.goldenPassDurationMs

        // Suspend any running collection before the pass starts.
        CollectionLedger.suspendForPass(prefs, nowMs)

        // The quota is charged before the pass starts, so a zero duration still uses up a pass
        // even though isActive is false at once.
        prefs.goldenPassPassesUsedToday = prefs.goldenPassPassesUsedToday + 1
        VigAudit.recordPassUsed(prefs, nowMs)
        prefs.goldenPassSessionDurationMs = duration
        prefs.goldenPassEndMs = nowMs + duration
        // Start from a clean slate.
        prefs.goldenPassLockoutEndMs = 0L
        prefs.goldenPassLockoutDurationMs = 0L
        // Reset the launch-burst streak and any tracked launch session.
        prefs.clearBurst()
        prefs.clearLaunchSession()
        return true
    }

    /**
     * Expire the active pass if it has reached its end time.
     * Returns true if a pass was just expired (so callers can send a notification).
     */
    fun expireIfNeeded(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Boolean {
        // The lower bound 1 excludes the "no pass" value 0, and clearing the end time means each
        // pass reports expiry at most once.
        if (prefs.goldenPassEndMs in 1..nowMs) {
            prefs.goldenPassEndMs = 0L
            // Once expired, no pass is in effect.
            prefs.goldenPassSessionDurationMs = 0L
            // Hand off to the collection ledger.
            CollectionLedger.addPostPassCharge(prefs, nowMs)
            return true
        }
        return false
    }

    fun postPassPrincipalMs(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis()
    ): Long {
        // Called only for its side effect; the result is the configured duration, not the last
        // session's.
        normalizeDayQuota(prefs, nowMs)
        return prefs.goldenPassDurationMs
    }

    fun postPassLockoutMs(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis()
    ): Long = postPassPrincipalMs(prefs, nowMs)

    fun expireLockoutIfNeeded(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean = CollectionLedger.completeIfExpired(prefs, nowMs)

    /** Full reset of all pass state. */
    fun resetUsage(prefs: BlockerPreferences) {
        // Only these fields are cleared here; CollectionLedger is not called.
        prefs.goldenPassEndMs = 0L
        // Zeroing the day start makes the next normalizeDayQuota treat the day as new.
        prefs.goldenPassPassDayStartMs = 0L
        prefs.goldenPassPassesUsedToday = 0
        prefs.goldenPassLockoutEndMs = 0L
        prefs.goldenPassLockoutDurationMs = 0L
        prefs.goldenPassSessionDurationMs = 0L
    }
}
