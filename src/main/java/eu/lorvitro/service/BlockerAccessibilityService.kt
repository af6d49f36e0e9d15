/*
 * Watches foreground windows through accessibility events and gates apps on two marked lists,
 * "soft" and "target", behind a launch countdown, then tracks the session that follows and turns
 * unpaid time in target apps into a collection penalty. Window-state events pass through filters
 * for transient system windows, own-overlay noise and background windows, then reach
 * handleWindowStateChanged, which dispatches to the soft, target or non-target handler.
 * Content-change events from monitored packages only refresh the uninstall threat, grayscale and
 * bypass checks. A self-rescheduling dominance runnable re-verifies the clock, expires passes,
 * penalties and lapsed sessions, and resyncs grayscale and the grain overlay. Durable state lives
 * in BlockerPreferences and the rest in fields read and written on the main looper, so
 * onServiceConnected must run before any other path reads prefs.
 */
package eu.lorvitro.service

import android.accessibilityservice.AccessibilityButtonController
import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import eu.lorvitro.MainActivity
import eu.lorvitro.R
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.BlockerSettings
import eu.lorvitro.data.BlockerState
import eu.lorvitro.data.CollectionLedger
import eu.lorvitro.data.GoldenPass
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.degradation.GrayscaleManager
import eu.lorvitro.enforcement.BlockerUninstallDetector
import eu.lorvitro.enforcement.BypassBlocklist
import eu.lorvitro.enforcement.ClockGuard
import eu.lorvitro.enforcement.EnforcementDominance
import eu.lorvitro.enforcement.EnforcementPollPolicy
import eu.lorvitro.enforcement.MessagingCallDetector
import eu.lorvitro.golden.GoldenPassController
import eu.lorvitro.launch.ForegroundSettleTracker
import eu.lorvitro.launch.TargetLaunchCountdownOverlayManager
import eu.lorvitro.launch.TargetLaunchDelay
import eu.lorvitro.maintenance.InstallWindowGrace
import eu.lorvitro.notification.BlockerNotificationManager
import eu.lorvitro.overlay.TargetGrainOverlayManager
import eu.lorvitro.overlay.TargetGrainOverlayPolicy
import eu.lorvitro.stats.VigAudit
import eu.lorvitro.targets.PackageInstallReceiver
import eu.lorvitro.targets.TargetAppManager
import eu.lorvitro.ui.VigWebSession
import eu.lorvitro.ui.VigWebView
import eu.lorvitro.util.DisplayState
import eu.lorvitro.util.PermissionsHelper

/**
 * Monitors foreground apps and redirects blocked targets to Blocker.
 */
class BlockerAccessibilityService : AccessibilityService() {

    /**
     * Assigned only in onServiceConnected. Every runnable and handler reads it, so none may run
     * before connect; nextDominanceIntervalMs checks isInitialized before touching it.
     */
    private lateinit var prefs: BlockerPreferences
    /**
     * Created in onServiceConnected; shouldProtectGrayscale calls hasPermission on it, so
     * grayscale checks also depend on connect having run.
     */
    private lateinit var grayscaleManager: GrayscaleManager
    /**
     * Every delayed task is posted to the main looper, the same thread that delivers accessibility
     * callbacks, so the mutable fields below are shared without locking.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Posted by scheduleLaunchSettle and removed by cancelPendingLaunchSettle. It reads
     * pendingSettleDurationMs when it fires, not when it was posted.
     */
    private val launchSettleRunnable = Runnable { runLaunchSettle() }
    /**
     * Reads the pending package from prefs when it fires. If the countdown was cleared in the
     * meantime it returns without granting anything.
     */
    private val countdownCompleteRunnable = Runnable {
        val pkg = prefs.pendingCountdownPackage ?: return@Runnable
        completeLaunchCountdownGrant(pkg, System.currentTimeMillis())
    }
    /**
     * Holds the recent sequence of accepted foreground packages. runLaunchSettle asks it for the
     * last marked package in the current cluster, and blockUntilLaunchDelayComplete asks whether
     * two packages share one.
     */
    private val foregroundSettle = ForegroundSettleTracker()

