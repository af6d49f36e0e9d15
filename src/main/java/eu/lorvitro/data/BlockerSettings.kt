/*
 * Holds the defaults and allowed choices for blocker settings, plus time helpers for The Window.
 * Most window checks pass straight to MaintenanceWindow. The prefs variants call isActive or
 * remainingMs, and the hours-only variants call isInHours. The hours-only maintenanceRemainingMs
 * instead works out the time left from WORK_END_HOUR. Each time helper defaults to the current
 * clock and the system zone, so a caller can pass a fixed instant and zone instead.
 */
package eu.lorvitro.data

import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToInt

/** Shared defaults, option lists, and maintenance window helpers. */
object BlockerSettings {
    const val DEFAULT_VIG_PERCENT = 50
    const val DEFAULT_GRAIN_INTENSITY_PERCENT = 100
    const val DEFAULT_GRAIN_VCR_TRACKING_AMOUNT = 100
    const val DEFAULT_GRAIN_STUTTER_AMOUNT = 100
    const val DEFAULT_GOLDEN_PASS_MINUTES = 10
    const val DEFAULT_PASSES_PER_DAY = 2
    const val DEFAULT_MAX_BURST_MINUTES = 10
    const val DEFAULT_COUNTDOWN_SECONDS = 20

    /** Grain motion amounts snap to multiples of this step. */
    const val GRAIN_MOTION_STEP = 25
    /**
     * Upper clamp for snapGrainMotionAmount, and a multiple of GRAIN_MOTION_STEP, so a clamped
     * result still sits on the grid.
     */
    const val GRAIN_MOTION_MAX = 100

    /** Hours bounding The Window. */
    const val WORK_START_HOUR = 6
    /**
     * Used by the hours-only maintenanceRemainingMs as the wall-clock hour the window ends.
     */
    const val WORK_END_HOUR = 11

    val VIG_OPTIONS = listOf(25, 50, 75, 100)
    val GRAIN_INTENSITY_OPTIONS = listOf(0, 50, 75, 100, 125, 150)
    val GOLDEN_PASS_MINUTE_OPTIONS = listOf(5, 10, 15)
    val PASSES_PER_DAY_OPTIONS = listOf(1, 2, 3)
    val MAX_BURST_MINUTE_OPTIONS = listOf(5, 10, 15, 20)
    val COUNTDOWN_SECOND_OPTIONS = listOf(20, 30, 45, 60, 90, 120, 180, 300)

    /** Settings locked outside The Window (6–11 AM). */
    val LOCKED_OUTSIDE_WINDOW_TERMS = listOf(
        "Grayscale toggle",
        "Grain overlay intensity",
        "Grain stutter",
        "VCR tracking",
        "Apply to setting",
        "VIG",
        "Passes per day",
        "Pass duration",
        "Max tab run",
        "Launch hold"
    )

    /**
     * Puts each term on its own line as "• term" with no trailing newline, and an empty list gives
     * an empty string.
     */
    fun lockedOutsideWindowTermsBulleted(): String =
        LOCKED_OUTSIDE_WINDOW_TERMS.joinToString("\n") { "• $it" }

    /**
     * Rounds to the nearest step, then clamps: 40f gives 1.6, rounding to 2 and returning 50. 130f
     * gives 5.2, rounding to 5, which is 125 clamped to 100. Negative input gives 0.
     * Float.roundToInt throws on NaN.
     */
    fun snapGrainMotionAmount(value: Float): Int {
        return ((value / GRAIN_MOTION_STEP).roundToInt() * GRAIN_MOTION_STEP).coerceIn(0, GRAIN_MOTION_MAX)
    }

    /** Whether the maintenance window is active for these preferences. */
    fun isWorkingHours(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean = MaintenanceWindow.isActive(prefs, nowMs, zone)

    /** Whether the given time falls within the maintenance hours. */
    fun isWorkingHours(
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean = MaintenanceWindow.isInHours(nowMs, zone)

    /** Whether the maintenance window is active for these preferences. */
    fun isMaintenanceWindow(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean = MaintenanceWindow.isActive(prefs, nowMs, zone)

    /** Time remaining in the maintenance window. */
    fun maintenanceRemainingMs(
        prefs: BlockerPreferences,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long = MaintenanceWindow.remainingMs(prefs, nowMs, zone)

    /**
     * The hours in both labels are literal text, so they must be edited by hand if WORK_START_HOUR
     * or WORK_END_HOUR change.
     */
    fun maintenanceWindowLabel(): String = "The Window (6 AM–11 AM)"

    fun maintenanceWindowHoursLabel(): String = "6–11 AM"

    /** @see isWorkingHours(nowMs, zone) */
    fun isInMaintenanceHours(
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean = MaintenanceWindow.isInHours(nowMs, zone)

    /** @see isInMaintenanceHours(nowMs, zone) */
    fun isMaintenanceWindow(
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean = isInMaintenanceHours(nowMs, zone)

    /**
     * Finds the end by setting WORK_END_HOUR:00:00 on today's date in the given zone. For example,
     * 9:30 gives 11:00 minus 9:30, which is 5,400,000 ms. The result is clamped so it never goes
     * negative.
     */
    fun maintenanceRemainingMs(
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long {
        // Outside the hours there is no window to count down, so it returns zero before building a
        // time that may lie in the past.
        if (!isInMaintenanceHours(nowMs, zone)) return 0L
        val end = Instant.ofEpochMilli(nowMs)
            .atZone(zone)
            .withHour(WORK_END_HOUR)
            .withMinute(0)
            .withSecond(0)
            .withNano(0)
        return (end.toInstant().toEpochMilli() - nowMs).coerceAtLeast(0L)
    }

    /**
     * Builds the message from maintenanceWindowLabel, so the text follows any change to that
     * label.
     */
    fun maintenanceBypassMessage(blockedLabel: String): String =
        "Not while The Vig is armed. Come back during ${maintenanceWindowLabel()} — " +
            "settle accounts, change the lists, remove the app if you must."
}
