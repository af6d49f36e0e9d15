package eu.lorvitro.data

import eu.lorvitro.maintenance.InstallWindowGrace

import java.time.Instant
import java.time.ZoneId

/**
 * Maintenance window: daily 06:00-11:00 device time, plus the install-grace
 * period when the user reopens the window during it.
 *
 * The scheduled window can be dismissed or closed for the current day and,
 * while still in its period, reopened.
 */
object MaintenanceWindow {

    fun isInHours(
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        val hour = Instant.ofEpochMilli(nowMs).atZone(zone).hour
        // Covers 06:00:00 through 10:59:59, so 11:00 itself is already outside.
        return hour in 6..10
    }

    /** Wall-clock start of the current 06:00 local calendar day. */
    fun dayStartMs(
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Long = GoldenPass.dayStartMs(nowMs, zone)

    /**
     * Markers are compared to today's 06:00-based start, so a marker set on an earlier day stops
     * matching at the next 06:00 without being cleared.
     */
    fun isTemporarilyClosed(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Boolean = prefs.maintenanceWindowTemporarilyClosedDayStartMs == dayStartMs(nowMs, zone)

    fun isDismissedForToday(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Boolean = prefs.maintenanceWindowDismissedDayStartMs == dayStartMs(nowMs, zone)

    /**
     * An active install grace counts as in period at any hour, ahead of the clock check.
     */
    fun isInWindowPeriod(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        // The install-grace window counts as a maintenance-eligible period.
        if (InstallWindowGrace.isActive(prefs, nowMs)) return true
        return isInHours(nowMs, zone)
    }

    /**
     * In hours the window is open unless it was dismissed or closed for the current day.
     */
    fun isScheduledActive(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        if (!isInHours(nowMs, zone)) return false
        if (isDismissedForToday(prefs, nowMs, zone)) return false
        if (isTemporarilyClosed(prefs, nowMs, zone)) return false
        return true
    }

    fun isManuallyOpened(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        // Outside the scheduled hours, the install-grace window only counts as
        // open when the user reopened it today and it has not been closed since.
        if (!InstallWindowGrace.isActive(prefs, nowMs)) return false
        // During scheduled hours only isScheduledActive decides, so a manual-open marker cannot
        // override a dismissal made in hours.
        if (isInHours(nowMs, zone)) return false   // in-hours is auto-window; short-circuit
        if (prefs.installWindowManuallyOpenedDayStartMs != dayStartMs(nowMs, zone)) return false
        if (isTemporarilyClosed(prefs, nowMs, zone)) return false
        return true
    }

    fun isActive(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Boolean = isScheduledActive(prefs, nowMs, zone) || isManuallyOpened(prefs, nowMs, zone)

    /**
     * True when an install-grace window is active, as opposed to only the
     * scheduled maintenance hours.
     */
    fun isInstallGraceActive(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean = InstallWindowGrace.isActive(prefs, nowMs)

    /**
     * Needs both the locked-in flag and a dismissal for the current day; dismissal alone can still
     * be reopened.
     */
    fun isPermanentlyClosedToday(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Boolean = prefs.installWindowGraceLockedIn && isDismissedForToday(prefs, nowMs, zone)

    fun canReopen(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Boolean = shouldOfferReopen(prefs, nowMs, zone)

    fun shouldOfferReopen(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        // Reopen is offered only when the window is closed and the period (hours or grace) is
        // still running.
        if (isActive(prefs, nowMs, zone)) return false
        if (isPermanentlyClosedToday(prefs, nowMs, zone)) return false
        return isInWindowPeriod(prefs, nowMs, zone)
    }

    fun remainingMs(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Long = periodRemainingMs(prefs, nowMs, zone)

    fun periodRemainingMs(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): Long {
        if (isInHours(nowMs, zone)) {
            // Same local date at 11:00; since the hour is 6..10 this is always later today. For
            // example, 09:30 leaves 5,400,000 ms.
            val end = Instant.ofEpochMilli(nowMs)
                .atZone(zone)
                .withHour(BlockerSettings.WORK_END_HOUR)
                .withMinute(0)
                .withSecond(0)
                .withNano(0)
                .toInstant()
                .toEpochMilli()
            return (end - nowMs).coerceAtLeast(0)
        }
        // Outside the hours, report the remaining install-grace time as the
        // period remaining.
        if (InstallWindowGrace.isActive(prefs, nowMs)) {
            // Outside the hours the grace time remaining is used instead.
            return InstallWindowGrace.remainingMs(prefs, nowMs)
        }
        return 0L
    }

    /** Closes the window for today, while it is within its period. */
    fun testClose(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ) {
        // Outside both the hours and the grace period, this does nothing.
        if (!isInWindowPeriod(prefs, nowMs, zone)) return
        prefs.markMaintenanceWindowTestClosedToday(dayStartMs(nowMs, zone))
    }

    fun reopen(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ) {
        // Same guard as the offer, so a permanently closed or already active window is left
        // unchanged.
        if (!shouldOfferReopen(prefs, nowMs, zone)) return

        val dayStart = dayStartMs(nowMs, zone)

        prefs.clearMaintenanceWindowClosedForToday()

        // Stamp the manual-open marker only when the reopen happens during the
        // install-grace period outside the regular in-hours window.
        if (!isInHours(nowMs, zone) && InstallWindowGrace.isActive(prefs, nowMs)) {
            prefs.installWindowManuallyOpenedDayStartMs = dayStart
        }
    }

    fun dismissForToday(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ) {
        val dayStart = dayStartMs(nowMs, zone)
        prefs.maintenanceWindowDismissedDayStartMs = dayStart
        // Dismissal also sets the temporary close, so both checks match for the rest of this quota
        // day.
        prefs.maintenanceWindowTemporarilyClosedDayStartMs = dayStart
    }
}