    /**
     * Main enforcement loop, first posted in onServiceConnected and removed in onDestroy. The
     * clock check and the pass, penalty and session expiries run before syncEnforcementState and
     * the overlay sync, so each tick syncs against state that is already up to date.
     */
    private val dominanceRunnable = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            ClockGuard.verify(prefs)
            EnforcementDominance.enforce(this@BlockerAccessibilityService)
            expireGoldenPassIfNeeded(now)
            expirePenaltyIfNeeded(now)
            refreshActiveSessionUsage(now)
            expireLapsedSessionIfNeeded(now)
            tryCompleteExpiredCountdownGrant(now)
            VigAudit.tickWalkAway(prefs, now)
            syncEnforcementState(now)
            syncTargetGrainOverlay(now)
            // Mirrors the remaining penalty into prefs on every tick and writes 0 when no penalty
            // is active, so readers of lockoutRemainingMs never see a stale countdown after
            // collection ends.
            if (BlockerState.isPenaltyActive(prefs, now)) {
                prefs.lockoutRemainingMs = BlockerState.remainingMs(prefs, now)
            } else {
                prefs.lockoutRemainingMs = 0L
            }
            // The loop continues only through this repost. Its delay depends on whether a marked
            // app is in front and whether the countdown overlay is showing.
            mainHandler.postDelayed(this, nextDominanceIntervalMs(now))
        }
    }

    /**
     * Resync loop that lives only while the grain overlay is visible. It stops rescheduling as
     * soon as a sync hides the overlay, and updateGrainResync restarts it.
     */
    private val grainResyncRunnable = object : Runnable {
        override fun run() {
            // Also guards a run that was posted just before the overlay was hidden by another
            // path.
            if (targetGrainOverlayManager?.isShowing() != true) return
            syncTargetGrainOverlay(System.currentTimeMillis())
            if (targetGrainOverlayManager?.isShowing() == true) {
                mainHandler.postDelayed(this, EnforcementPollPolicy.GRAIN_RESYNC_MS)
            }
        }
    }

    private val bypassKickRunnable = Runnable {
        val pkg = lastForegroundPackage ?: return@Runnable
        val now = System.currentTimeMillis()
        if (BypassBlocklist.shouldMonitor(pkg)) {
            refreshUninstallThreat(pkg)
        }
        if (isExemptForegroundWindow() || !shouldBlockBypass(pkg, now)) return@Runnable
        if (now - lastBypassKickMs < BYPASS_KICK_COOLDOWN_MS) return@Runnable
        lastBypassKickMs = now
        kickBypassBlocked(pkg)
    }

    /**
     * Set only by handleWindowStateChanged after the event has passed every filter. It is the
     * accepted foreground package, not the package of the latest event.
     */
    private var lastForegroundPackage: String? = null
    /**
     * A value of 0 means no settle is pending. runLaunchSettle reads it and zeroes it, and
     * cancelPendingLaunchSettle zeroes it, so a stray run does nothing.
     */
    private var pendingSettleDurationMs: Long = 0L
    /**
     * Throttles burst-cap checks triggered by content changes to one per BURST_CHECK_INTERVAL_MS.
     * For example, a check at 10 000 blocks the next one until 15 000.
     */
    private var lastBurstCheckMs: Long = 0L
    /**
     * Updated only with window-level class names (Activity, Fragment, Dialog suffixes or classes
     * allowed by BypassBlocklist), so view-level classes from events keep the last screen. It is
     * reset to null whenever the foreground package changes.
     */
    private var lastForegroundClassName: String? = null
    /**
     * Cooldown stamp for the delayed home action in startLaunchCountdownNow. Only one home action
     * fires per HOME_KICK_COOLDOWN_MS.
     */
    private var lastHomeKickMs: Long = 0L
    /**
     * Cooldown stamp for redirectToBlocker. Redirects within REDIRECT_COOLDOWN_MS of the previous
     * one are dropped, toast included.
     */
    private var lastRedirectMs: Long = 0L
    /**
     * Cooldown stamp for the bypass hint toast only. The activity start in
     * showMaintenanceWindowHint is not throttled by it.
     */
    private var lastBypassHintMs: Long = 0L
    /**
     * Cooldown stamp shared by the immediate bypass kick paths, so repeated events for one blocked
     * screen trigger at most one home action per BYPASS_KICK_COOLDOWN_MS.
     */
    private var lastBypassKickMs: Long = 0L
    private var bypassGraceUntilMs: Long = 0L
    /**
     * Null when the package is not monitored or BlockerUninstallDetector found no threat. It is
     * fed into BypassBlocklist.blockReason and decides whether a SPA rescan is still needed.
     */
    private var lastUninstallThreatReason: String? = null
    /**
     * Package for which a delayed SPA rescan is queued, or null. It is cleared before the rescan
     * runs, so each scheduled rescan acts once.
     */
    private var pendingSpaRescanPackage: String? = null
    /**
     * In-memory edge flag. suspendEnforcement and resumeEnforcement are called once per transition
     * instead of on every sync. It starts false after each service start.
     */
    private var enforcementSuspended: Boolean = false
    /**
     * Null until onServiceConnected. showCountdownUi dereferences it with !!, so countdown UI can
     * only be shown after connect.
     */
    private var countdownOverlayManager: TargetLaunchCountdownOverlayManager? = null
    /**
     * Null until onServiceConnected and handed to TargetGrainOverlayManager.detach in onDestroy.
     * Every user null-checks it.
     */
    private var targetGrainOverlayManager: TargetGrainOverlayManager? = null
    /** Since API 26 PACKAGE_ADDED no longer reaches manifest receivers; this one lives with the service. */
    private var packageInstallReceiver: PackageInstallReceiver? = null

    /**
     * Fires when the golden pass's remaining time runs out. expireGoldenPassIfNeeded decides for
     * itself whether the pass really ended, so an early or late run does no harm.
     */
    private val goldenPassExpiryRunnable = Runnable {
        expireGoldenPassIfNeeded(System.currentTimeMillis())
    }

    /**
     * Second look at a settings SPA screen that showed no threat on first sight. After
     * SPA_RESCAN_DELAY_MS the content may have changed, so the threat is re-read and the screen is
     * kicked if it is now blocked.
     */
    private val spaRescanRunnable = Runnable {
        val pkg = pendingSpaRescanPackage ?: return@Runnable
        pendingSpaRescanPackage = null
        // Drops the rescan if the user has already moved to another accepted foreground package.
        if (pkg != lastForegroundPackage) return@Runnable
        refreshUninstallThreat(pkg)
        Log.d(
            TAG,
            "SPA-RESCAN pkg=$pkg class=$lastForegroundClassName threat=$lastUninstallThreatReason"
        )
        val now = System.currentTimeMillis()
        // Also cancels pending kicks, rescans and any countdown as a side effect of the check.
        if (isMaintenanceWindowActive(now)) return@Runnable
        if (!shouldBlockBypass(pkg, now)) return@Runnable
        Log.d(TAG, bypassBlockLogLine("BYPASS-KICK(SPA)", pkg))
        kickBypassBlockedImmediate(pkg)
    }

    /**
     * Order matters here. prefs is created first because everything below reads it, and the
     * overlay managers exist before the first syncs use them. The countdown is resumed before the
     * stale-session check, and the dominance loop starts last.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        prefs = BlockerPreferences(this)
        ClockGuard.verify(prefs)
        TargetAppManager.purgeRestricted(this)
        // onServiceConnected can run more than once on one instance; the null check keeps the
        // package receiver from being registered twice.
        if (packageInstallReceiver == null) {
            packageInstallReceiver = PackageInstallReceiver().also {
                val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply {
                    addAction(Intent.ACTION_PACKAGE_REPLACED)
                    addDataScheme("package")
                }
                // Not exported. Protected system broadcasts such as PACKAGE_ADDED are still
                // delivered to it.
                ContextCompat.registerReceiver(this, it, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        }
        grayscaleManager = GrayscaleManager(this)
        countdownOverlayManager = TargetLaunchCountdownOverlayManager(this)
        targetGrainOverlayManager = TargetGrainOverlayManager(this)
        configureBypassGrace(System.currentTimeMillis())
        EnforcementDominance.armIfSetupComplete(this)
        val initialNow = System.currentTimeMillis()
        syncEnforcementState(initialNow)
        syncTargetGrainOverlay(initialNow)
        // Skipped while a maintenance window or golden pass is active, because
        // syncEnforcementState above would cancel the countdown in either state anyway.
        if (!MaintenanceWindow.isActive(prefs, initialNow) && !GoldenPass.isActive(prefs, initialNow)) {
            resumePendingCountdownIfNeeded()
        }
        // A session that lapsed while the service was not running is dropped without collecting
        // debt, unlike endSessionCollectDebt: the session and the burst are cleared and no penalty
        // starts.
        if (prefs.launchSessionActive && !isSessionGranted(initialNow)) {
            endSession()
            prefs.clearBurst()
        }
        resumeGoldenPassTimersIfNeeded()
        accessibilityButtonController.registerAccessibilityButtonCallback(accessibilityButtonCallback)
        // Posted rather than run inline, so the first tick happens after connect has finished.
        mainHandler.post(dominanceRunnable)
    }

    /**
     * Unregisters everything onServiceConnected set up and removes every handler callback, so no
     * queued runnable touches the hidden or detached overlays after destruction.
     */
    override fun onDestroy() {
        accessibilityButtonController.unregisterAccessibilityButtonCallback(accessibilityButtonCallback)
        packageInstallReceiver?.let { unregisterReceiver(it) }
        packageInstallReceiver = null
        mainHandler.removeCallbacks(dominanceRunnable)
        cancelGrainResync()
        cancelPendingLaunchSettle()
        stopGoldenPassTimers()
        cancelPendingSpaRescan()
        cancelCountdownCompletion()
        countdownOverlayManager?.hide()
        targetGrainOverlayManager?.let {
            it.hide()
            TargetGrainOverlayManager.detach(it)
        }
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        // Only window-state and content-change events are handled; every other type returns here.
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> Unit
            else -> return
        }

        // Events without a package name cannot be attributed and are ignored.
        val packageName = event.packageName?.toString() ?: return
        val now = System.currentTimeMillis()
        val className = event.className?.toString()

        // Content changes never move lastForegroundPackage. For monitored bypass packages they
        // only refresh the threat, maybe queue a SPA rescan, restore grayscale and run the lighter
        // content handler.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            if (!BypassBlocklist.shouldMonitor(packageName)) return
            refreshUninstallThreat(packageName, event.text)
            scheduleSpaRescanIfNeeded(packageName)
            restoreGrayscaleIfNeeded(now)
            handleWindowContentChanged(packageName, now)
            return
        }

        // While the in-app web session is open, windows from the web engine package are not
        // treated as leaving the app. Only the overlay is resynced.
        if (VigWebSession.isActive && VigWebView.isWebEnginePackage(packageName)) {
            Log.d(TAG, "WSC ignored in-app WebView engine pkg=$packageName")
            syncTargetGrainOverlay(now)
            return
        }

        // Dropped before any state changes, so a keyboard or the system UI shade opening over a
        // marked app does not count as a foreground switch.
        if (isTransientSystemWindow(packageName)) return

        // Class and threat belong to the previous package, so they are cleared together with any
        // SPA rescan queued for it.
        if (packageName != lastForegroundPackage) {
            lastForegroundClassName = null
            lastUninstallThreatReason = null
            cancelPendingSpaRescan()
        }

        // For example "x.FooActivity" or "x.BarDialog" replaces the stored class, while a view
        // class such as "android.widget.FrameLayout" leaves the previous screen's class in place.
        if (className != null &&
            (className.endsWith("Activity", ignoreCase = true)
                || className.endsWith("Fragment", ignoreCase = true)
                || className.endsWith("Dialog", ignoreCase = true)
                || BypassBlocklist.isAllowedClass(className))
        ) {
            lastForegroundClassName = className
        }
        refreshUninstallThreat(packageName, event.text)
        Log.d(
            TAG,
            "WSC pkg=$packageName class=$lastForegroundClassName threat=$lastUninstallThreatReason"
        )
        scheduleSpaRescanIfNeeded(packageName)
        // Own-package events whose class is not under the own package name arrive while an overlay
        // is showing. They are dropped so the overlay does not count as Blocker coming to the
        // front.
        if (isOwnPackageOverlayNoise(packageName, className)) {
            Log.d(TAG, "WSC ignored overlay noise pkg=$packageName class=$className")
            return
        }

        // A window event from an app that is not on top, such as a marked app updating behind
        // another app, is ignored except for the overlay resync.
        if (!shouldAcceptForegroundWindowState(packageName, className)) {
            Log.d(
                TAG,
                "WSC ignored background pkg=$packageName class=$className top=${findTopApplicationWindowPackage()}"
            )
            syncTargetGrainOverlay(now)
            return
        }
        handleWindowStateChanged(packageName, now)
    }

    /**
     * Returns null without asking the detector for packages BypassBlocklist does not monitor. SPA
     * rescans and content-free calls pass no event texts, so the detector then works from the
     * class name and other context alone.
     */
    private fun refreshUninstallThreat(packageName: String, eventTexts: List<CharSequence>? = null) {
        lastUninstallThreatReason = if (BypassBlocklist.shouldMonitor(packageName)) {
            BlockerUninstallDetector.readThreatReason(
                service = this,
                foregroundPackage = packageName,
                blockerLabel = getString(R.string.app_name),
                blockerPackage = applicationContext.packageName,
                className = lastForegroundClassName,
                eventTexts = eventTexts,
                blockerAccessibilityEnabled = PermissionsHelper.isAccessibilityEnabled(this),
                blockGrayscaleSettings = shouldProtectGrayscale(System.currentTimeMillis())
            )
        } else {
            null
        }
    }

    /**
     * Grayscale is protected only while enforcement is armed and not awaiting reinstatement. It
     * also needs no full disable, no maintenance window, no golden pass and the permission to
     * change the setting. Any one failing condition turns protection off.
     */
    private fun shouldProtectGrayscale(now: Long): Boolean =
        prefs.grayscaleEnabled &&
            prefs.enforcementArmed &&
            !prefs.pendingReinstate &&
            !prefs.isFullDisableActive(now) &&
            !MaintenanceWindow.isActive(prefs, now) &&
            !GoldenPass.isActive(prefs, now) &&
            grayscaleManager.hasPermission()

    /**
     * Degradation needs grayscale protection plus TargetGrainOverlayPolicy's verdict on the
     * resolved foreground package, not on the package of the current event.
     */
    private fun shouldDegradeMarkedForeground(now: Long): Boolean {
        if (!shouldProtectGrayscale(now)) return false
        return TargetGrainOverlayPolicy.shouldDegradeForeground(
            prefs,
            resolveGrainForegroundPackage(),
            applicationContext
        )
    }

    /**
     * Only ever turns grayscale on. It is called for content changes in monitored packages, where
     * the setting may have just been switched off, and it never disables grayscale itself.
     */
    private fun restoreGrayscaleIfNeeded(now: Long) {
        if (!shouldDegradeMarkedForeground(now)) return
        if (!grayscaleManager.isEnforcedMode()) {
            grayscaleManager.enable()
        }
    }

    /**
     * Two-way version used by syncEnforcementState. It enables enforced grayscale when a marked
     * app should be degraded and disables it otherwise.
     */
    private fun syncMarkedGrayscale(now: Long) {
        if (shouldDegradeMarkedForeground(now)) {
            if (!grayscaleManager.isEnforcedMode()) {
                grayscaleManager.enable()
            }
        } else {
            grayscaleManager.disable()
        }
    }

    /**
     * Queues a rescan only for classes ending in "SpaActivity" that have no threat yet. Any other
     * class, or a threat already found, cancels a queued rescan. The remove-then-post pair
     * debounces bursts of events into one run SPA_RESCAN_DELAY_MS after the latest event.
     */
    private fun scheduleSpaRescanIfNeeded(packageName: String) {
        val className = lastForegroundClassName ?: return
        if (!className.endsWith("SpaActivity", ignoreCase = true)) {
            cancelPendingSpaRescan()
            return
        }
        if (lastUninstallThreatReason != null) {
            cancelPendingSpaRescan()
            return
        }
        pendingSpaRescanPackage = packageName
        mainHandler.removeCallbacks(spaRescanRunnable)
        mainHandler.postDelayed(spaRescanRunnable, SPA_RESCAN_DELAY_MS)
    }

    private fun cancelPendingSpaRescan() {
        pendingSpaRescanPackage = null
        mainHandler.removeCallbacks(spaRescanRunnable)
    }

    /**
     * Records the foreground first, so every later return still leaves lastForegroundPackage and
     * the settle tracker current. The finally block resyncs the grain overlay on every return
     * path, including the early ones.
     */
    private fun handleWindowStateChanged(packageName: String, now: Long) {
        lastForegroundPackage = packageName
        foregroundSettle.recordForeground(packageName, now)
        ClockGuard.verify(prefs, now)
        // When the pass has just expired, enforcement is resumed explicitly. While the pass is
        // still active, only the state is synced.
        val goldenExpired = expireGoldenPassIfNeeded(now)
        if (GoldenPass.isActive(prefs, now)) {
            syncEnforcementState(now)
        } else if (goldenExpired) {
            GoldenPassController.resumeEnforcement(this)
        }
        try {
            // Moving to any other app while the install grace is active closes an open maintenance
            // window that is outside its allowed hours, then re-arms enforcement and the
            // notification at once.
            if (packageName != applicationContext.packageName && InstallWindowGrace.isActive(prefs, now)) {
                if (MaintenanceWindow.isActive(prefs, now) && !MaintenanceWindow.isInHours(now)) {
                    MaintenanceWindow.testClose(prefs, now)
                    Log.d(TAG, "Minimised/Exited Blocker app during active setup grace window - closing window")
                    GoldenPassController.resumeEnforcement(this)
                    EnforcementDominance.enforce(this)
                    BlockerNotificationManager.show(this)
                }
            }
            if (isMaintenanceWindowActive(now)) {
                return
            }
            // With the in-app web session open, Blocker's own windows cancel any pending kick and
            // skip all marked-app handling.
            if (VigWebSession.isActive && packageName == applicationContext.packageName) {
                cancelPendingBypassKick()
                return
            }
            // Bypass screens are checked before the full-disable and marked-app logic, so a
            // blocked settings page is kicked even while a session is running.
            if (packageName != applicationContext.packageName) {
                if (shouldBlockBypass(packageName, now)) {
                    Log.d(TAG, bypassBlockLogLine("BYPASS-KICK", packageName))
                    kickBypassBlockedImmediate(packageName)
                    return
                }
                cancelPendingBypassKick()
            } else {
                cancelPendingBypassKick()
            }
            // Full disable tears down countdowns, sessions and burst state, then stops here, so no
            // marked-app handler runs.
            if (prefs.isFullDisableActive(now)) {
                suspendForFullDisable(now)
                return
            }
            // Expiries run before the sync, so the sync and the handlers below see a lockout or
            // penalty that has already ended as ended.
            GoldenPass.expireLockoutIfNeeded(prefs, now)
            expirePenaltyIfNeeded(now)
            syncEnforcementState(now)
            // Allowed classes from BypassBlocklist are left alone entirely: no countdown, session
            // change or accrual.
            if (isExemptForegroundWindow()) {
                return
            }
            when {
                isSoftListedPackage(packageName) -> handleSoftForeground(packageName, now)
                isTargetPackage(packageName) -> handleTargetForeground(packageName, now)
                else -> handleNonTargetForeground(packageName, now)
            }
        } finally {
            syncTargetGrainOverlay(now)
        }
    }

    /**
     * Drops the hold together with the countdown and ends any session without collecting debt, so
     * full disable leaves no pending penalty behind.
     */
    private fun suspendForFullDisable(now: Long) {
        cancelActiveLaunchCountdown(abandonHold = true)
        if (prefs.launchSessionActive) {
            endSession()
        }
        if (prefs.burstStartMs > 0L) {
            prefs.clearBurst()
        }
        syncEnforcementState(now)
    }

    /**
     * Only the stored class name counts. A null class never exempts a window.
     */
    private fun isExemptForegroundWindow(): Boolean {
        val className = lastForegroundClassName ?: return false
        return BypassBlocklist.isAllowedClass(className)
    }

    /**
     * Checks run in a fixed order: pass, paid hold, running penalty, hard-paid session, lapsed
     * session, pending countdown, and finally a new countdown. Earlier branches return, so a paid
     * hold wins over a penalty.
     */
    private fun handleTargetForeground(packageName: String, now: Long) {
        if (GoldenPass.isActive(prefs, now)) return
        VigAudit.onMarkedAppForeground(prefs, now)
        resumeSessionAfterHoldIfNeeded(packageName, now)
        // In this handler the package is a target and not soft, so the condition below reduces to
        // an earned hold with the hard entry paid.
        val hardGranted = isTargetPackage(packageName) && prefs.sessionHardEntryPaid
        if (prefs.launchHoldSatisfied && (!isTargetPackage(packageName) || hardGranted)) {
            enterMarkedAppWithPaidHold(packageName, now)
            return
        }
        if (BlockerState.isPenaltyActive(prefs, now)) {
            blockMarkedAppForCollection(now, "Collection: ${BlockerState.formatRemaining(prefs, now)}")
            return
        }
        // A session entered through a hard countdown accrues foreground time here and may hit the
        // burst cap on this very call.
        if (isHardSessionGranted(now)) {
            cancelActiveLaunchCountdown()
            trackSessionForegroundUsage(packageName, now)
            return
        }
        // An active session that is not hard-paid is ended and its debt collected. This returns
        // true only if that started a penalty, otherwise a fresh countdown follows.
        if (closeLapsedSession(now)) {
            return
        }
        if (isLaunchCountdownPendingFor(packageName, now)) {
            return
        }
        blockUntilLaunchDelayComplete(packageName, prefs.countdownMs, now)
    }

    /**
     * Starts or keeps the accrual segment running, then checks the accumulated debt against the
     * burst cap.
     */
    private fun trackSessionForegroundUsage(packageName: String, now: Long) {
        resumeHardAccrual(packageName, now)
        enforceMaxBurstCap(now)
    }

    /**
     * Closes the running segment into hardDebtMs, capped at maxBurstMs. For example, burstStartMs
     * 1 000, now 61 000 and hardDebtMs 30 000 give a segment of 60 000 and a debt of 90 000. It
     * does nothing unless the service still believes a target is in front.
     */
    private fun pauseHardAccrual(now: Long) {
        if (!prefs.inTargetForeground) return
        val startedAt = prefs.burstStartMs
        if (startedAt > 0L) {
            val segment = (now - startedAt).coerceAtLeast(0L)
            prefs.hardDebtMs = (prefs.hardDebtMs + segment).coerceAtMost(prefs.maxBurstMs)
            prefs.burstStartMs = 0L
        }
        prefs.inTargetForeground = false
        prefs.lastTargetForegroundMs = now
    }

    /**
     * With the screen off, time is not counted and the segment is closed instead. burstStartMs is
     * set only when it is 0, so repeated calls extend one segment rather than restarting it.
     */
    private fun resumeHardAccrual(packageName: String, now: Long) {
        if (!DisplayState.isInteractive(applicationContext)) {
            pauseHardAccrual(now)
            return
        }
        if (prefs.burstStartMs <= 0L) {
            prefs.burstStartMs = now
        }
        prefs.lastTargetForegroundMs = now
        prefs.lastMarkedForegroundMs = now
        prefs.activeTargetPackage = packageName
        prefs.inTargetForeground = true
    }

    /**
     * Soft apps never accrue hard debt: a granted session pauses accrual and only refreshes the
     * marked timestamp. An active session that is no longer granted is ended with debt collection
     * before a new countdown starts.
     */
    private fun handleSoftForeground(packageName: String, now: Long) {
        if (GoldenPass.isActive(prefs, now)) return
        VigAudit.onMarkedAppForeground(prefs, now)
        resumeSessionAfterHoldIfNeeded(packageName, now)
        // Completes a countdown that ran out while this package was away, before deciding whether
        // the launch is allowed.
        tryCompleteExpiredCountdownGrant(now, packageName)
        val hardGranted = isTargetPackage(packageName) && prefs.sessionHardEntryPaid
        if (prefs.launchHoldSatisfied && (!isTargetPackage(packageName) || hardGranted)) {
            enterMarkedAppWithPaidHold(packageName, now)
            return
        }
        if (isSessionGranted(now)) {
            cancelActiveLaunchCountdown()
            pauseHardAccrual(now)
            prefs.lastMarkedForegroundMs = now
            return
        }
        if (prefs.launchSessionActive) {
            endSessionCollectDebt(now)
        }
        if (isLaunchCountdownPendingFor(packageName, now)) return
        blockUntilLaunchDelayComplete(packageName, prefs.countdownMs, now)
    }

    /**
     * Makes sure a session exists for the earned hold, removes any countdown UI and pauses
     * accrual, since a held entry does not count as hard-paid foreground time.
     */
    private fun enterMarkedAppWithPaidHold(packageName: String, now: Long) {
        resumeSessionAfterHoldIfNeeded(packageName, now)
        cancelActiveLaunchCountdown()
        pauseHardAccrual(now)
        prefs.lastMarkedForegroundMs = now
    }

    /**
     * Other apps keep an active session alive by refreshing lastMarkedForegroundMs. Launchers,
     * Blocker itself and transient windows let the grace run out instead: lastMarked 100 000 and
     * now 160 000 give 60 000 ≥ SESSION_GRACE_MS, which ends the session and collects debt.
     */
    private fun handleNonTargetForeground(packageName: String, now: Long) {
        if (GoldenPass.isActive(prefs, now)) return
        pauseHardAccrual(now)
        if (!prefs.launchSessionActive) return
        if (extendsSessionDuringForeground(packageName)) {
            prefs.lastMarkedForegroundMs = now
        } else if (now - prefs.lastMarkedForegroundMs >= SESSION_GRACE_MS) {
            endSessionCollectDebt(now)
        }
    }

    /**
     * A session stays granted while a soft app is in front, or a target is in front with the hard
     * entry paid. It also stays granted while hard accrual is marked as in the foreground, while
     * no marked timestamp exists yet (≤ 0), or within SESSION_GRACE_MS of the last marked
     * foreground.
     */
    private fun isSessionGranted(now: Long): Boolean {
        if (!prefs.launchSessionActive) return false
        val front = lastForegroundPackage
        if (front != null) {
            if (isSoftListedPackage(front)) return true
            if (prefs.sessionHardEntryPaid && isTargetPackage(front)) return true
        }
        if (prefs.sessionHardEntryPaid && prefs.inTargetForeground) return true
        if (prefs.lastMarkedForegroundMs <= 0L) return true
        return now - prefs.lastMarkedForegroundMs < SESSION_GRACE_MS
    }

    private fun isHardSessionGranted(now: Long): Boolean =
        isSessionGranted(now) && prefs.sessionHardEntryPaid

    /**
     * Either an earned hold that covers this package, or a granted session. Targets additionally
     * need the hard entry paid: an unpaid session started from a soft app does not unlock a
     * target.
     */
    private fun isLaunchUnlocked(packageName: String, now: Long): Boolean {
        val hardGranted = isTargetPackage(packageName) && prefs.sessionHardEntryPaid
        if (prefs.launchHoldSatisfied && (!isTargetPackage(packageName) || hardGranted)) return true
        if (!isSessionGranted(now)) return false
        if (isTargetPackage(packageName) && !prefs.sessionHardEntryPaid) return false
        return true
    }

    /**
     * Starting a session also stamps lastMarkedForegroundMs, so the new session is inside its
     * grace period right away.
     */
    private fun beginSession(now: Long, hardEntryPaid: Boolean) {
        prefs.launchSessionActive = true
        prefs.sessionHardEntryPaid = hardEntryPaid
        prefs.lastMarkedForegroundMs = now
    }

    private fun endSession() {
        prefs.clearLaunchSession()
    }

    /**
     * Whether collection was already running is captured before the debt is converted, so
     * "Collection started" is logged only when this call started the penalty. The hold is cleared
     * as well, so the next marked launch needs a new countdown.
     */
    private fun endSessionCollectDebt(now: Long) {
        val wasCollecting = BlockerState.isPenaltyActive(prefs, now)
        BlockerState.startPenaltyFromDebt(prefs, now)
        endSession()
        prefs.clearLaunchHold()
        syncEnforcementState(now)
        if (!wasCollecting && BlockerState.isPenaltyActive(prefs, now)) {
            Log.d(
                TAG,
                "Collection started: ${BlockerState.formatRemaining(prefs, now)} fg=$lastForegroundPackage"
            )
        }
    }

    private fun closeLapsedSession(now: Long): Boolean {
        if (!prefs.launchSessionActive) return false
        endSessionCollectDebt(now)
        if (BlockerState.isPenaltyActive(prefs, now)) {
            blockMarkedAppForCollection(now, "Collection: ${BlockerState.formatRemaining(prefs, now)}")
            return true
        }
        return false
    }

    /**
     * Runs from the dominance tick. While a marked app stays in front with the screen on, it keeps
     * the session's grace fresh and accrues hard debt only for hard-paid targets. It returns early
     * during the web session, a pass, a penalty or with no session.
     */
    private fun refreshActiveSessionUsage(now: Long) {
        if (VigWebSession.isActive) return
        if (GoldenPass.isActive(prefs, now)) return
        if (!prefs.launchSessionActive) return
        if (BlockerState.isPenaltyActive(prefs, now)) return
        val front = lastForegroundPackage ?: return
        if (!isMarkedApp(front)) return
        if (!DisplayState.isInteractive(applicationContext)) {
            if (isTargetPackage(front)) pauseHardAccrual(now)
            return
        }
        prefs.lastMarkedForegroundMs = now
        if (isTargetPackage(front)) {
            if (isHardSessionGranted(now)) {
                resumeHardAccrual(front, now)
                enforceMaxBurstCap(now)
            } else {
                pauseHardAccrual(now)
            }
        } else {
            pauseHardAccrual(now)
        }
    }

    /**
     * The tick-driven counterpart of closeLapsedSession. Once the grace has passed, the session is
     * ended and its debt collected, even if no new window event arrives.
     */
    private fun expireLapsedSessionIfNeeded(now: Long) {
        if (!prefs.launchSessionActive || isSessionGranted(now)) return
        endSessionCollectDebt(now)
    }

    /**
     * Compares against the accepted foreground, which content-change events never update.
     */
    private fun isActualForeground(packageName: String): Boolean =
        packageName == lastForegroundPackage

    /**
     * Blocker itself, transient windows, any package containing "launcher" and com.miui.home do
     * not extend a session. Every other non-marked app does.
     */
    private fun extendsSessionDuringForeground(packageName: String): Boolean {
        if (packageName == applicationContext.packageName) return false
        if (isTransientSystemWindow(packageName)) return false
        if (packageName.contains("launcher", ignoreCase = true)) return false
        if (packageName == "com.miui.home") return false
        return true
    }

    /**
     * Blocker's own package is never a marked app, even if it appears in either list. A null
     * package is never marked either.
     */
    private fun isListedMarkedApp(packageName: String?): Boolean {
        if (packageName == null || packageName == applicationContext.packageName) return false
        return packageName in prefs.targetPackages || packageName in prefs.softTargetPackages
    }

    private fun isSoftListedPackage(packageName: String): Boolean =
        packageName in prefs.softTargetPackages

    fun isMarkedApp(packageName: String): Boolean = isListedMarkedApp(packageName)

    /**
     * True while this exact package has either a running countdown or a hard countdown waiting for
     * its phrase. A countdown pending for another package returns false.
     */
    private fun isLaunchCountdownPendingFor(packageName: String, now: Long): Boolean {
        val pending = prefs.pendingCountdownPackage ?: return false
        if (pending != packageName) return false
        return TargetLaunchDelay.isCountdownActive(prefs, pending, now) ||
            TargetLaunchDelay.isAwaitingHardPhrase(prefs, pending)
    }

    /**
     * Only soft-listed apps qualify. An active messaging call starts an unpaid session at once,
     * which then lets isSessionGranted pass for the rest of the call.
     */
    private fun bypassLaunchDelayForMessagingCall(packageName: String): Boolean {
        if (packageName !in prefs.softTargetPackages) return false
        if (!MessagingCallDetector.isActiveCall(this, packageName, lastForegroundClassName)) return false
        val now = System.currentTimeMillis()
        beginSession(now, hardEntryPaid = false)
        return true
    }

    /**
     * Lighter mirror of handleWindowStateChanged for monitored packages. It never changes
     * lastForegroundPackage, so every accrual step below is guarded by isActualForeground.
     */
    private fun handleWindowContentChanged(packageName: String, now: Long) {
        ClockGuard.verify(prefs, now)
        val goldenExpired = expireGoldenPassIfNeeded(now)
        if (GoldenPass.isActive(prefs, now)) {
            syncEnforcementState(now)
        } else if (goldenExpired) {
            GoldenPassController.resumeEnforcement(this)
        }
        if (isMaintenanceWindowActive(now)) return
        if (shouldBlockBypass(packageName, now)) {
            Log.d(TAG, bypassBlockLogLine("BYPASS-KICK(WCC)", packageName))
            kickBypassBlockedImmediate(packageName)
            return
        }
        cancelPendingBypassKick()
        if (prefs.isFullDisableActive(now)) {
            suspendForFullDisable(now)
            return
        }
        GoldenPass.expireLockoutIfNeeded(prefs, now)
        expirePenaltyIfNeeded(now)
        if (isExemptForegroundWindow()) return

        // For soft apps, content changes only refresh the grace of a granted session that is
        // really in front.
        if (isSoftListedPackage(packageName)) {
            if (isSessionGranted(now) && isActualForeground(packageName)) {
                pauseHardAccrual(now)
                prefs.lastMarkedForegroundMs = now
            }
            return
        }

        if (BlockerState.isPenaltyActive(prefs, now)) return
        if (GoldenPass.isActive(prefs, now)) return

        when {
            isTargetPackage(packageName) && isActualForeground(packageName) -> {
                // Content changes can arrive many times a second, so accrual and the cap check run
                // at most once per BURST_CHECK_INTERVAL_MS.
                if (isHardSessionGranted(now) && now - lastBurstCheckMs >= BURST_CHECK_INTERVAL_MS) {
                    lastBurstCheckMs = now
                    resumeHardAccrual(packageName, now)
                    enforceMaxBurstCap(now)
                }
            }
            isActualForeground(packageName) -> {
                handleNonTargetForeground(packageName, now)
            }
            else -> return
        }
    }

    override fun onInterrupt() {
        // No-op
    }

    /**
     * Target list membership, with Blocker's own package always excluded.
     */
    private fun isTargetPackage(packageName: String): Boolean =
        packageName in prefs.targetPackages && packageName != applicationContext.packageName

    private fun blockTargetAccess(toastMessage: String) {
        val now = System.currentTimeMillis()
        if (now - lastHomeKickMs >= HOME_KICK_COOLDOWN_MS) {
            lastHomeKickMs = now
            kickHome()
        }
        showToast(toastMessage)
    }

    /**
     * Returns true while the launch is still held back, either because a countdown is pending or a
     * settle is now queued, and false when the app may run. An unlocked launch drops any countdown
     * and makes sure the session exists.
     */
    private fun blockUntilLaunchDelayComplete(packageName: String, durationMs: Long, now: Long): Boolean {
        if (GoldenPass.isActive(prefs, now)) return false
        if (bypassLaunchDelayForMessagingCall(packageName)) return false
        if (!isListedMarkedApp(packageName)) return false
        if (isLaunchUnlocked(packageName, now)) {
            cancelActiveLaunchCountdown()
            resumeSessionAfterHoldIfNeeded(packageName, now)
            return false
        }
        if (isLaunchCountdownPendingFor(packageName, now)) return true

        val pending = prefs.pendingCountdownPackage
        // A countdown already pending for another package wins, as does a package in the same
        // settle cluster as the pending one, so a chain of windows does not restart the countdown
        // for each package.
        if (pending != null && pending != packageName) {
            if (TargetLaunchDelay.isCountdownActive(prefs, pending, now) ||
                TargetLaunchDelay.isAwaitingHardPhrase(prefs, pending) ||
                foregroundSettle.sharesCluster(pending, packageName)
            ) {
                return true
            }
        }

        // The countdown is not started on the first event. A short settle lets the foreground stop
        // changing first.
        scheduleLaunchSettle(durationMs)
        return true
    }

    /**
     * Re-posting debounces the settle: each new call pushes it LAUNCH_SETTLE_MS further and the
     * latest duration wins.
     */
    private fun scheduleLaunchSettle(durationMs: Long) {
        pendingSettleDurationMs = durationMs
        mainHandler.removeCallbacks(launchSettleRunnable)
        mainHandler.postDelayed(launchSettleRunnable, LAUNCH_SETTLE_MS)
    }

    private fun cancelPendingLaunchSettle() {
        pendingSettleDurationMs = 0L
        mainHandler.removeCallbacks(launchSettleRunnable)
    }

    /**
     * Uses the last marked package in the settle cluster rather than the current foreground. When
     * the foreground has moved on within the cluster, the countdown still goes to the marked app
     * that started it. Unlocked or already pending targets are left alone.
     */
    private fun runLaunchSettle() {
        val durationMs = pendingSettleDurationMs
        pendingSettleDurationMs = 0L
        if (durationMs <= 0L) return

        val now = System.currentTimeMillis()
        val foreground = lastForegroundPackage
        val target = foregroundSettle.lastMarkedInCluster(::isListedMarkedApp)
            ?: foreground?.takeIf { isMarkedApp(it) }

        if (target == null) {
            Log.d(
                TAG,
                "Launch settle skipped: fg=$foreground cluster=${foregroundSettle.clusterSnapshot()}"
            )
            return
        }
        if (isLaunchUnlocked(target, now)) return
        if (isLaunchCountdownPendingFor(target, now)) return
        if (target != foreground) {
            Log.d(
                TAG,
                "Launch settle: target=$target fg=$foreground cluster=${foregroundSettle.clusterSnapshot()}"
            )
        }
        startLaunchCountdownNow(target, durationMs, now)
    }

    /**
     * Soft apps get a timed countdown with its completion scheduled. Targets get a countdown that
     * waits for a phrase, with nothing scheduled until the phrase is entered. The home action is
     * delayed HOME_KICK_DELAY_MS after the overlay is shown and is limited by
     * HOME_KICK_COOLDOWN_MS.
     */
    private fun startLaunchCountdownNow(packageName: String, durationMs: Long, now: Long) {
        if (isLaunchUnlocked(packageName, now)) {
            resumeSessionAfterHoldIfNeeded(packageName, now)
            launchTargetApp(packageName)
            return
        }
        // An existing countdown or phrase wait is reused rather than restarted, so relaunching the
        // app does not reset the remaining time.
        if (TargetLaunchDelay.isCountdownActive(prefs, packageName, now) ||
            TargetLaunchDelay.isAwaitingHardPhrase(prefs, packageName)
        ) {
            scheduleCountdownCompletion()
            showCountdownUi(packageName)
            return
        }
        if (isSoftTargetPackage(packageName)) {
            TargetLaunchDelay.beginCountdownIfNeeded(prefs, packageName, durationMs, now)
            scheduleCountdownCompletion()
        } else {
            TargetLaunchDelay.prepareHardCountdownAwaitingPhrase(prefs, packageName, durationMs)
            cancelCountdownCompletion()
        }
        showCountdownUi(packageName)
        if (now - lastHomeKickMs >= HOME_KICK_COOLDOWN_MS) {
            lastHomeKickMs = now
            mainHandler.postDelayed({ performGlobalAction(GLOBAL_ACTION_HOME) }, HOME_KICK_DELAY_MS)
        }
    }

    /**
     * After a reconnect, a phrase wait only needs its UI back, while a running countdown also
     * needs its completion rescheduled. A countdown that expired while the service was down
     * matches neither and is granted by the dominance tick.
     */
    private fun resumePendingCountdownIfNeeded() {
        if (GoldenPass.isActive(prefs, System.currentTimeMillis())) return
        val pkg = prefs.pendingCountdownPackage ?: return
        if (TargetLaunchDelay.isAwaitingHardPhrase(prefs, pkg)) {
            showCountdownUi(pkg)
        } else if (TargetLaunchDelay.isCountdownActive(prefs, pkg)) {
            scheduleCountdownCompletion()
            showCountdownUi(pkg)
        }
    }

    /**
     * The delay is the remaining countdown minus GRANT_REMAINING_MS, clamped at 0. When less time
     * than that offset is left, the grant is posted at once rather than delayed.
     */
    private fun scheduleCountdownCompletion() {
        if (prefs.pendingCountdownPackage == null) return
        cancelCountdownCompletion()
        // Fires one second before the countdown ends.
        val fireInMs = (TargetLaunchDelay.remainingCountdownMs(prefs) - TargetLaunchDelay.GRANT_REMAINING_MS).coerceAtLeast(0L)
        if (fireInMs <= 0L) {
            mainHandler.post(countdownCompleteRunnable)
        } else {
            mainHandler.postDelayed(countdownCompleteRunnable, fireInMs)
        }
    }

    private fun cancelCountdownCompletion() {
        mainHandler.removeCallbacks(countdownCompleteRunnable)
    }

    private fun showCountdownUi(packageName: String) {
        // Requires onServiceConnected to have run. Cancel drops the hold and the countdown and
        // goes home, also clearing the session if none was active. Bypass grants at once. The
        // phrase callback arms the timed countdown only if the phrase wait was really pending.
        countdownOverlayManager!!.show(
            packageName = packageName,
            limitedToSoftList = isSoftTargetPackage(packageName),
            onCancelCountdown = {
                VigAudit.recordCountdownCancel(prefs)
                cancelActiveLaunchCountdown(abandonHold = true)
                if (prefs.launchSessionActive) {
                    kickHome()
                } else {
                    endSession()
                    kickHome()
                }
            },
            onBypassRemainingTime = {
                completeLaunchCountdownGrant(packageName, System.currentTimeMillis())
            },
            onHardPhraseEntered = {
                if (!TargetLaunchDelay.armCountdownIfAwaitingPhrase(prefs, System.currentTimeMillis())) {
                    return@show
                }
                scheduleCountdownCompletion()
            }
        )
        syncTargetGrainOverlay(System.currentTimeMillis())
    }

    /**
     * Ignores the call when another package's countdown is pending or this package still waits for
     * its phrase. If a hold was already granted with nothing pending, it only hides the overlay.
     * Otherwise it clears the countdown and sets the hold, then starts the session or upgrades it
     * to hard-paid for a target before launching the app.
     */
    private fun completeLaunchCountdownGrant(packageName: String, now: Long) {
        cancelCountdownCompletion()
        if (prefs.launchHoldSatisfied && prefs.pendingCountdownPackage == null) {
            countdownOverlayManager?.hide()
            return
        }

        val pending = prefs.pendingCountdownPackage
        if (pending != null && pending != packageName) return
        if (pending == packageName && TargetLaunchDelay.isAwaitingHardPhrase(prefs, packageName)) return
        TargetLaunchDelay.clearCountdown(prefs)
        VigAudit.recordCountdownCompleted(prefs, now)

        prefs.launchHoldSatisfied = true

        val hardEntryPaid = isTargetPackage(packageName)
        if (!prefs.launchSessionActive) {
            beginSession(now, hardEntryPaid = hardEntryPaid)
        } else if (hardEntryPaid) {
            prefs.sessionHardEntryPaid = true
        }
        prefs.lastMarkedForegroundMs = now
        countdownOverlayManager?.hide()
        syncTargetGrainOverlay(now)
        Log.d(
            TAG,
            "Launch grant pkg=$packageName hold=true session=${prefs.launchSessionActive}"
        )
        launchTargetApp(packageName)
    }

    /**
     * Grants a countdown whose time has passed without the completion runnable firing.
     * focusPackage limits this to the package now in front, and a phrase still awaited blocks the
     * grant.
     */
    private fun tryCompleteExpiredCountdownGrant(now: Long, focusPackage: String? = null) {
        val pending = prefs.pendingCountdownPackage ?: return
        if (focusPackage != null && pending != focusPackage) return
        if (TargetLaunchDelay.isAwaitingHardPhrase(prefs, pending)) return
        if (TargetLaunchDelay.isCountdownActive(prefs, pending, now)) return
        completeLaunchCountdownGrant(pending, now)
    }

    private fun isSoftTargetPackage(packageName: String): Boolean = isSoftListedPackage(packageName)

    /**
     * Packages without a launch intent are not started. NEW_TASK is needed because the activity is
     * started from a service context.
     */
    private fun launchTargetApp(packageName: String) {
        val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(launch)
    }

    /**
     * By default an earned hold survives, so cancelling only the countdown UI does not take away a
     * completed grant. abandonHold also clears the hold.
     */
    private fun cancelActiveLaunchCountdown(abandonHold: Boolean = false) {
        cancelPendingLaunchSettle()
        cancelCountdownCompletion()
        TargetLaunchDelay.clearCountdown(prefs)
        if (abandonHold) {
            prefs.clearLaunchHold()
        }
        countdownOverlayManager?.hide()
    }

    /**
     * Recreates the session from an earned hold when none is active, for example after it lapsed.
     * A target entered this way counts as hard-paid.
     */
    private fun resumeSessionAfterHoldIfNeeded(packageName: String, now: Long) {
        if (!prefs.launchHoldSatisfied || prefs.launchSessionActive) return
        beginSession(now, hardEntryPaid = isTargetPackage(packageName))
    }

    /**
     * More than a query. While the window is open it also cancels pending kicks, rescans and any
     * countdown, then syncs state, so every caller that returns on true leaves nothing scheduled.
     */
    private fun isMaintenanceWindowActive(now: Long): Boolean {
        if (!MaintenanceWindow.isActive(prefs, now)) return false
        cancelPendingBypassKick()
        cancelPendingSpaRescan()
        cancelActiveLaunchCountdown()
        syncEnforcementState(now)
        return true
    }

    private fun configureBypassGrace(now: Long) {
        bypassGraceUntilMs = now + BYPASS_GRACE_MS
    }

    /**
     * A screen is blocked only when BypassBlocklist gives a reason for the package, stored class
     * and threat, and enforcement is armed and not awaiting reinstatement. Full disable and an
     * open maintenance window always allow it.
     */
    private fun shouldBlockBypass(packageName: String, now: Long): Boolean {
        if (prefs.isFullDisableActive(now)) return false
        if (MaintenanceWindow.isActive(prefs, now)) return false

        val reason = BypassBlocklist.blockReason(
            packageName,
            lastForegroundClassName,
            lastUninstallThreatReason
        )
        if (reason == null) return false

        return prefs.enforcementArmed && !prefs.pendingReinstate
    }

    /**
     * Recomputes the same reason as shouldBlockBypass purely for logging, so the log line shows
     * what triggered the kick.
     */
    private fun bypassBlockLogLine(prefix: String, packageName: String): String {
        val reason = BypassBlocklist.blockReason(
            packageName,
            lastForegroundClassName,
            lastUninstallThreatReason
        )
        return "$prefix pkg=$packageName class=$lastForegroundClassName threat=$lastUninstallThreatReason reason=$reason"
    }

    private fun scheduleBypassKick() {
        mainHandler.removeCallbacks(bypassKickRunnable)
        mainHandler.postDelayed(bypassKickRunnable, BYPASS_KICK_DELAY_MS)
    }

    private fun cancelPendingBypassKick() {
        mainHandler.removeCallbacks(bypassKickRunnable)
    }

    /**
     * Once BlockerState reports debt at or above maxBurstMs, a penalty is applied and the session
     * and hold are dropped. The user is then sent to Blocker. The minutes in the toast use integer
     * division, so a cap that is not a whole number of minutes is rounded down.
     */
    private fun enforceMaxBurstCap(now: Long) {
        val debt = BlockerState.accruedDebtMs(prefs, now)
        if (debt < prefs.maxBurstMs) return
        BlockerState.applyMaxBurstPenalty(prefs, now)
        endSession()
        prefs.clearLaunchHold()
        val limitMin = prefs.maxBurstMs / BlockerPreferences.MS_PER_MINUTE
        blockMarkedAppForCollection(
            now,
            "${limitMin}m cap hit. Collection: ${BlockerState.formatRemaining(prefs, now)}"
        )
        syncEnforcementState(now)
    }

    /**
     * True only on the call that actually ended the pass. Callers use that to resume enforcement
     * exactly once.
     */
    private fun expireGoldenPassIfNeeded(now: Long): Boolean {
        if (!GoldenPass.expireIfNeeded(prefs, now)) return false
        syncEnforcementState(now)
        GoldenPassController.notifyPassEnded(this)
        return true
    }

    /**
     * Syncs only when CollectionLedger reports that a penalty has just completed.
     */
    private fun expirePenaltyIfNeeded(now: Long) {
        if (CollectionLedger.completeIfExpired(prefs, now)) {
            syncEnforcementState(now)
        }
    }

    /**
     * Suspension covers both a golden pass and full disable. suspendEnforcement and
     * resumeEnforcement are called only on the edges tracked by enforcementSuspended. On the tick
     * that resumes, grayscale is left to resumeEnforcement rather than synced here. Exceptions are
     * logged and swallowed, so a failure does not break the event or tick that called this.
     */
    private fun syncEnforcementState(now: Long) {
        try {
            val suspended = GoldenPass.isActive(prefs, now) || prefs.isFullDisableActive(now)
            val windowOpen = MaintenanceWindow.isActive(prefs, now)
            if (suspended) {
                if (!enforcementSuspended) {
                    GoldenPassController.suspendEnforcement(this)
                    enforcementSuspended = true
                }
                // Runs on every suspended sync, not just the edge, so a countdown started during
                // suspension does not survive.
                cancelActiveLaunchCountdown()
                if (GoldenPass.isActive(prefs, now)) {
                    startGoldenPassTimers()
                }
                BlockerNotificationManager.show(this)
            } else {
                stopGoldenPassTimers()
                if (enforcementSuspended) {
                    GoldenPassController.resumeEnforcement(this)
                    enforcementSuspended = false
                } else {
                    if (windowOpen) {
                        grayscaleManager.disable()
                    } else {
                        syncMarkedGrayscale(now)
                    }
                }
                if (prefs.enforcementArmed && !prefs.pendingReinstate) {
                    BlockerNotificationManager.show(this)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to sync enforcement state", e)
        }
    }

    /**
     * Rejects events that look like background updates. For example, a null class for marked app
     * "a" while "b" is on top returns false. The same goes for a non-window class from marked "a"
     * while non-launcher, non-marked "b" is on top. Non-marked packages are always accepted.
     */
    private fun shouldAcceptForegroundWindowState(packageName: String, className: String?): Boolean {
        if (VigWebSession.isActive && VigWebView.isWebEnginePackage(packageName)) {
            return false
        }
        // The focused or topmost application window decides. The root of the active window is the
        // fallback only when no window list is available.
        val topApp = findTopApplicationWindowPackage()
            ?: readRootInActiveWindowPackage()?.takeIf { !isTransientSystemWindow(it) }

        if (className == null && topApp != null && topApp != packageName) {
            return false
        }

        val allowClass = className?.let {
            it.endsWith("Activity", ignoreCase = true) ||
                it.endsWith("Dialog", ignoreCase = true) ||
                it.endsWith("Fragment", ignoreCase = true) ||
                BypassBlocklist.isAllowedClass(it)
        } == true

        return allowClass ||
            topApp == null ||
            topApp == packageName ||
            isLauncherPackage(topApp) ||
            isMarkedApp(topApp) ||
            !isMarkedApp(packageName)
    }

    /**
     * Passes whether the countdown overlay is showing and the resolved foreground to the overlay
     * manager, then starts or stops the resync loop to match the result.
     */
    private fun syncTargetGrainOverlay(now: Long) {
        val overlay = targetGrainOverlayManager ?: return
        val countdownShowing = countdownOverlayManager?.isShowing() == true
        val foreground = resolveGrainForegroundPackage()
        overlay.sync(
            prefs,
            now,
            countdownShowing,
            foreground,
            applicationContext
        )
        updateGrainResync(overlay.isShowing())
    }

    /**
     * During the web session the foreground is always Blocker itself. Otherwise the top window is
     * preferred over lastForegroundPackage, and both skip transient windows and the in-app web
     * engine.
     */
    private fun resolveGrainForegroundPackage(): String? {
        if (VigWebSession.isActive) {
            return applicationContext.packageName
        }
        val fromTopWindow = findTopApplicationWindowPackage()
            ?.takeIf { !isTransientSystemWindow(it) }
            ?.takeIf { !isInAppWebEngineForeground(it) }
        if (fromTopWindow != null) return fromTopWindow

        return lastForegroundPackage
            ?.takeIf { !isTransientSystemWindow(it) }
            ?.takeIf { !isInAppWebEngineForeground(it) }
    }

    private fun isInAppWebEngineForeground(packageName: String): Boolean =
        VigWebSession.isActive && VigWebView.isWebEnginePackage(packageName)

    /**
     * Always removes the pending resync first, so at most one is queued. A new one is posted only
     * when the overlay should and really does show.
     */
    private fun updateGrainResync(overlayShouldShow: Boolean) {
        mainHandler.removeCallbacks(grainResyncRunnable)
        if (!overlayShouldShow || targetGrainOverlayManager == null) return
        if (targetGrainOverlayManager?.isShowing() == true) {
            mainHandler.postDelayed(grainResyncRunnable, EnforcementPollPolicy.GRAIN_RESYNC_MS)
        }
    }

    private fun cancelGrainResync() {
        mainHandler.removeCallbacks(grainResyncRunnable)
    }

    @Suppress("DEPRECATION")
    private fun readRootInActiveWindowPackage(): String? {
        // The root node is recycled in finally even when reading the package throws. Blank names
        // count as missing.
        val root = rootInActiveWindow ?: return null
        return try {
            root.packageName?.toString()?.takeIf { it.isNotBlank() }
        } finally {
            root.recycle()
        }
    }

    /**
     * Focused windows are checked first. Otherwise application-type windows are scanned from the
     * end of the list. Transient system packages are skipped in both passes, and null means no
     * usable window was found.
     */
    private fun findTopApplicationWindowPackage(): String? {
        val windowList = windows ?: return null
        for (window in windowList) {
            if (window.isFocused) {
                val pkg = readWindowPackage(window)?.takeIf { !isTransientSystemWindow(it) }
                if (pkg != null) return pkg
            }
        }
        for (window in windowList.asReversed()) {
            if (window.type == AccessibilityWindowInfo.TYPE_APPLICATION) {
                val pkg = readWindowPackage(window)?.takeIf { !isTransientSystemWindow(it) }
                if (pkg != null) return pkg
            }
        }
        return null
    }

    /**
     * Windows without a root node or with a blank package yield null. The node is recycled on
     * every path.
     */
    private fun readWindowPackage(window: AccessibilityWindowInfo): String? {
        val root = window.root ?: return null
        return try {
            root.packageName?.toString()?.takeIf { it.isNotBlank() }
        } finally {
            root.recycle()
        }
    }

    private fun isLauncherPackage(packageName: String): Boolean =
        TargetGrainOverlayPolicy.isLauncherOrHome(packageName)

    /**
     * The system UI package and any input method count as transient, so they never replace the
     * foreground.
     */
    private fun isTransientSystemWindow(packageName: String): Boolean {
        if (packageName in TRANSIENT_SYSTEM_PACKAGES) return true
        return isInputMethodPackage(packageName)
    }

    /**
     * A name containing "inputmethod" matches without a system call. Otherwise the installed IME
     * list is checked, and any failure counts as not an input method.
     */
    private fun isInputMethodPackage(packageName: String): Boolean {
        if (packageName.contains("inputmethod", ignoreCase = true)) return true
        return try {
            val imm = getSystemService(InputMethodManager::class.java) ?: return false
            imm.inputMethodList.any { it.packageName == packageName }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only own-package events whose class does not start with the own package name plus "." are
     * noise. They count as noise only while the grain or countdown overlay is showing. Blocker's
     * own activities always pass.
     */
    private fun isOwnPackageOverlayNoise(packageName: String, className: String?): Boolean {
        if (packageName != applicationContext.packageName) return false
        if (className?.startsWith("${applicationContext.packageName}.") == true) return false
        return targetGrainOverlayManager?.isShowing() == true ||
            countdownOverlayManager?.isShowing() == true
    }

    /**
     * Called on connect, so a pass that was active before the service restarted gets its expiry
     * timer back.
     */
    private fun resumeGoldenPassTimersIfNeeded() {
        val now = System.currentTimeMillis()
        if (!GoldenPass.isActive(prefs, now)) return
        startGoldenPassTimers()
    }

    private fun startGoldenPassTimers() {
        scheduleGoldenPassExpiry()
    }

    /**
     * Replaces any queued expiry. When no time is left, the expiry is posted at once rather than
     * delayed by 0.
     */
    private fun scheduleGoldenPassExpiry() {
        mainHandler.removeCallbacks(goldenPassExpiryRunnable)
        if (!GoldenPass.isActive(prefs, System.currentTimeMillis())) return
        val remaining = GoldenPass.remainingMs(prefs)
        if (remaining <= 0L) {
            mainHandler.post(goldenPassExpiryRunnable)
        } else {
            mainHandler.postDelayed(goldenPassExpiryRunnable, remaining)
        }
    }

    private fun stopGoldenPassTimers() {
        mainHandler.removeCallbacks(goldenPassExpiryRunnable)
    }

    /**
     * Skipped while Blocker itself is in front, so being sent home does not hide Blocker's own
     * screens.
     */
    private fun kickHome() {
        if (lastForegroundPackage == applicationContext.packageName) return
        performGlobalAction(GLOBAL_ACTION_HOME)
    }

    /**
     * Unlike kickHome, this always goes home, even from Blocker, and then opens Blocker with the
     * hint.
     */
    private fun kickBypassBlocked(packageName: String) {
        performGlobalAction(GLOBAL_ACTION_HOME)
        showMaintenanceWindowHint(packageName)
    }

    /**
     * Cancels any queued delayed kick and then applies the shared BYPASS_KICK_COOLDOWN_MS. A
     * second call within 500 ms does nothing.
     */
    private fun kickBypassBlockedImmediate(packageName: String) {
        cancelPendingBypassKick()
        val now = System.currentTimeMillis()
        if (now - lastBypassKickMs < BYPASS_KICK_COOLDOWN_MS) return
        lastBypassKickMs = now
        kickBypassBlocked(packageName)
    }

    /**
     * Only the toast is throttled. MainActivity is opened on every call with the blocked package
     * and the time as extras.
     */
    private fun showMaintenanceWindowHint(blockedPackage: String) {
        val now = System.currentTimeMillis()
        if (now - lastBypassHintMs >= BYPASS_HINT_COOLDOWN_MS) {
            lastBypassHintMs = now
            showBypassHintToast(blockedPackage)
        }
        startActivity(
            Intent(this, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                putExtra("bypass_blocked_package", blockedPackage)
                putExtra("bypass_hint_at_ms", now)
                putExtra("navigate_home", true)
            }
        )
    }

    private fun showBypassHintToast(blockedPackage: String) {
        val appLabel = BypassBlocklist.blockedAppLabel(blockedPackage)
        showToast(BlockerSettings.maintenanceBypassMessage(appLabel), longToast = true)
    }

    /**
     * Opens Blocker's home screen without any redirect cooldown. It is used by the accessibility
     * button.
     */
    private fun openBlocker() {
        startActivity(
            Intent(this, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                putExtra("navigate_home", true)
            }
        )
    }

    /**
     * A second redirect within REDIRECT_COOLDOWN_MS is dropped entirely, so its toast message is
     * lost too.
     */
    private fun redirectToBlocker(toastMessage: String? = null) {
        val now = System.currentTimeMillis()
        if (now - lastRedirectMs < REDIRECT_COOLDOWN_MS) return
        lastRedirectMs = now
        startActivity(
            Intent(this, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                putExtra("navigate_home", true)
                toastMessage?.let { putExtra("toast_message", it) }
            }
        )
    }

    /** Records the collection block, kicks a marked foreground app home and redirects to Blocker. */
    private fun blockMarkedAppForCollection(now: Long, toastMessage: String) {
        // The collection block is recorded even when no kick or redirect follows. The kick is
        // skipped during the web session or when no marked app is in front.
        VigAudit.recordCollectionBlock(prefs, now)
        val front = lastForegroundPackage
        if (!VigWebSession.isActive && front != null && isMarkedApp(front)) {
            kickHome()
        }
        redirectToBlocker(toastMessage)
        syncTargetGrainOverlay(now)
    }

    /**
     * Falls back to the slow interval if the loop runs before prefs is assigned. Otherwise
     * EnforcementPollPolicy picks the interval from state, the marked foreground and countdown
     * visibility.
     */
    private fun nextDominanceIntervalMs(now: Long): Long {
        if (!::prefs.isInitialized) return EnforcementPollPolicy.SLOW_MS
        return EnforcementPollPolicy.accessibilityDominanceIntervalMs(
            prefs = prefs,
            nowMs = now,
            foregroundMarked = lastForegroundPackage?.let(::isMarkedApp) == true,
            countdownOverlayShowing = countdownOverlayManager?.isShowing() == true
        )
    }

    /**
     * Toasts are posted to the main handler, so callers can show them from any path without
     * creating the toast inline.
     */
    private fun showToast(message: String, longToast: Boolean = false) {
        mainHandler.post {
            Toast.makeText(
                this,
                message,
                if (longToast) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Registered in onServiceConnected and unregistered in onDestroy. A click only opens Blocker.
     */
    private val accessibilityButtonCallback =
        object : AccessibilityButtonController.AccessibilityButtonCallback() {
            override fun onClicked(controller: AccessibilityButtonController) {
                openBlocker()
            }
        }

    companion object {
        private const val TAG = "BlockerAccessibility"
        private const val HOME_KICK_COOLDOWN_MS = 400L
        private const val HOME_KICK_DELAY_MS = 100L
        private const val BURST_CHECK_INTERVAL_MS = 5_000L
        private const val REDIRECT_COOLDOWN_MS = 3_000L
        /**
         * Inside this window a session survives time spent in launchers or Blocker itself. One
         * more millisecond ends it with debt collection.
         */
        private const val SESSION_GRACE_MS = 60_000L
        /**
         * Debounce before a countdown starts, long enough for a chain of launch windows to settle.
         */
        private const val LAUNCH_SETTLE_MS = 900L
        private const val BYPASS_HINT_COOLDOWN_MS = 1_500L
        private const val BYPASS_KICK_COOLDOWN_MS = 500L
        private const val BYPASS_KICK_DELAY_MS = 400L
        private const val SPA_RESCAN_DELAY_MS = 150L
        private const val BYPASS_GRACE_MS = 20_000L
        /**
         * Matched by exact package name. Input methods are detected separately by
         * isInputMethodPackage.
         */
        private val TRANSIENT_SYSTEM_PACKAGES = setOf(
            "com.android.systemui"
        )
    }
}
