/*
 * Works out and tracks a setup grace period that starts with the app's first install and ends at
 * 11 AM a fixed number of days later. During the grace period The Window can be opened at any
 * time. ensureInitialized stores the end time in BlockerPreferences, and isActive and remainingMs
 * then read only that stored value. lockInEarly sets a flag that ends the grace period for good
 * and makes later ensureInitialized calls do nothing. The remaining functions format the end time
 * and build the user-facing text around it.
 */
package eu.lorvitro.maintenance

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.BlockerSettings

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object InstallWindowGrace {
    // Grace ends at 11 AM, GRACE_DAYS days after the install date.
    const val GRACE_DAYS = 3
    private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("h a")
    private val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE MMM d, h a")

    /**
     * Reads the install time of this app's own package. Android 13 and later take the
     * PackageInfoFlags form and older releases take the deprecated int-flags overload, each with
     * no extra flags.
     */
    fun firstInstallMs(context: Context): Long {
        val appContext = context.applicationContext
        val pm = appContext.packageManager
        val packageName = appContext.packageName
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(packageName, 0)
        }
        return info.firstInstallTime
    }

    /**
     * The time of day at install is dropped, so the grace length varies. An install on Monday at
     * 00:05 ends on Thursday at 11:00, about 3 days 11 hours later. An install on Monday at 23:55
     * ends at the same moment, about 2 days 11 hours later.
     */
    fun computeGraceEndMs(firstInstallMs: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
        val installDate = Instant.ofEpochMilli(firstInstallMs).atZone(zone).toLocalDate()
        return installDate
            .plusDays(GRACE_DAYS.toLong())
            .atTime(11, 0)
            .atZone(zone)
            .toInstant()
            .toEpochMilli()
    }

    /**
     * Once grace is locked in, the stored end is never rewritten.
     */
    fun ensureInitialized(context: Context) {
        val appContext = context.applicationContext
        val prefs = BlockerPreferences(appContext)
        if (prefs.installWindowGraceLockedIn) return

        // The expected end is recomputed from the install time in the current default zone, so it
        // can differ from a value stored under another zone.
        val expectedEndMs = computeGraceEndMs(firstInstallMs(appContext))
        val storedEndMs = prefs.installWindowGraceEndMs
        val nowMs = System.currentTimeMillis()

        // A stored end later than the expected one is kept. After the expected end has passed, an
        // earlier stored end is left as it is.
        when {
            storedEndMs == 0L -> prefs.installWindowGraceEndMs = expectedEndMs
            // Before the expected end, raise a stored end that falls short of it.
            nowMs < expectedEndMs && storedEndMs < expectedEndMs ->
                prefs.installWindowGraceEndMs = expectedEndMs
        }
    }

    /**
     * A stored end of 0 means the end was never initialized, and grace counts as inactive until
     * ensureInitialized stores one.
     */
    fun isActive(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Boolean {
        val endMs = prefs.installWindowGraceEndMs
        if (endMs == 0L || prefs.installWindowGraceLockedIn) return false
        return nowMs < endMs
    }

    /**
     * Returns 0 when grace is inactive, so callers can show the value without checking isActive
     * first.
     */
    fun remainingMs(prefs: BlockerPreferences, nowMs: Long = System.currentTimeMillis()): Long {
        if (!isActive(prefs, nowMs)) return 0L
        return (prefs.installWindowGraceEndMs - nowMs).coerceAtLeast(0L)
    }

    /**
     * Only sets the flag. isActive turns false at once, even though the stored end is still in the
     * future.
     */
    fun lockInEarly(prefs: BlockerPreferences) {
        prefs.installWindowGraceLockedIn = true
    }

    /**
     * Falls back to computing the end when none is stored yet, so the label can be shown before
     * ensureInitialized has run.
     */
    fun graceEndLabel(context: Context, zone: ZoneId = ZoneId.systemDefault()): String {
        val endMs = BlockerPreferences(context.applicationContext).installWindowGraceEndMs
        val displayMs = if (endMs != 0L) endMs else computeGraceEndMs(firstInstallMs(context), zone)
        return Instant.ofEpochMilli(displayMs)
            .atZone(zone)
            .format(dateTimeFormatter)
    }

    fun graceCountdownHeadline(): String = "Setup grace active"

    fun graceCountdownBody(graceEndLabel: String): String =
        "The Window still closes at 11 AM as usual. Until $graceEndLabel " +
            "you can open it anytime to edit rules, lists, or remove the app. After that, only " +
            "${BlockerSettings.maintenanceWindowLabel()}."

    fun windowOpenDuringGraceBody(): String =
        "Change the rules, lists, or remove the app."

    fun earlyLockInMessage(): String =
        "Lock in now? After this, The Window is only " +
            "${BlockerSettings.maintenanceWindowHoursLabel()} each morning — no more opening it outside those hours."

    fun setupScreenBody(graceEndLabel: String): String =
        "The Window runs ${BlockerSettings.maintenanceWindowHoursLabel()} each morning. For your first 3 days " +
            "(until $graceEndLabel) you can also open it manually anytime. Lock in early from Home when you're ready."
}
