/*
 * Keeps the blocker's targets, focus-session timing, penalty and golden-pass accounting,
 * maintenance-window state and user settings in one private SharedPreferences file. Each key is a
 * typed property that reads storage on every access and falls back to a fixed default when the key
 * is absent, so a removed key reads back as that default. Most writes use apply(), which updates
 * the in-memory map at once and writes to disk later; the pending countdown and maintenance-window
 * closure writes use commit(), which returns only after the disk write. User settings such as vig,
 * durations, grain and overlay have private setters and, apart from one-time migrations, are
 * written only by the trySet methods, which store a value only when MaintenanceWindow.isActive
 * reports true and the value is an allowed option. The clear and reset methods change several
 * related keys in a single edit, so a reader sees either the old group or the cleared one.
 */
package eu.lorvitro.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Nothing is cached in fields beyond the preferences handle, so every getter reflects the latest
 * write, including writes made through another instance that opened the same PREFS_NAME file.
 */
class BlockerPreferences(context: Context) {

    /**
     * applicationContext keeps this object from holding a short-lived Activity context, and
     * MODE_PRIVATE limits the file to this app.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Falls back to an empty set when the key is absent; per the SharedPreferences contract the
     * returned set must not be modified in place, so callers copy it before changing it.
     */
    var targetPackages: Set<String>
        get() = prefs.getStringSet(KEY_TARGET_PACKAGES, emptySet()) ?: emptySet()
        set(value) {
            // A fresh HashSet is stored so the saved value is a new object rather than the
            // caller's set; every set-valued property in this class writes the same way.
            prefs.edit().putStringSet(KEY_TARGET_PACKAGES, HashSet(value)).apply()
        }

    /**
     * Stored under its own key with the same empty-set fallback, independent of targetPackages.
     */
    var softTargetPackages: Set<String>
        get() = prefs.getStringSet(KEY_SOFT_TARGET_PACKAGES, emptySet()) ?: emptySet()
        set(value) {
            prefs.edit().putStringSet(KEY_SOFT_TARGET_PACKAGES, HashSet(value)).apply()
        }

    /**
     * Same storage pattern as the target sets; an absent key reads as an empty set.
     */
    var exemptListOverrides: Set<String>
        get() = prefs.getStringSet(KEY_EXEMPT_LIST_OVERRIDES, emptySet()) ?: emptySet()
        set(value) {
            prefs.edit().putStringSet(KEY_EXEMPT_LIST_OVERRIDES, HashSet(value)).apply()
        }

    /**
     * Reads false until something writes true, so a never-written key and an explicit false look
     * the same to callers.
     */
    var targetsInitialized: Boolean
        get() = prefs.getBoolean(KEY_TARGETS_INITIALIZED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_TARGETS_INITIALIZED, value).apply()
        }

    /** Tracks every user-installed package currently seen on this device. */
    var knownInstalledPackages: Set<String>
        get() = prefs.getStringSet(KEY_KNOWN_INSTALLED_PACKAGES, emptySet()) ?: emptySet()
        set(value) {
            // Replaces the whole set; there is no add or remove helper, so callers read, change a
            // copy and write the result back.
            prefs.edit().putStringSet(KEY_KNOWN_INSTALLED_PACKAGES, HashSet(value)).apply()
        }

    /** Marks which auto-denylist rule version has already been applied. */
    var autoAddPolicyVersion: Int
        get() = prefs.getInt(KEY_AUTO_ADD_POLICY_VERSION, 0)
        set(value) {
            // Reads 0 on a fresh install, so no rule version counts as applied until a caller
            // writes one.
            prefs.edit().putInt(KEY_AUTO_ADD_POLICY_VERSION, value).apply()
        }

    /**
     * Reads 0 when unset; both clearBurst and emergencyReset remove the key, which makes it read 0
     * again.
     */
    var burstStartMs: Long
        get() = prefs.getLong(KEY_BURST_START_MS, 0L)
        set(value) {
            prefs.edit().putLong(KEY_BURST_START_MS, value).apply()
        }

    /** Accumulated hard-tier foreground time. */
    var hardDebtMs: Long
        get() = prefs.getLong(KEY_HARD_DEBT_MS, 0L)
        set(value) {
            // Removed by clearBurst, but emergencyReset leaves it unchanged.
            prefs.edit().putLong(KEY_HARD_DEBT_MS, value).apply()
        }

    /**
     * Removed by both clearBurst and emergencyReset, after which it reads 0.
     */
    var lastTargetForegroundMs: Long
        get() = prefs.getLong(KEY_LAST_TARGET_FOREGROUND_MS, 0L)
        set(value) {
            prefs.edit().putLong(KEY_LAST_TARGET_FOREGROUND_MS, value).apply()
        }

    /** Package contributing to the currently running focus clock/debt (hard or soft). */
    var activeTargetPackage: String?
        get() = prefs.getString(KEY_ACTIVE_TARGET_PACKAGE, null)
        set(value) {
            // Writing null through putString removes the key under the SharedPreferences contract,
            // so the getter then returns null.
            prefs.edit().putString(KEY_ACTIVE_TARGET_PACKAGE, value).apply()
        }

    /**
     * clearBurst writes false here explicitly rather than removing the key; emergencyReset does
     * not touch it.
     */
    var inTargetForeground: Boolean
        get() = prefs.getBoolean(KEY_IN_TARGET_FOREGROUND, false)
        set(value) {
            prefs.edit().putBoolean(KEY_IN_TARGET_FOREGROUND, value).apply()
        }

    /** True once the user opens a marked target into the launch grace window. */
    var launchSessionActive: Boolean
        get() = prefs.getBoolean(KEY_LAUNCH_SESSION_ACTIVE, false)
        set(value) {
            // Set to false by clearLaunchSession and by emergencyReset.
            prefs.edit().putBoolean(KEY_LAUNCH_SESSION_ACTIVE, value).apply()
        }

    /**
     * True once this opened marked-app session has paid the hard-session open
     * vig. Defaults to true when unset.
     */
    var sessionHardEntryPaid: Boolean
        get() = prefs.getBoolean(KEY_SESSION_HARD_ENTRY_PAID, true)
        set(value) {
            // Because an absent key reads true, removing it, as clearLaunchSession does, marks the
            // session as paid; only an explicit write of false makes a session read as unpaid.
            prefs.edit().putBoolean(KEY_SESSION_HARD_ENTRY_PAID, value).apply()
        }

    /**
     * True once the user has re-opened a target app after the first hard launch-grace
     * session.
     */
    var launchHoldSatisfied: Boolean
        get() = prefs.getBoolean(KEY_LAUNCH_HOLD_SATISFIED, false)
        /**
         * Writable only from within this module; clearLaunchHold removes the key so it reads false
         * again.
         */
        internal set(value) {
            prefs.edit().putBoolean(KEY_LAUNCH_HOLD_SATISFIED, value).apply()
        }

    /**
     * Reads 0 after clearLaunchSession or emergencyReset removes it.
     */
    var lastMarkedForegroundMs: Long
        get() = prefs.getLong(KEY_LAST_MARKED_FOREGROUND_MS, 0L)
        set(value) {
            prefs.edit().putLong(KEY_LAST_MARKED_FOREGROUND_MS, value).apply()
        }

    /**
     * One edit, so the three keys change together: afterwards launchSessionActive reads false,
     * lastMarkedForegroundMs reads 0 and sessionHardEntryPaid reads true. launchHoldSatisfied is
     * left for clearLaunchHold.
     */
    fun clearLaunchSession() {
        prefs.edit()
            .putBoolean(KEY_LAUNCH_SESSION_ACTIVE, false)
            .remove(KEY_LAST_MARKED_FOREGROUND_MS)
            .remove(KEY_SESSION_HARD_ENTRY_PAID)
            .apply()
    }

    /**
     * Removing the key gives the same read result as writing false, since the getter's default is
     * false.
     */
    fun clearLaunchHold() {
        prefs.edit()
            .remove(KEY_LAUNCH_HOLD_SATISFIED)
            .apply()
    }

    // ==================== Full Disable ====================

    var fullDisableUntilMs: Long
        get() = prefs.getLong(KEY_FULL_DISABLE_UNTIL_MS, 0L)
        set(value) {
            // Holds a wall-clock end time; the default 0 means no disable is in effect.
            prefs.edit().putLong(KEY_FULL_DISABLE_UNTIL_MS, value).apply()
        }

    /**
     * Strict comparison: with an end of 1_000 and nowMs of 1_000 this returns false, and the
     * default 0 is inactive for any positive nowMs. The default argument is
     * System.currentTimeMillis, so a change to the device clock moves the answer.
     */
    fun isFullDisableActive(nowMs: Long = System.currentTimeMillis()): Boolean =
        fullDisableUntilMs > nowMs

    // ==================== Monotonic Clock Anchor ====================

    val clockAnchorWallMs: Long get() = prefs.getLong(KEY_CLOCK_ANCHOR_WALL_MS, 0L)
    /**
     * Both anchor values read 0 until setClockAnchor runs; neither has its own setter.
     */
    val clockAnchorElapsedMs: Long get() = prefs.getLong(KEY_CLOCK_ANCHOR_ELAPSED_MS, 0L)

    /**
     * Writes the wall and elapsed values in one edit so they are always stored as a pair taken
     * together.
     */
    fun setClockAnchor(wallMs: Long, elapsedMs: Long) {
        prefs.edit()
            .putLong(KEY_CLOCK_ANCHOR_WALL_MS, wallMs)
            .putLong(KEY_CLOCK_ANCHOR_ELAPSED_MS, elapsedMs)
            .apply()
    }

    // ==================== Penalty ====================

    var penaltyEndMs: Long
        get() = prefs.getLong(KEY_PENALTY_END_MS, 0L)
        set(value) {
            // Zeroed by emergencyReset.
            prefs.edit().putLong(KEY_PENALTY_END_MS, value).apply()
        }

    /**
     * emergencyReset does not touch this value; it is separate from collectionPausedRemainingMs,
     * which the reset zeroes.
     */
    var lockoutRemainingMs: Long
        get() = prefs.getLong(KEY_LOCKOUT_REMAINING_MS, 0L)
        set(value) {
            prefs.edit().putLong(KEY_LOCKOUT_REMAINING_MS, value).apply()
        }

    /**
     * Remaining duration of the interrupted lockout while a collection window
     * is open. Kept separate from [lockoutRemainingMs].
     */
    var collectionPausedRemainingMs: Long
        get() = prefs.getLong(KEY_COLLECTION_PAUSED_REMAINING_MS, 0L)
        set(value) {
            // Zeroed by emergencyReset.
            prefs.edit().putLong(KEY_COLLECTION_PAUSED_REMAINING_MS, value).apply()
        }

    /** The collection ledger as JSON. */
    var collectionLedgerJson: String
        get() = prefs.getString(KEY_COLLECTION_LEDGER, "[]") ?: "[]"
        set(value) {
            // The string is not parsed here; the default "[]" matches what emergencyReset writes,
            // so a reset ledger and a fresh install read the same.
            prefs.edit().putString(KEY_COLLECTION_LEDGER, value).apply()
        }

    /**
     * Audit trail for vig mutations, stored as JSON. Separate from
     * [collectionLedgerJson].
     */
    var vigAuditJson: String
        get() = prefs.getString(KEY_VIG_AUDIT_JSON, "{}") ?: "{}"
        set(value) {
            // Defaults to "{}", a JSON object rather than the array used by the ledger;
            // emergencyReset leaves it unchanged.
            prefs.edit().putString(KEY_VIG_AUDIT_JSON, value).apply()
        }

    // ==================== Walk-Away Setup Slot ====================

    /**
     * The one-at-a-time walk-away setup slot: the type (hard/soft) of the tier
     * currently sitting in its pre-burst setup window, or 0 when the slot is free.
     */
    var walkAwayPendingType: Int
        get() = prefs.getInt(KEY_WALK_AWAY_PENDING_TYPE, 0)
        set(value) {
            // Setting this and walkAwayPendingStartedMs takes two separate apply() edits, and
            // emergencyReset clears neither.
            prefs.edit().putInt(KEY_WALK_AWAY_PENDING_TYPE, value).apply()
        }

    /** Wall-clock millis at which [walkAwayPendingType] was set; 0 when free. */
    var walkAwayPendingStartedMs: Long
        get() = prefs.getLong(KEY_WALK_AWAY_PENDING_STARTED_MS, 0L)
        set(value) {
            // Written independently of walkAwayPendingType, so callers set both to keep them
            // consistent.
            prefs.edit().putLong(KEY_WALK_AWAY_PENDING_STARTED_MS, value).apply()
        }

    /**
     * Day-window re-hide state, keyed by the calendar day it was dismissed on
     * rather than a raw timestamp.
     */
    var maintenanceWindowDismissedDayStartMs: Long
        get() = prefs.getLong(KEY_MAINTENANCE_WINDOW_DISMISSED_DAY_START_MS, 0L)
        set(value) {
            // Written as 0 by clearMaintenanceWindowClosedForToday,
            // markMaintenanceWindowTestClosedToday and emergencyReset.
            prefs.edit().putLong(KEY_MAINTENANCE_WINDOW_DISMISSED_DAY_START_MS, value).apply()
        }

    /** Last calendar day the user manually opened the install window. */
    var installWindowManuallyOpenedDayStartMs: Long
        get() = prefs.getLong(KEY_INSTALL_WINDOW_MANUALLY_OPENED_DAY_START_MS, 0L)
        set(value) {
            // Reads 0 until a day is recorded; no method in this class resets it.
            prefs.edit().putLong(KEY_INSTALL_WINDOW_MANUALLY_OPENED_DAY_START_MS, value).apply()
        }

    /** Last calendar day the maintenance window was temporarily closed; written synchronously. */
    var maintenanceWindowTemporarilyClosedDayStartMs: Long
        get() = prefs.getLong(KEY_MAINTENANCE_WINDOW_TEMPORARILY_CLOSED_DAY_START_MS, 0L)
        set(value) {
            prefs.edit().putLong(KEY_MAINTENANCE_WINDOW_TEMPORARILY_CLOSED_DAY_START_MS, value).commit()
        }

    /**
     * Zeroes the dismissed and temporarily-closed days in one commit, so both are on disk before
     * the call returns.
     */
    fun clearMaintenanceWindowClosedForToday() {
        prefs.edit()
            .putLong(KEY_MAINTENANCE_WINDOW_DISMISSED_DAY_START_MS, 0L)
            .putLong(KEY_MAINTENANCE_WINDOW_TEMPORARILY_CLOSED_DAY_START_MS, 0L)
            .commit()
    }

    /**
     * Records dayStartMs as the closed day and resets the dismissed day to 0 in the same commit;
     * nothing here rounds dayStartMs to the start of a day, so the caller must pass a day-start
     * value.
     */
    fun markMaintenanceWindowTestClosedToday(dayStartMs: Long) {
        prefs.edit()
            .putLong(KEY_MAINTENANCE_WINDOW_TEMPORARILY_CLOSED_DAY_START_MS, dayStartMs)
            .putLong(KEY_MAINTENANCE_WINDOW_DISMISSED_DAY_START_MS, 0L)
            .commit()
    }

    // ==================== Golden Pass ====================

    var goldenPassEndMs: Long
        get() = prefs.getLong(KEY_GOLDEN_PASS_END_MS, 0L)
        set(value) {
            // Zeroed by emergencyReset.
            prefs.edit().putLong(KEY_GOLDEN_PASS_END_MS, value).apply()
        }

    /**
     * Stored under the golden_pass_used_day_start_ms key; migratePassQuotaIfNeeded compares it
     * with GoldenPass.dayStartMs(nowMs) to decide whether a pass was used today.
     */
    var goldenPassPassDayStartMs: Long
        get() = prefs.getLong(KEY_GOLDEN_PASS_USED_DAY_START_MS, 0L)
        set(value) {
            prefs.edit().putLong(KEY_GOLDEN_PASS_USED_DAY_START_MS, value).apply()
        }

    /**
     * This class never rolls the count over at a day change; emergencyReset sets it to 0, and the
     * quota migration may raise it to 1.
     */
    var goldenPassPassesUsedToday: Int
        get() = prefs.getInt(KEY_GOLDEN_PASS_PASSES_USED_TODAY, 0)
        set(value) {
            prefs.edit().putInt(KEY_GOLDEN_PASS_PASSES_USED_TODAY, value).apply()
        }

    /**
     * Read-only outside the class and falls back to BlockerSettings.DEFAULT_PASSES_PER_DAY until
     * trySetPassesPerDay stores a value.
     */
    val passesPerDay: Int
        get() = prefs.getInt(KEY_PASSES_PER_DAY, BlockerSettings.DEFAULT_PASSES_PER_DAY)

    /**
     * Private, so the only writer is trySetPassesPerDay, which checks the window and the option
     * list first.
     */
    private fun setPassesPerDay(value: Int) {
        prefs.edit().putInt(KEY_PASSES_PER_DAY, value).apply()
    }

    /** Forward-banked golden-pass time. */
    var goldenPassBankedMs: Long
        get() = prefs.getLong(KEY_GOLDEN_PASS_BANKED_MS, 0L)
        set(value) {
            // Zeroed both by the quota migration and by emergencyReset.
            prefs.edit().putLong(KEY_GOLDEN_PASS_BANKED_MS, value).apply()
        }

    var knownPackageUpdateMs: Long
        get() = prefs.getLong(KEY_KNOWN_PACKAGE_UPDATE_MS, 0L)
        set(value) {
            // Plain timestamp defaulting to 0; no clear or reset method here touches it.
            prefs.edit().putLong(KEY_KNOWN_PACKAGE_UPDATE_MS, value).apply()
        }

    /** When this pass session began. */
    var goldenPassSessionStartMs: Long
        get() = prefs.getLong(KEY_GOLDEN_PASS_SESSION_START_MS, 0L)
        set(value) {
            // Removed by emergencyReset, after which it reads 0.
            prefs.edit().putLong(KEY_GOLDEN_PASS_SESSION_START_MS, value).apply()
        }

    var goldenPassLastActivityMs: Long
        get() = prefs.getLong(KEY_GOLDEN_PASS_LAST_ACTIVITY_MS, 0L)
        set(value) {
            prefs.edit().putLong(KEY_GOLDEN_PASS_LAST_ACTIVITY_MS, value).apply()
        }

    /**
     * emergencyReset writes false here, removes the session start, last activity and session
     * duration, and zeroes the lockout end and lockout duration.
     */
    var goldenPassIsSecondHalf: Boolean
        get() = prefs.getBoolean(KEY_GOLDEN_PASS_IS_SECOND_HALF, false)
        set(value) {
            prefs.edit().putBoolean(KEY_GOLDEN_PASS_IS_SECOND_HALF, value).apply()
        }

    /**
     * Reads 0 when no lockout end has been recorded.
     */
    var goldenPassLockoutEndMs: Long
        get() = prefs.getLong(KEY_GOLDEN_PASS_LOCKOUT_END_MS, 0L)
        set(value) {
            prefs.edit().putLong(KEY_GOLDEN_PASS_LOCKOUT_END_MS, value).apply()
        }

    var goldenPassSessionDurationMs: Long
        get() = prefs.getLong(KEY_GOLDEN_PASS_SESSION_DURATION_MS, 0L)
        set(value) {
            prefs.edit().putLong(KEY_GOLDEN_PASS_SESSION_DURATION_MS, value).apply()
        }

    var goldenPassLockoutDurationMs: Long
        get() = prefs.getLong(KEY_GOLDEN_PASS_LOCKOUT_DURATION_MS, 0L)
        set(value) {
            prefs.edit().putLong(KEY_GOLDEN_PASS_LOCKOUT_DURATION_MS, value).apply()
        }

    /**
     * Package currently sitting in the per-app pre-burst countdown, or null when
     * no countdown is pending. Set together with its start and duration by
     * [commitPendingCountdown].
     */
    var pendingCountdownPackage: String?
        get() = prefs.getString(KEY_PENDING_COUNTDOWN_PACKAGE, null)
        private set(value) { prefs.edit().putString(KEY_PENDING_COUNTDOWN_PACKAGE, value).apply() }

    /**
     * Reads 0 both before any countdown and after clearPendingCountdown, so check
     * pendingCountdownPackage for null to tell whether a countdown is pending.
     */
    var pendingCountdownStartMs: Long
        get() = prefs.getLong(KEY_PENDING_COUNTDOWN_START_MS, 0L)
        private set(value) { prefs.edit().putLong(KEY_PENDING_COUNTDOWN_START_MS, value).apply() }

    var pendingCountdownDurationMs: Long
        get() = prefs.getLong(KEY_PENDING_COUNTDOWN_DURATION_MS, 0L)
        private set(value) { prefs.edit().putLong(KEY_PENDING_COUNTDOWN_DURATION_MS, value).apply() }

    /**
     * Records a pending per-app pre-burst countdown in one edit, written
     * synchronously with `commit()`.
     */
    fun commitPendingCountdown(packageName: String, startMs: Long, durationMs: Long) {
        // All three values go into one edit and commit, so they reach disk together and a reader
        // never sees a package paired with a start or duration from an earlier countdown.
        prefs.edit()
            .putString(KEY_PENDING_COUNTDOWN_PACKAGE, packageName)
            .putLong(KEY_PENDING_COUNTDOWN_START_MS, startMs)
            .putLong(KEY_PENDING_COUNTDOWN_DURATION_MS, durationMs)
            .commit()
    }

    /**
     * Removes all three keys in one commit; afterwards the package reads null and both longs read
     * 0. emergencyReset does not touch these keys.
     */
    fun clearPendingCountdown() {
        prefs.edit()
            .remove(KEY_PENDING_COUNTDOWN_PACKAGE)
            .remove(KEY_PENDING_COUNTDOWN_START_MS)
            .remove(KEY_PENDING_COUNTDOWN_DURATION_MS)
            .commit()
    }

    /**
     * Ends the current burst in one apply edit; launch-session, penalty and golden-pass keys are
     * not touched.
     */
    fun clearBurst() {
        prefs.edit()
            .remove(KEY_BURST_START_MS)
            .remove(KEY_HARD_DEBT_MS)
            .remove(KEY_LAST_TARGET_FOREGROUND_MS)
            .remove(KEY_ACTIVE_TARGET_PACKAGE)
            .putBoolean(KEY_IN_TARGET_FOREGROUND, false)
            .apply()
    }

    /**
     * Delegates entirely to CollectionLedger.clearAll with this instance, which decides which keys
     * are cleared.
     */
    fun clearPenalty() {
        CollectionLedger.clearAll(this)
    }

    // ==================== Enforcement ====================

    var enforcementArmed: Boolean
        get() = prefs.getBoolean(KEY_ENFORCEMENT_ARMED, false)
        set(value) {
            // emergencyReset writes false here.
            prefs.edit().putBoolean(KEY_ENFORCEMENT_ARMED, value).apply()
        }

    var pendingReinstate: Boolean
        get() = prefs.getBoolean(KEY_PENDING_REINSTATE, false)
        set(value) {
            // emergencyReset writes true here in the same edit that disarms enforcement.
            prefs.edit().putBoolean(KEY_PENDING_REINSTATE, value).apply()
        }

    /**
     * Stored under the key string "emergency_stop_dismissed"; changing that string would make
     * existing installs read false.
     */
    var installWindowGraceLockedIn: Boolean
        get() = prefs.getBoolean(KEY_EMERGENCY_STOP_DISMISSED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_EMERGENCY_STOP_DISMISSED, value).apply()
        }

    /** Wall-clock time when the current install window grace ends. */
    var installWindowGraceEndMs: Long
        get() = prefs.getLong(KEY_INSTALL_WINDOW_GRACE_END_MS, 0L)
        set(value) {
            // Not reset by emergencyReset.
            prefs.edit().putLong(KEY_INSTALL_WINDOW_GRACE_END_MS, value).apply()
        }

    // ==================== Gamification ====================

    var vigPercent: Int
        get() = prefs.getInt(KEY_VIG_PERCENT, BlockerSettings.DEFAULT_VIG_PERCENT)
        /**
         * Private, so writes go through trySetVigPercent; until then it reads
         * BlockerSettings.DEFAULT_VIG_PERCENT.
         */
        private set(value) {
            prefs.edit().putInt(KEY_VIG_PERCENT, value).apply()
        }

    /** Golden pass length. Defaults to 10 minutes. */
    var goldenPassDurationMs: Long
        get() = prefs.getLong(KEY_GOLDEN_PASS_DURATION_MS, BlockerSettings.DEFAULT_GOLDEN_PASS_MINUTES * MS_PER_MINUTE)
        /**
         * Written by trySetGoldenPassMinutes and migratePassQuotaIfNeeded; the default is
         * recomputed on each read as the default minutes times MS_PER_MINUTE.
         */
        private set(value) {
            prefs.edit().putLong(KEY_GOLDEN_PASS_DURATION_MS, value).apply()
        }

    /**
     * The default is minutes times 60_000, so a default of 15 minutes would read as 900_000; only
     * trySetMaxBurstMinutes writes a value.
     */
    var maxBurstMs: Long
        get() = prefs.getLong(KEY_MAX_BURST_MS, BlockerSettings.DEFAULT_MAX_BURST_MINUTES * MS_PER_MINUTE)
        private set(value) {
            prefs.edit().putLong(KEY_MAX_BURST_MS, value).apply()
        }

    /**
     * The default is seconds times 1_000, so a default of 10 seconds would read as 10_000; only
     * trySetCountdownSeconds writes a value.
     */
    var countdownMs: Long
        get() = prefs.getLong(KEY_COUNTDOWN_MS, BlockerSettings.DEFAULT_COUNTDOWN_SECONDS * MS_PER_SECOND)
        private set(value) {
            prefs.edit().putLong(KEY_COUNTDOWN_MS, value).apply()
        }

    // ==================== Grain Appearance ====================

    var grainIntensityPercent: Int
        get() = prefs.getInt(KEY_GRAIN_INTENSITY_PERCENT, BlockerSettings.DEFAULT_GRAIN_INTENSITY_PERCENT)
        /**
         * Written only by trySetGrainIntensityPercent, which requires a value from
         * BlockerSettings.GRAIN_INTENSITY_OPTIONS.
         */
        private set(value) {
            prefs.edit().putInt(KEY_GRAIN_INTENSITY_PERCENT, value).apply()
        }

    /** Stutter strength slider. 0 means off and 100 means full. */
    var grainStutterAmount: Int
        get() {
            // The legacy conversion runs first so the first read after an upgrade returns the
            // converted 0 or 100 instead of the default; apply() updates the in-memory map at
            // once, so the read below already sees it.
            migrateGrainMotionAmountsIfNeeded()
            // Whatever is stored is clamped on read: a stored 130 reads as 100 and -5 reads as 0.
            return prefs.getInt(KEY_GRAIN_STUTTER_AMOUNT, BlockerSettings.DEFAULT_GRAIN_STUTTER_AMOUNT).coerceIn(0, 100)
        }
        private set(value) {
            // Clamped again on write, although trySetGrainStutterAmount already rejects values
            // outside 0..100.
            prefs.edit().putInt(KEY_GRAIN_STUTTER_AMOUNT, value.coerceIn(0, 100)).apply()
        }

    /** VCR tracking strength slider. 0 means off and 100 means full. */
    var grainVcrTrackingAmount: Int
        get() {
            // Same migrate-then-read order as grainStutterAmount, for the VCR tracking key.
            migrateGrainMotionAmountsIfNeeded()
            return prefs.getInt(KEY_GRAIN_VCR_TRACKING_AMOUNT, BlockerSettings.DEFAULT_GRAIN_VCR_TRACKING_AMOUNT).coerceIn(0, 100)
        }
        private set(value) {
            prefs.edit().putInt(KEY_GRAIN_VCR_TRACKING_AMOUNT, value.coerceIn(0, 100)).apply()
        }

    // ==================== Grayscale ====================

    var grayscaleEnabled: Boolean
        get() = prefs.getBoolean(KEY_GRAYSCALE_ENABLED, true)
        /**
         * Reads true until trySetGrayscaleEnabled stores false.
         */
        private set(value) {
            prefs.edit().putBoolean(KEY_GRAYSCALE_ENABLED, value).apply()
        }

    /** Which apps get the overlay: "all", "marked", or "hard_marked". */
    var applyOverlayTo: String
        get() = prefs.getString(KEY_APPLY_OVERLAY_TO, "marked") ?: "marked"
        /**
         * The getter returns any stored string without checking it; only trySetApplyOverlayTo
         * limits writes to the three listed values.
         */
        private set(value) {
            prefs.edit().putString(KEY_APPLY_OVERLAY_TO, value).apply()
        }

    // ==================== Boot Storm Detection ====================

    /** Wall-clock time of the most recently recorded boot (or 0 if none recorded). */
    var lastBootCompletedMs: Long
        get() = prefs.getLong(KEY_LAST_BOOT_COMPLETED_MS, 0L)
        /**
         * Writable only within the module; reads 0 until a boot is recorded.
         */
        internal set(value) {
            prefs.edit().putLong(KEY_LAST_BOOT_COMPLETED_MS, value).apply()
        }

    /** Boot count for the current local day. */
    var bootCountToday: Int
        get() = prefs.getInt(KEY_BOOT_COUNT_TODAY, 0)
        /**
         * This class never resets the count at a day boundary; bootCountDayStartMs records which
         * day the count belongs to.
         */
        internal set(value) {
            prefs.edit().putInt(KEY_BOOT_COUNT_TODAY, value).apply()
        }

    /** The day-start millis that [bootCountToday] is counting toward. */
    var bootCountDayStartMs: Long
        get() = prefs.getLong(KEY_BOOT_COUNT_DAY_START_MS, 0L)
        /**
         * Written separately from bootCountToday, so the two are updated in separate apply()
         * edits.
         */
        internal set(value) {
            prefs.edit().putLong(KEY_BOOT_COUNT_DAY_START_MS, value).apply()
        }

    // ==================== Device-Specific Prompts ====================

    /** True after the user confirms Xiaomi/MIUI autostart allowance. */
    var xiaomiAutostartConfirmed: Boolean
        get() = prefs.getBoolean(KEY_XIAOMI_AUTOSTART_CONFIRMED, false)
        set(value) {
            // This and the other device-prompt confirmations read false until set, and
            // emergencyReset leaves all of them unchanged.
            prefs.edit().putBoolean(KEY_XIAOMI_AUTOSTART_CONFIRMED, value).apply()
        }

    /** True after the user confirms Samsung's "Put unused apps to sleep" setup. */
    var samsungNeverSleepingAppsConfirmed: Boolean
        get() = prefs.getBoolean(KEY_SAMSUNG_NEVER_SLEEPING_APPS_CONFIRMED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_SAMSUNG_NEVER_SLEEPING_APPS_CONFIRMED, value).apply()
        }

    /** Acknowledgment that this device isn't a recognized enforcement-tuned platform. */
    var unsupportedDeviceInstructionsConfirmed: Boolean
        get() = prefs.getBoolean(KEY_UNSUPPORTED_DEVICE_INSTRUCTIONS_CONFIRMED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_UNSUPPORTED_DEVICE_INSTRUCTIONS_CONFIRMED, value).apply()
        }

    // ==================== Appearance ====================

    var colorScheme: String
        get() = prefs.getString(KEY_COLOR_SCHEME, "dark") ?: "dark"
        set(value) {
            // Any string is accepted and stored; the default "dark" is returned when the key is
            // absent.
            prefs.edit().putString(KEY_COLOR_SCHEME, value).apply()
        }

    // ==================== Safe Setters ====================

    fun trySetVigPercent(value: Int, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Both conditions must hold: MaintenanceWindow.isActive must report true for nowMs and the
        // value must be in BlockerSettings.VIG_OPTIONS; otherwise nothing is stored and the method
        // returns false.
        if (MaintenanceWindow.isActive(this, nowMs) && value in BlockerSettings.VIG_OPTIONS) {
            vigPercent = value
            return true
        }
        return false
    }

    fun trySetGoldenPassMinutes(minutes: Int, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (MaintenanceWindow.isActive(this, nowMs) && minutes in BlockerSettings.GOLDEN_PASS_MINUTE_OPTIONS) {
            // Int minutes times the Long constant yields a Long, so 30 minutes stores 1_800_000
            // without Int overflow.
            goldenPassDurationMs = minutes * MS_PER_MINUTE
            return true
        }
        return false
    }

    /**
     * The same gate as the other trySet methods, written as two early returns: the window is
     * checked before the option list.
     */
    fun trySetPassesPerDay(count: Int, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (!MaintenanceWindow.isActive(this, nowMs)) return false
        if (count !in BlockerSettings.PASSES_PER_DAY_OPTIONS) return false
        setPassesPerDay(count)
        return true
    }

    /**
     * One-time migration to the passes-per-day quota model, gated by a flag.
     * Snaps an off-option session length to 10 min, counts today's pass as used
     * if one was recorded today with none counted, and clears banked time.
     */
    internal fun migratePassQuotaIfNeeded(nowMs: Long = System.currentTimeMillis()) {
        // The flag is checked first, so once it is stored every later call returns at once.
        if (prefs.getBoolean(KEY_PASS_QUOTA_MIGRATED, false)) return
        // Integer division truncates, so a stored 630_000 ms gives 10 and 59_999 ms gives 0.
        val minutes = (goldenPassDurationMs / MS_PER_MINUTE).toInt()
        // Any length whose whole-minute value is not an allowed option is replaced by the default
        // minutes converted to milliseconds.
        if (minutes !in BlockerSettings.GOLDEN_PASS_MINUTE_OPTIONS) {
            goldenPassDurationMs = BlockerSettings.DEFAULT_GOLDEN_PASS_MINUTES * MS_PER_MINUTE
        }
        val today = GoldenPass.dayStartMs(nowMs)
        // The count becomes 1 only when the recorded pass day is today and nothing is counted yet;
        // a count above 0 or a pass from an earlier day is left alone.
        if (goldenPassPassDayStartMs == today && goldenPassPassesUsedToday == 0) {
            goldenPassPassesUsedToday = 1
        }
        // Banked time is dropped unconditionally under the quota model.
        goldenPassBankedMs = 0L
        // The flag is written after the adjustments, and each step either checks its condition or
        // overwrites, so running the body again before the flag is saved gives the same result.
        prefs.edit().putBoolean(KEY_PASS_QUOTA_MIGRATED, true).apply()
    }

    fun trySetMaxBurstMinutes(minutes: Int, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (MaintenanceWindow.isActive(this, nowMs) && minutes in BlockerSettings.MAX_BURST_MINUTE_OPTIONS) {
            // 20 minutes stores 1_200_000.
            maxBurstMs = minutes * MS_PER_MINUTE
            return true
        }
        return false
    }

    fun trySetCountdownSeconds(seconds: Int, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (MaintenanceWindow.isActive(this, nowMs) && seconds in BlockerSettings.COUNTDOWN_SECOND_OPTIONS) {
            // 10 seconds stores 10_000.
            countdownMs = seconds * MS_PER_SECOND
            return true
        }
        return false
    }

    fun trySetGrainIntensityPercent(value: Int, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Accepts only values in BlockerSettings.GRAIN_INTENSITY_OPTIONS while the window is
        // active.
        if (MaintenanceWindow.isActive(this, nowMs) && value in BlockerSettings.GRAIN_INTENSITY_OPTIONS) {
            grainIntensityPercent = value
            return true
        }
        return false
    }

    fun trySetGrainStutterAmount(value: Int, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Checks 0..100 here so an out-of-range value returns false rather than being clamped by
        // the setter.
        if (MaintenanceWindow.isActive(this, nowMs) && value in 0..100) {
            grainStutterAmount = value
            return true
        }
        return false
    }

    fun trySetGrainVcrTrackingAmount(value: Int, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (MaintenanceWindow.isActive(this, nowMs) && value in 0..100) {
            grainVcrTrackingAmount = value
            return true
        }
        return false
    }

    fun trySetGrayscaleEnabled(enabled: Boolean, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Gated only by the window; either Boolean is accepted.
        if (MaintenanceWindow.isActive(this, nowMs)) {
            grayscaleEnabled = enabled
            return true
        }
        return false
    }

    fun trySetApplyOverlayTo(value: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        // The value must match one of the three lowercase strings exactly; "All" is rejected.
        if (MaintenanceWindow.isActive(this, nowMs) && value in listOf("all", "marked", "hard_marked")) {
            applyOverlayTo = value
            return true
        }
        return false
    }

    /** Converts the legacy on/off grain motion flags into 0/100 amounts. */
    private fun migrateGrainMotionAmountsIfNeeded() {
        // Converts only when the new amount key is missing and the legacy flag exists, so a slider
        // value already stored is never overwritten and a fresh install with neither key keeps the
        // default; a legacy flag of false becomes 0 and the flag key is removed.
        if (!prefs.contains(KEY_GRAIN_STUTTER_AMOUNT) && prefs.contains(KEY_GRAIN_STUTTER_ENABLED)) {
            // The default true is never used because contains() was just checked for this key.
            val enabled = prefs.getBoolean(KEY_GRAIN_STUTTER_ENABLED, true)
            prefs.edit()
                .putInt(KEY_GRAIN_STUTTER_AMOUNT, if (enabled) 100 else 0)
                .remove(KEY_GRAIN_STUTTER_ENABLED)
                .apply()
        }
        // Same one-way conversion for VCR tracking: a legacy true becomes 100, a legacy false
        // becomes 0.
        if (!prefs.contains(KEY_GRAIN_VCR_TRACKING_AMOUNT) && prefs.contains(KEY_GRAIN_VCR_TRACKING_ENABLED)) {
            val enabled = prefs.getBoolean(KEY_GRAIN_VCR_TRACKING_ENABLED, true)
            prefs.edit()
                .putInt(KEY_GRAIN_VCR_TRACKING_AMOUNT, if (enabled) 100 else 0)
                .remove(KEY_GRAIN_VCR_TRACKING_ENABLED)
                .apply()
        }
    }

    // ==================== Emergency Reset ====================

    /**
     * Emergency reset — resets runtime/accounting state and enforcement flags in
     * a single edit. Configuration settings (vig, targets, durations) are
     * preserved.
     */
    fun emergencyReset() {
        // Every listed key changes in one apply edit, so readers see either the old values or the
        // fully reset ones. Keys not listed keep their values, including hard debt, the
        // in-target-foreground flag, lockout remaining, the pending countdown, the walk-away slot,
        // the temporarily-closed day, the session hard-entry flag, full disable and the vig audit
        // JSON.
        prefs.edit()
            .putLong(KEY_PENALTY_END_MS, 0L)
            .putLong(KEY_COLLECTION_PAUSED_REMAINING_MS, 0L)
            .putString(KEY_COLLECTION_LEDGER, "[]")
            // Day-window reset to the not-yet-dismissed default.
            .putLong(KEY_MAINTENANCE_WINDOW_DISMISSED_DAY_START_MS, 0L)
            .putLong(KEY_GOLDEN_PASS_END_MS, 0L)
            .putLong(KEY_GOLDEN_PASS_BANKED_MS, 0L)
            .putInt(KEY_GOLDEN_PASS_PASSES_USED_TODAY, 0)
            .putLong(KEY_GOLDEN_PASS_LOCKOUT_END_MS, 0L)
            .putLong(KEY_GOLDEN_PASS_LOCKOUT_DURATION_MS, 0L)
            .remove(KEY_GOLDEN_PASS_SESSION_DURATION_MS)
            .remove(KEY_GOLDEN_PASS_SESSION_START_MS)
            .remove(KEY_GOLDEN_PASS_LAST_ACTIVITY_MS)
            .putBoolean(KEY_GOLDEN_PASS_IS_SECOND_HALF, false)
            .remove(KEY_BURST_START_MS)
            .remove(KEY_LAST_TARGET_FOREGROUND_MS)
            .remove(KEY_ACTIVE_TARGET_PACKAGE)
            .putBoolean(KEY_LAUNCH_SESSION_ACTIVE, false)
            .remove(KEY_LAST_MARKED_FOREGROUND_MS)
            .putBoolean(KEY_ENFORCEMENT_ARMED, false)
            .putBoolean(KEY_PENDING_REINSTATE, true)
            .apply()
    }

    /**
     * The key strings are the names stored on disk; renaming one leaves values under the old name
     * unread, and readers fall back to their defaults.
     */
    companion object {
        /**
         * Every instance opens this same file, so all instances share one set of stored values.
         */
        private const val PREFS_NAME = "blocker_prefs"

        private const val KEY_TARGET_PACKAGES = "target_packages"
        private const val KEY_SOFT_TARGET_PACKAGES = "soft_target_packages"
        private const val KEY_EXEMPT_LIST_OVERRIDES = "exempt_list_overrides"
        private const val KEY_TARGETS_INITIALIZED = "targets_initialized"
        private const val KEY_KNOWN_INSTALLED_PACKAGES = "known_installed_packages"
        private const val KEY_AUTO_ADD_POLICY_VERSION = "auto_add_policy_version"

        private const val KEY_BURST_START_MS = "burst_start_ms"
        private const val KEY_HARD_DEBT_MS = "hard_debt_ms"
        private const val KEY_LAST_TARGET_FOREGROUND_MS = "last_target_foreground_ms"
        private const val KEY_ACTIVE_TARGET_PACKAGE = "active_target_package"
        private const val KEY_IN_TARGET_FOREGROUND = "in_target_foreground"
        private const val KEY_LAUNCH_SESSION_ACTIVE = "launch_session_active"
        private const val KEY_SESSION_HARD_ENTRY_PAID = "session_hard_entry_paid"
        private const val KEY_LAUNCH_HOLD_SATISFIED = "launch_hold_satisfied"
        private const val KEY_LAST_MARKED_FOREGROUND_MS = "last_marked_foreground_ms"

        private const val KEY_FULL_DISABLE_UNTIL_MS = "full_disable_until_ms"

        private const val KEY_CLOCK_ANCHOR_WALL_MS = "clock_anchor_wall_ms"
        private const val KEY_CLOCK_ANCHOR_ELAPSED_MS = "clock_anchor_elapsed_ms"

        private const val KEY_PENALTY_END_MS = "penalty_end_ms"
        private const val KEY_LOCKOUT_REMAINING_MS = "lockout_remaining_ms"
        private const val KEY_COLLECTION_PAUSED_REMAINING_MS = "collection_paused_remaining_ms"
        private const val KEY_COLLECTION_LEDGER = "collection_ledger"
        private const val KEY_VIG_AUDIT_JSON = "vig_audit_json"

        private const val KEY_INSTALL_WINDOW_MANUALLY_OPENED_DAY_START_MS = "install_window_manually_opened_day_start_ms"

        private const val KEY_WALK_AWAY_PENDING_TYPE = "walk_away_pending_type"
        private const val KEY_WALK_AWAY_PENDING_STARTED_MS = "walk_away_pending_started_ms"

        private const val KEY_GOLDEN_PASS_END_MS = "golden_pass_end_ms"
        private const val KEY_GOLDEN_PASS_USED_DAY_START_MS = "golden_pass_used_day_start_ms"
        private const val KEY_GOLDEN_PASS_PASSES_USED_TODAY = "golden_pass_passes_used_today"
        private const val KEY_PASSES_PER_DAY = "passes_per_day"
        private const val KEY_GOLDEN_PASS_BANKED_MS = "golden_pass_banked_ms"
        private const val KEY_KNOWN_PACKAGE_UPDATE_MS = "known_package_update_ms"
        /**
         * Has no property; only migratePassQuotaIfNeeded reads and writes it.
         */
        private const val KEY_PASS_QUOTA_MIGRATED = "pass_quota_migrated"
        private const val KEY_GOLDEN_PASS_SESSION_START_MS = "golden_pass_session_start_ms"
        private const val KEY_GOLDEN_PASS_LAST_ACTIVITY_MS = "golden_pass_last_activity_ms"
        private const val KEY_GOLDEN_PASS_IS_SECOND_HALF = "golden_pass_is_second_half"
        private const val KEY_GOLDEN_PASS_LOCKOUT_END_MS = "golden_pass_lockout_end_ms"
        private const val KEY_GOLDEN_PASS_SESSION_DURATION_MS = "golden_pass_session_duration_ms"
        private const val KEY_GOLDEN_PASS_LOCKOUT_DURATION_MS = "golden_pass_lockout_duration_ms"

        private const val KEY_PENDING_COUNTDOWN_PACKAGE = "pending_countdown_package"
        private const val KEY_PENDING_COUNTDOWN_START_MS = "pending_countdown_start_ms"
        private const val KEY_PENDING_COUNTDOWN_DURATION_MS = "pending_countdown_duration_ms"

        private const val KEY_MAINTENANCE_WINDOW_DISMISSED_DAY_START_MS = "maintenance_window_dismissed_day_start_ms"
        private const val KEY_MAINTENANCE_WINDOW_TEMPORARILY_CLOSED_DAY_START_MS = "maintenance_window_temporarily_closed_day_start_ms"

        private const val KEY_ENFORCEMENT_ARMED = "enforcement_armed"
        private const val KEY_PENDING_REINSTATE = "pending_reinstate"

        private const val KEY_EMERGENCY_STOP_DISMISSED = "emergency_stop_dismissed"
        private const val KEY_INSTALL_WINDOW_GRACE_END_MS = "install_window_grace_end_ms"

        private const val KEY_VIG_PERCENT = "vig_percent"

        private const val KEY_GOLDEN_PASS_DURATION_MS = "golden_pass_duration_ms"
        private const val KEY_MAX_BURST_MS = "max_burst_ms"

        private const val KEY_COUNTDOWN_MS = "countdown_ms"

        private const val KEY_GRAIN_INTENSITY_PERCENT = "grain_intensity_percent"
        private const val KEY_GRAIN_STUTTER_AMOUNT = "grain_stutter_amount"
        /**
         * Legacy flag key, read and then removed only by migrateGrainMotionAmountsIfNeeded.
         */
        private const val KEY_GRAIN_STUTTER_ENABLED = "grain_stutter_enabled"
        private const val KEY_GRAIN_VCR_TRACKING_AMOUNT = "grain_vcr_tracking_amount"
        private const val KEY_GRAIN_VCR_TRACKING_ENABLED = "grain_vcr_tracking_enabled"

        private const val KEY_GRAYSCALE_ENABLED = "grayscale_enabled"

        private const val KEY_LAST_BOOT_COMPLETED_MS = "last_boot_completed_ms"
        private const val KEY_BOOT_COUNT_TODAY = "boot_count_today"
        private const val KEY_BOOT_COUNT_DAY_START_MS = "boot_count_day_start_ms"

        private const val KEY_XIAOMI_AUTOSTART_CONFIRMED = "xiaomi_autostart_confirmed"
        private const val KEY_SAMSUNG_NEVER_SLEEPING_APPS_CONFIRMED = "samsung_never_sleeping_apps_confirmed"
        private const val KEY_UNSUPPORTED_DEVICE_INSTRUCTIONS_CONFIRMED = "unsupported_device_instructions_confirmed"

        private const val KEY_COLOR_SCHEME = "color_scheme"

        private const val KEY_APPLY_OVERLAY_TO = "apply_overlay_to"

        /**
         * 60_000 ms, which is one minute.
         */
        const val IDLE_GRACE_MS = 60_000L
        /**
         * Converts minute options to stored milliseconds, and back to minutes in the quota
         * migration.
         */
        const val MS_PER_MINUTE = 60_000L
        const val MS_PER_SECOND = 1_000L
    }
}
