/*
 * Renders the home dashboard of an app-blocking tool as one Compose screen. It shows status cards
 * for setup, the maintenance window, an active pass and the current debt phase, plus list
 * shortcuts, typed confirmation dialogs and a full-screen typing challenge for emergency disable.
 * HomeScreen owns all UI state as remembered holders and hands the holders themselves to private
 * content composables and confirm helpers, which read and write them. A LaunchedEffect loop polls
 * preferences and permission checks every 250 ms, expires passes and lockouts, and writes the
 * results into state, so every derived value is recomputed on the recomposition that follows.
 * Actions that change window or disable state call refreshWindowUi, which bumps a tick and the
 * clock so the remembered window values recompute at once.
 */
package eu.lorvitro.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.BlockerSettings
import eu.lorvitro.data.BlockerState
import eu.lorvitro.data.CollectionLedger
import eu.lorvitro.data.DebtPhase
import eu.lorvitro.data.GoldenPass
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.enforcement.FullDisableController
import eu.lorvitro.golden.GoldenPassController
import eu.lorvitro.maintenance.InstallWindowGrace
import eu.lorvitro.maintenance.MaintenanceWindowController
import eu.lorvitro.stats.VigAudit
import eu.lorvitro.ui.VigCopy
import eu.lorvitro.ui.components.CollectionBreakdownDialog
import eu.lorvitro.ui.components.TypeToConfirmDialog
import eu.lorvitro.ui.components.VigButton
import eu.lorvitro.ui.components.VigCard
import eu.lorvitro.ui.components.VigHelpFaqLinks
import eu.lorvitro.ui.components.VigOutlinedButton
import eu.lorvitro.ui.components.VigSmallTechShape
import eu.lorvitro.ui.components.formatLedgerLine
import eu.lorvitro.util.PermissionsHelper
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.delay

/**
 * Alpha for the tint of the icons drawn by HomeRowLeadingIcon, HomeStatusHeader, HomeSectionHeader
 * and the settings action, so those icons sit quieter than the text beside them.
 */
private const val HomeDiscreteIconAlpha = 0.52f

/**
 * The five navigation callbacks are only passed down to the app bar, the audit row and the list
 * rows; HomeScreen itself holds no navigation logic, only state, polling and dialog wiring.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onNavigateToSettings: () -> Unit,
    onNavigateToVigAudit: () -> Unit,
    onNavigateToAppPicker: () -> Unit,
    onNavigateToSoftAppPicker: () -> Unit,
    onNavigateToExemptApps: () -> Unit
) {
    // The context goes to PermissionsHelper checks, to the controllers and to child content that
    // triggers controller calls.
    val context = LocalContext.current
    // remember keeps one BlockerPreferences for the life of this composition; the polling loop and
    // every derived value below read through this same instance.
    val prefs = remember { BlockerPreferences(context) }
    // Clock for every time-based read on the screen. It is a holder rather than a plain var so the
    // loop, refreshWindowUi, confirmFullDisable and the status content can all write or read it;
    // each write recomposes HomeScreen and recomputes the derived values.
    val nowState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var now by nowState
    // Counts and permission flags start from an immediate read, so the first frame is correct
    // before the loop has run once; the loop then overwrites each of them every tick. Most are
    // kept both as a holder and as a delegated var: the var is for use here, the holder is what
    // child composables receive.
    val targetCountState = remember { mutableStateOf(prefs.targetPackages.size) }
    var targetCount by targetCountState
    val softCountState = remember { mutableStateOf(prefs.softTargetPackages.size) }
    var softCount by softCountState
    var setupComplete by remember { mutableStateOf(PermissionsHelper.isSetupComplete(context)) }
    val accessibilityEnabledState = remember { mutableStateOf(PermissionsHelper.isAccessibilityEnabled(context)) }
    var accessibilityEnabled by accessibilityEnabledState
    val grayscalePermState = remember { mutableStateOf(PermissionsHelper.isGrayscalePermissionGranted(context)) }
    var grayscalePerm by grayscalePermState
    val grayscaleEnforcedState = remember { mutableStateOf(PermissionsHelper.isGrayscaleEnforced(context)) }
    var grayscaleEnforced by grayscaleEnforcedState
    val manualGrayscaleState = remember { mutableStateOf(PermissionsHelper.requiresManualGrayscaleSetup(context)) }
    var manualGrayscale by manualGrayscaleState
    val pendingReinstateState = remember { mutableStateOf(prefs.pendingReinstate) }
    var pendingReinstate by pendingReinstateState
    val enforcementArmedState = remember { mutableStateOf(prefs.enforcementArmed) }
    var enforcementArmed by enforcementArmedState
    val applyOverlayToState = remember { mutableStateOf(prefs.applyOverlayTo) }
    var applyOverlayTo by applyOverlayToState
    
    // Dialog visibility flags. The confirm helpers further down set the passed holder to false
    // before acting, so a dialog closes even when the action it triggers changes nothing.
    val showGoldenPassConfirmState = remember { mutableStateOf(false) }
    var showGoldenPassConfirm by showGoldenPassConfirmState
    val showFullDisableConfirmState = remember { mutableStateOf(false) }
    var showFullDisableConfirm by showFullDisableConfirmState
    val showFullReenableConfirmState = remember { mutableStateOf(false) }
    var showFullReenableConfirm by showFullReenableConfirmState
    val showLockInConfirmState = remember { mutableStateOf(false) }
    var showLockInConfirm by showLockInConfirmState
    var showCollectionBreakdown by remember { mutableStateOf(false) }
    // Counter whose only job is to be a remember key for the window values below; refreshWindowUi
    // bumps it so they recompute even if the fresh clock read lands on the same millisecond as the
    // previous one.
    val windowUiTickState = remember { mutableIntStateOf(0) }
    var windowUiTick by windowUiTickState

    // Title and text of the one explanation dialog that most cards set on click; the dialog shows
    // whenever the text is non-null, and dismissing it clears both together.
    var explanationDialogTitle by remember { mutableStateOf<String?>(null) }
    var explanationDialogText by remember { mutableStateOf<String?>(null) }

    val showEmergencyDisableDialogState = remember { mutableStateOf(false) }
    var showEmergencyDisableDialog by showEmergencyDisableDialogState
    // State for the five-round typing challenge: which round is showing (0 to 4), what has been
    // typed, and the target strings. The holders go to PowerDisableSection and
    // emergencyDisableContent; the overlay draws only once the target list holds exactly five
    // entries.
    val powRoundIndexState = remember { mutableStateOf(0) }
    var powRoundIndex by powRoundIndexState
    val powInputTextState = remember { mutableStateOf("") }
    var powInputText by powInputTextState
    val powTargetStringsState = remember { mutableStateOf<List<String>>(emptyList()) }
    var powTargetStrings by powTargetStringsState

    // Keyed on Unit, so the loop starts once when HomeScreen enters composition and is cancelled
    // at its delay when it leaves. Each tick it initialises install grace if needed, ends a
    // finished pass, ends a finished lockout, and only then copies fresh values into state, so the
    // recomposition it triggers already sees the updated prefs.
    LaunchedEffect(Unit) {
        while (true) {
            InstallWindowGrace.ensureInitialized(context)
            val nowTick = System.currentTimeMillis()
            if (GoldenPass.expireIfNeeded(prefs, nowTick)) {
                // Resuming enforcement is skipped while the accessibility service is off, but the
                // pass-ended notice is still sent either way.
                if (PermissionsHelper.isAccessibilityEnabled(context)) {
                    GoldenPassController.resumeEnforcement(context)
                }
                GoldenPassController.notifyPassEnded(context)
            }
            GoldenPass.expireLockoutIfNeeded(prefs, nowTick)
            // The clock changes on almost every tick, so HomeScreen recomposes about four times a
            // second and everything computed below refreshes with it.
            now = nowTick
            targetCount = prefs.targetPackages.size
            softCount = prefs.softTargetPackages.size
            accessibilityEnabled = PermissionsHelper.isAccessibilityEnabled(context)
            setupComplete = PermissionsHelper.isSetupComplete(context)
            grayscalePerm = PermissionsHelper.isGrayscalePermissionGranted(context)
            grayscaleEnforced = PermissionsHelper.isGrayscaleEnforced(context)
            manualGrayscale = PermissionsHelper.requiresManualGrayscaleSetup(context)
            pendingReinstate = prefs.pendingReinstate
            enforcementArmed = prefs.enforcementArmed
            applyOverlayTo = prefs.applyOverlayTo
            // The 250 ms pause bounds how stale a shown value can be: a change made elsewhere
            // shows up within roughly a quarter second plus the time the checks take.
            delay(250)
        }
    }

    // Plain reads recomputed on each recomposition, all against the same now, so the cards drawn
    // in one frame agree with each other.
    val goldenActive = GoldenPass.isActive(prefs, now)
    val goldenPassesPerDay = GoldenPass.passesPerDay(prefs)
    val goldenPassesRemaining = GoldenPass.passesRemaining(prefs, now)
    val goldenPassAvailable = GoldenPass.isPassAvailable(prefs, now)
    val goldenRemaining = GoldenPass.remainingMs(prefs, now)
    
    val collectionOutstanding = CollectionLedger.outstandingMs(prefs, now)
    // Paused-collection card condition: a pass is running and something is still owed. A running
    // pass with 12 min outstanding shows the card; a running pass with 0 outstanding, or no pass
    // at all, hides it.
    val collectionPausedOnPass = goldenActive && collectionOutstanding > 0
    val collectionLines = CollectionLedger.lineDisplays(prefs, now)
    // Pass length in whole minutes; the integer division drops any remainder below one minute
    // before toInt.
    val passDurationMinutes = (prefs.goldenPassDurationMs / BlockerPreferences.MS_PER_MINUTE).toInt()
    
    val fullDisableActive = prefs.isFullDisableActive(now)
    // Clamped so a disable that has already ended shows zero instead of a negative time: an end of
    // 1,000 with now at 1,500 gives 0.
    val fullDisableRemaining = (prefs.fullDisableUntilMs - now).coerceAtLeast(0L)

    val nowMs = now
    val windowTick = windowUiTick
    // Window values are remembered against both the clock and the tick, so either changing forces
    // a fresh read from MaintenanceWindow or InstallWindowGrace.
    val maintenanceWindowActive = remember(nowMs, windowTick) { MaintenanceWindow.isActive(prefs, nowMs) }
    val maintenanceWindowRemaining = remember(nowMs, windowTick) { MaintenanceWindow.remainingMs(prefs, nowMs) }
    val installGraceActive = remember(nowMs, windowTick) { MaintenanceWindow.isInstallGraceActive(prefs, nowMs) }
    val installGraceRemaining = remember(nowMs, windowTick) { InstallWindowGrace.remainingMs(prefs, nowMs) }
    // Not wrapped in remember, so the grace end label is rebuilt on every recomposition.
    val installGraceEndLabel = InstallWindowGrace.graceEndLabel(context)
    val showReopenWindowCard = remember(nowMs, windowTick) { MaintenanceWindow.shouldOfferReopen(prefs, nowMs) }
    val reopenWindowCountdown = remember(nowMs, windowTick) { MaintenanceWindow.periodRemainingMs(prefs, nowMs) }

    val windowManuallyOpened = remember(nowMs, windowTick) { MaintenanceWindow.isManuallyOpened(prefs, nowMs) }

    // The debt phase picks which status card is drawn further down; the accruing flag, debt and
    // projected lockout feed only the tab card.
    val phase = BlockerState.debtPhase(prefs, nowMs)
    val accruing = BlockerState.isAccruingNow(prefs, nowMs)
    val debt = BlockerState.accruedDebtMs(prefs, nowMs)
    val projectedLockout = BlockerState.projectedLockoutMs(prefs, nowMs)
    val activeTarget = prefs.activeTargetPackage
    val vigPct = prefs.vigPercent
    // Burst cap in whole minutes for the tab card label; the card's remaining-burst figure uses
    // the full millisecond value instead.
    val maxBurstMin = (prefs.maxBurstMs / BlockerPreferences.MS_PER_MINUTE).toInt()
    
    // The weekly audit summary is recomputed only when the clock value changes, that is once per
    // poll tick.
    val vigWeekSummary = remember(nowMs) { VigAudit.summary(prefs, VigAudit.Period.WEEK, nowMs) }

    // The Box stacks layers: the scrolling Scaffold first, then every dialog and the emergency
    // overlay, so anything declared after the Scaffold is drawn over it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Base Main Content
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { HomeAppBarTitle() },
                    actions = topAppBarActions(onNavigateToSettings)
                )
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Warning card shown when accessibility is off or a reinstate is pending,
                // whichever holds.
                if (!accessibilityEnabled || pendingReinstate) {
                    VigCard(
                        modifier = Modifier.fillMaxWidth().clickable {
                            explanationDialogTitle = "Setup Incomplete / Enforcement Disarmed"
                            explanationDialogText = "Accessibility service is required for Blocker to intercept restricted apps and prevent tampering. When disarmed, enforcement is temporarily paused."
                        },
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.error)
                    ) {
                        // HomeScreenBody returns a composable lambda that is invoked right away;
                        // it gets the reinstate and armed holders rather than their values.
                        HomeScreenBody(context, pendingReinstateState, enforcementArmedState)()
                    }
                }

                // This closed-window card and the open-window card below test opposite window
                // states and share the other two conditions, so at most one of them shows, and
                // neither shows during a pass or a full disable. Its color switches to
                // secondaryContainer while install grace runs.
                if (!maintenanceWindowActive && !goldenActive && !fullDisableActive) {
                    VigCard(
                        modifier = Modifier.fillMaxWidth().clickable {
                            explanationDialogTitle = "The Window is Closed"
                            explanationDialogText = "The Maintenance Window is currently closed. All app blocking, grayscale, and anti-tamper protections are active. You can reopen the window during the scheduled morning hours if you need to modify your settings."
                        },
                        colors = CardDefaults.cardColors(containerColor = if (installGraceActive) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.tertiaryContainer)
                    ) {
                        // Both window cards get the window tick, the clock and the lock-in flag as
                        // holders, so their content works on the same state the dialogs and
                        // refreshWindowUi use.
                        HomeWindowStatusContent(installGraceActive, reopenWindowCountdown, installGraceRemaining, installGraceEndLabel, showReopenWindowCard, context, windowUiTickState, nowState, showLockInConfirmState)
                    }
                }

                if (maintenanceWindowActive && !goldenActive && !fullDisableActive) {
                    VigCard(
                        modifier = Modifier.fillMaxWidth().clickable {
                            explanationDialogTitle = "The Window"
                            explanationDialogText = "The Maintenance Window is a scheduled period when blocker enforcement is paused, allowing you to change settings, modify lists, or uninstall the app without lockout penalties.\n\nOutside of this window, blocking is active and lists are locked."
                        },
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiary)
                    ) {
                        WindowContent(windowManuallyOpened, installGraceActive, installGraceRemaining, context, maintenanceWindowRemaining, windowUiTickState, nowState, showLockInConfirmState)
                    }
                }

                if (goldenActive) {
                    VigCard(
                        modifier = Modifier.fillMaxWidth().clickable {
                            explanationDialogTitle = "Pass Active"
                            explanationDialogText = "You have an active Pass. All app blocking, grayscale, and lockouts are suspended until the pass timer runs out."
                        },
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiary)
                    ) {
                        passActiveContent(goldenRemaining)
                    }
                }

                // The whole debt card is hidden for the length of a pass; if collection is still
                // owed then, the paused-collection card below stands in for it.
                if (!goldenActive) {
                    when (phase) {
                        DebtPhase.LOCKOUT -> {
                            // Unlike most cards, a click here opens the collection breakdown
                            // dialog rather than an explanation.
                            VigCard(modifier = Modifier.fillMaxWidth().clickable { showCollectionBreakdown = true }, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.error)) {
                                lockoutContent(prefs, collectionLines, vigPct, context, nowState, grayscalePermState, grayscaleEnforcedState, manualGrayscaleState, applyOverlayToState)
                            }
                        }
                        DebtPhase.ACCRUING, DebtPhase.IDLE_GRACE -> {
                            VigCard(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    explanationDialogTitle = "Your Tab"
                                    explanationDialogText = "This panel displays your current accrued tab (debt) run up by using marked apps, and shows how long your next collection lockout will be."
                                },
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.85f))
                            ) {
                                accruingContent(debt, vigPct, projectedLockout, accruing, activeTarget, prefs, maxBurstMin, nowState)
                            }
                        }
                        DebtPhase.CLEAR -> {
                            VigCard(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    explanationDialogTitle = "Status: Square"
                                    explanationDialogText = "Your tab is currently clear. You have no pending debt or lockout penalty."
                                }
                            ) {
                                clearContent(accessibilityEnabledState)
                            }
                        }
                    }
                }

                // Opens the same breakdown dialog as the lockout card, reached here while the pass
                // holds collection.
                if (collectionPausedOnPass) {
                    VigCard(modifier = Modifier.fillMaxWidth().clickable { showCollectionBreakdown = true }, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.85f))) {
                        pausedCollectionContent(collectionOutstanding)
                    }
                }

                // Always shown; whether a pass can actually be taken is left to GetAPassSection,
                // which gets availability, remaining count, accessibility state and the confirm
                // flag.
                VigCard(
                    modifier = Modifier.fillMaxWidth().clickable {
                        explanationDialogTitle = "Get a Pass"
                        explanationDialogText = "You can take a Pass at any time to temporarily suspend blocking and restore full color. While the pass is running, you run up a tab with interest (vig) which must be paid off later."
                    }
                ) {
                    GetAPassSection(goldenPassesPerDay, passDurationMinutes, vigPct, goldenActive, goldenRemaining, goldenPassAvailable, goldenPassesRemaining, accessibilityEnabledState, showGoldenPassConfirmState)
                }

                VigCard(
                    modifier = Modifier.fillMaxWidth().clickable {
                        explanationDialogTitle = "Vig Audit"
                        explanationDialogText = "This panel summarizes your weekly screen time discipline score. Click 'View' to see detailed charts and statistics."
                    }
                ) {
                    VigAuditRow(onNavigateToVigAudit, vigWeekSummary)
                }

                VigCard(
                    modifier = Modifier.fillMaxWidth().clickable {
                        explanationDialogTitle = "Marked Apps"
                        explanationDialogText = "Apps that you have flagged for blocking. Opening these apps starts a lockout countdown and runs up a tab with interest (vig)."
                    }
                ) {
                    markedAppsContent(onNavigateToAppPicker, targetCountState)
                }

                VigCard(
                    modifier = Modifier.fillMaxWidth().clickable {
                        explanationDialogTitle = "Soft Marks"
                        explanationDialogText = "Apps that only trigger a delay/hold before launching, but do not accrue a debt tab or collection penalties."
                    }
                ) {
                    softMarksContent(onNavigateToSoftAppPicker, softCountState)
                }

                VigCard(
                    modifier = Modifier.fillMaxWidth().clickable {
                        explanationDialogTitle = "Exempt Apps"
                        explanationDialogText = "Essential system and utility apps (like phone, camera, and maps) that cannot be blocked."
                    }
                ) {
                    exemptAppsContent(onNavigateToExemptApps)
                }

                // The card turns tertiary while a full disable runs. Nothing else in this file
                // sets the full-disable, re-enable or emergency flags to true, so those three
                // views open only from PowerDisableSection, which gets their holders along with
                // every challenge holder.
                VigCard(modifier = Modifier.fillMaxWidth().clickable {
                    explanationDialogTitle = "Disable Everything (24h)"
                    explanationDialogText = "A temporary override that turns off all blocker enforcement (blocking, grayscale, vig, lockouts) for 24 hours. Can only be activated during the Maintenance Window."
                }, colors = if (fullDisableActive) { CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiary) } else { CardDefaults.cardColors() }) {
                    PowerDisableSection(fullDisableActive, fullDisableRemaining, maintenanceWindowActive, showFullReenableConfirmState, showFullDisableConfirmState, powTargetStringsState, powRoundIndexState, powInputTextState, showEmergencyDisableDialogState)
                }

                // Checked during composition rather than in the polling loop, so it updates
                // whenever this content recomposes.
                val deviceAdminActive = PermissionsHelper.isDeviceAdminActive(context)
                if (!deviceAdminActive) {
                    VigCard(
                        modifier = Modifier.fillMaxWidth().clickable {
                            explanationDialogTitle = "Setup Incomplete"
                            explanationDialogText = "Blocker requires Device Admin permission to prevent it from being uninstalled or force-stopped. Grant this permission to finish setup."
                        },
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                    ) {
                        deviceAdminContent(onNavigateToSettings)
                    }
                }

                // The emergency stop command is printed only while enforcement is armed and no
                // reinstate is pending.
                if (enforcementArmed && !pendingReinstate) {
                    Text(
                        "Escape hatch: ${PermissionsHelper.adbEmergencyStopCommand()}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                VigHelpFaqLinks()
            }
        }

        // The lock-in dialog needs the phrase typed before confirmLockIn runs; dismissing only
        // clears the flag.
        if (showLockInConfirm) {
            TypeToConfirmDialog(
                title = "Lock in early?",
                message = InstallWindowGrace.earlyLockInMessage(),
                requiredPhrase = "lock in the window",
                confirmLabel = "Lock in",
                onDismiss = { showLockInConfirm = false },
                onConfirm = { confirmLockIn(context, showLockInConfirmState, windowUiTickState, nowState) }
            )
        }

        // Lines, outstanding time and vig are the values HomeScreen computed for this frame, so
        // the dialog matches the card that opened it.
        if (showCollectionBreakdown) {
            CollectionBreakdownDialog(lines = collectionLines, outstandingMs = collectionOutstanding, vigPercent = vigPct, onDismiss = { showCollectionBreakdown = false })
        }

        // The message is built from the same counts the pass section uses: a 30-minute pass with 2
        // of 3 left reads "30m full color … 2 of 3 passes left today."
        if (showGoldenPassConfirm) {
            val passMessage = "${passDurationMinutes}m full color — no tab while the pass runs." +
                " Pauses collection — what you owe stays on the books and stacks when the pass ends." +
                " $goldenPassesRemaining of $goldenPassesPerDay passes left today."
            TypeToConfirmDialog(
                title = "Get a Pass?",
                message = passMessage,
                requiredPhrase = "get a pass",
                confirmLabel = "Get a Pass",
                onDismiss = { showGoldenPassConfirm = false },
                onConfirm = { confirmGoldenPass(context, showGoldenPassConfirmState) }
            )
        }

        if (showFullDisableConfirm) {
            // This phrase is upper case, unlike the lower-case phrases of the other two typed
            // dialogs; the message embeds the window label read from BlockerSettings at
            // composition.
            TypeToConfirmDialog(title = "Disable everything for 24h?", message = "Grayscale, grain, countdowns, the vig and all lockouts go OFF for 24 hours. Any current tab or collection is wiped. This can only be armed during ${BlockerSettings.maintenanceWindowLabel()} — once armed it runs the full day and enforcement comes back on its own.", requiredPhrase = "DISABLE 24H", confirmLabel = "Disable 24h", onDismiss = { showFullDisableConfirm = false }, onConfirm = { confirmFullDisable(context, showFullDisableConfirmState, nowState) })
        }

        if (showFullReenableConfirm) {
            // Re-enable is a plain two-button dialog with no typing; confirming closes it,
            // deactivates the full disable and refreshes the window values so the window cards
            // return without waiting for the next poll.
            AlertDialog(onDismissRequest = { showFullReenableConfirm = false }, confirmButton = { TextButton(onClick = { showFullReenableConfirm = false; FullDisableController.deactivate(context); refreshWindowUi(windowUiTickState, nowState) }) { Text("Re-enable") } }, dismissButton = { TextButton(onClick = { showFullReenableConfirm = false }) { Text("Cancel") } }, title = { Text("Re-enable early?") }, text = { Text("Enforcement comes back on and the 24h timer ends.") })
        }

        // The round index is used directly to index the target list, and emergencyDisableContent
        // advances it no further than 4, so with five entries every lookup is in range. A list of
        // any other size keeps the overlay hidden even when its flag is set.
        if (showEmergencyDisableDialog && powTargetStrings.size == 5) {
            val currentTarget = powTargetStrings[powRoundIndex]
            // Clipboard and text toolbar are disabled so the target strings must be typed by hand
            val noOpClipboard = object : ClipboardManager {
                override fun setText(annotatedString: AnnotatedString) {}
                // Ignoring setText and returning null from getText means copy stores nothing and
                // paste inserts nothing while these overrides are in scope.
                override fun getText(): AnnotatedString? = null
            }
            val noOpTextToolbar = object : TextToolbar {
                // A Hidden status plus an empty showMenu means the selection menu with copy, cut
                // and paste never appears.
                override val status: TextToolbarStatus = TextToolbarStatus.Hidden
                override fun showMenu(rect: Rect, onCopyRequested: (() -> Unit)?, onPasteRequested: (() -> Unit)?, onCutRequested: (() -> Unit)?, onSelectAllRequested: (() -> Unit)?) {}
                override fun hide() {}
            }
            BackHandler(enabled = false) { showEmergencyDisableDialog = false }
            // The replacements apply only inside this provider block, so text fields elsewhere on
            // the screen keep the normal clipboard and toolbar.
            CompositionLocalProvider(LocalClipboardManager provides noOpClipboard, LocalTextToolbar provides noOpTextToolbar) {
                // The Surface fills the whole Box and is drawn after the Scaffold, so it covers
                // the home screen for as long as the challenge is open.
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
                    emergencyDisableContent(currentTarget, powRoundIndexState, powInputTextState, context, showEmergencyDisableDialogState, windowUiTickState, nowState)
                }
            }
        }

        // The title falls back to "Explanation" when only the text was set.
        if (explanationDialogText != null) {
            AlertDialog(
                onDismissRequest = { explanationDialogText = null; explanationDialogTitle = null },
                confirmButton = { TextButton(onClick = { explanationDialogText = null; explanationDialogTitle = null }) { Text("OK") } },
                title = { Text(explanationDialogTitle ?: "Explanation") },
                text = { Text(explanationDialogText ?: "") }
            )
        }
    }
}

/**
 * Forces the window-dependent remembers in HomeScreen to recompute: the tick bump changes one key
 * even within the same millisecond, and the fresh clock changes the other and moves every other
 * time-based value forward. Used after lock-in, re-enable and the emergency disable.
 */
internal fun refreshWindowUi(
    windowUiTick: MutableIntState,
    now: MutableLongState,
) {
    windowUiTick.intValue += 1
    now.longValue = System.currentTimeMillis()
}

@Composable
private fun HomeAppBarTitle() {
    // Bottom alignment plus the 3 dp bottom padding sets the small suffix slightly above the lower
    // edge of the larger name.
    Row(verticalAlignment = Alignment.Bottom) {
        Text("The Vig".uppercase(), style = MaterialTheme.typography.titleLarge)
        Text(".eu", modifier = Modifier.padding(start = 1.dp, bottom = 3.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.52f),
            style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The flag goes false first so the dialog closes, then the grace period is locked in, then the
 * refresh makes the window cards reflect the new state on the next frame instead of the next poll.
 */
private fun confirmLockIn(
    context: Context,
    showLockInConfirm: MutableState<Boolean>,
    windowUiTick: MutableIntState,
    now: MutableLongState,
) {
    showLockInConfirm.value = false
    MaintenanceWindowController.lockInGracePeriod(context)
    refreshWindowUi(windowUiTick, now)
}

/**
 * No refresh here: the pass shows up on the next poll tick, when the clock write recomposes
 * HomeScreen and GoldenPass.isActive is read again.
 */
private fun confirmGoldenPass(
    context: Context,
    showGoldenPassConfirm: MutableState<Boolean>,
) {
    showGoldenPassConfirm.value = false
    GoldenPassController.activate(context)
}

/**
 * The flag is cleared before activating, so the dialog closes whatever activate returns.
 */
private fun confirmFullDisable(
    context: Context,
    showFullDisableConfirm: MutableState<Boolean>,
    now: MutableLongState,
) {
    showFullDisableConfirm.value = false
    // Refresh the clock when activation did not take effect.
    if (!FullDisableController.activate(context)) {
        now.longValue = System.currentTimeMillis()
    }
}

/**
 * Builds the one-line status shown in the lockout card. The branches are checked in order, so an
 * enforced grayscale wins over the other flags: enforced false, manual false, perm true gives
 * "grayscale enabled but not active…". Any unrecognised scope falls back to the same words as
 * "marked"; enforced true with "all" gives "E-Ink: grayscale on · grain on all apps".
 */
private fun degradationStatus(
    grayscalePerm: Boolean,
    grayscaleEnforced: Boolean,
    manualGrayscale: Boolean,
    applyOverlayTo: String,
): String {
    val gray = when {
        grayscaleEnforced -> "grayscale on"
        manualGrayscale   -> "grayscale OFF — enable in Settings (see startup prompt)"
        grayscalePerm     -> "grayscale enabled but not active — reopen accessibility service"
        else              -> "grayscale OFF — grant via ADB"
    }
    val scope = when (applyOverlayTo) {
        "hard_marked" -> "hard marked apps"
        "marked"      -> "marked apps"
        "all"         -> "all apps"
        else          -> "marked apps"
    }
    return "E-Ink: $gray · grain on $scope"
}

/**
 * Decorative icon: with contentDescription null, accessibility services skip it; it is 20 dp and
 * dimmed by the shared alpha.
 */
@Composable
fun HomeRowLeadingIcon(icon: ImageVector) {
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = HomeDiscreteIconAlpha),
    )
}

/**
 * Large title at the top of status cards. The icon takes the text color at reduced alpha while the
 * text stays at full strength; HomeSectionHeader below is the smaller form with a 16 dp icon, an 8
 * dp gap and labelLarge text.
 */
@Composable
internal fun HomeStatusHeader(
    title: String,
    icon: ImageVector,
    iconTint: Color = MaterialTheme.colorScheme.onSurface,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = iconTint.copy(alpha = HomeDiscreteIconAlpha),
        )
        Text(
            text = title,
            color = iconTint,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

@Composable
internal fun HomeSectionHeader(
    title: String,
    icon: ImageVector,
    iconTint: Color = MaterialTheme.colorScheme.onSurface,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = iconTint.copy(alpha = HomeDiscreteIconAlpha),
        )
        Text(
            text = title,
            color = iconTint,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

// Builds a seeded string cycling upper-case letter, symbol, lower-case letter and digit.
private fun generateTediousString(length: Int, seed: Int): String {
    val lettersUpper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    val lettersLower = "abcdefghijklmnopqrstuvwxyz"
    val numbers = "0123456789"
    val symbols = "!@#\$%&*()_+-=:;,.?/"
    // java.util.Random with a fixed seed always yields the same sequence, so equal seeds give
    // equal strings.
    val random = Random(seed.toLong())
    val sb = StringBuilder()
    // With i % 4 choosing the class, a 70-character string has 18 upper-case letters at positions
    // 0, 4, … 68, 18 symbols, 17 lower-case letters and 17 digits, and ends on an upper-case
    // letter then a symbol.
    for (i in 0 until length) {
        val charType = i % 4
        val charAt = when (charType) {
            0 -> lettersUpper[random.nextInt(lettersUpper.length)]
            1 -> symbols[random.nextInt(symbols.length)]
            2 -> lettersLower[random.nextInt(lettersLower.length)]
            else -> numbers[random.nextInt(numbers.length)]
        }
        sb.append(charAt)
    }
    return sb.toString()
}

/**
 * Five 70-character strings for the emergency challenge. The base seed is the time modulo
 * 1,000,000, so it lies in 0 to 999,999 and fits an Int; the five seeds are spaced 100 apart, so a
 * base of 123,456 gives 123,456, 123,556, … 123,856. Calls whose times share the same remainder
 * return the same list.
 */
fun generatePoWStrings(): List<String> {
    val baseSeed = (System.currentTimeMillis() % 1000000).toInt()
    return List(5) { i -> generateTediousString(70, baseSeed + i * 100) }
}

/**
 * Returns the RowScope composable lambda that TopAppBar takes for its actions, holding one
 * settings button dimmed like the other icons.
 */
private fun topAppBarActions(onNavigateToSettings: () -> Unit): @Composable RowScope.() -> Unit = {
    IconButton(onClick = onNavigateToSettings) {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Settings",
            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = HomeDiscreteIconAlpha),
        )
    }
}

/**
 * Pass card body; onTertiary text contrasts with the tertiary card, and BlockerState formats the
 * remaining time.
 */
@Composable
private fun passActiveContent(goldenRemaining: Long) {
    Column(modifier = Modifier.padding(16.dp)) {
        HomeStatusHeader("${VigCopy.PASS} active".uppercase(Locale.ROOT), Icons.Default.ConfirmationNumber, MaterialTheme.colorScheme.onTertiary)
        Spacer(modifier = Modifier.height(8.dp))
        Text(BlockerState.formatDurationMs(goldenRemaining), color = MaterialTheme.colorScheme.onTertiary, style = MaterialTheme.typography.headlineLarge)
        Text("left on the pass · full color, no tab", color = MaterialTheme.colorScheme.onTertiary.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Time left is read from the ledger at the current tick; tapping the card opens the breakdown.
 */
@Composable
private fun lockoutContent(
    prefs: BlockerPreferences,
    collectionLines: List<CollectionLedger.LineDisplay>,
    vigPct: Int,
    context: Context,
    now: MutableLongState,
    grayscalePerm: MutableState<Boolean>,
    grayscaleEnforced: MutableState<Boolean>,
    manualGrayscale: MutableState<Boolean>,
    applyOverlayTo: MutableState<String>,
) {
    // onError is read once and reused, so every line contrasts with the error-colored card around
    // it.
    val onError = MaterialTheme.colorScheme.onError
    Column(modifier = Modifier.padding(16.dp)) {
        HomeStatusHeader(VigCopy.COLLECTION.uppercase(Locale.ROOT), Icons.Default.Lock, onError)
        Spacer(modifier = Modifier.height(8.dp))
        // The headline reads outstanding time from the ledger using the clock holder's current
        // value, while the lines and vig come from HomeScreen's read for this frame.
        Text(BlockerState.formatDurationMs(CollectionLedger.outstandingMs(prefs, now.longValue)), color = onError, style = MaterialTheme.typography.headlineLarge)
        Text("left in collection · $vigPct% vig on everything", color = onError.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(8.dp))
        collectionLines.forEach { line ->
            Text(formatLedgerLine(line), color = onError, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The summary reads the four holders the polling loop refreshes each tick.
        Text(
            degradationStatus(grayscalePerm.value, grayscaleEnforced.value, manualGrayscale.value, applyOverlayTo.value),
            color = onError.copy(alpha = 0.85f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * While accruing the burst cap counts down; once the marked app is left, the walk-away seconds
 * until the tab turns into a collection are shown instead.
 */
@Composable
private fun accruingContent(
    debt: Long,
    vigPct: Int,
    projectedLockout: Long,
    accruing: Boolean,
    activeTarget: String?,
    prefs: BlockerPreferences,
    maxBurstMin: Int,
    now: MutableLongState,
) {
    val onError = MaterialTheme.colorScheme.onError
    Column(modifier = Modifier.padding(16.dp)) {
        HomeStatusHeader(VigCopy.TAB.uppercase(Locale.ROOT), Icons.Default.Timer, onError)
        Spacer(modifier = Modifier.height(8.dp))
        Text(BlockerState.formatDurationMs(debt), color = onError, style = MaterialTheme.typography.headlineLarge)
        Text("on the tab · +$vigPct% vig → ${BlockerState.formatDurationMs(projectedLockout)} collection", color = onError.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(8.dp))
        // With no active target recorded, the running line falls back to "a marked app".
        Text(
            if (accruing) "Running on ${activeTarget ?: "a marked app"}" else "Walk away: ${BlockerState.idleSecondsUntilLockout(prefs, now.longValue)}s until collection",
            color = onError,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Remaining burst is the cap minus the current tab: a 15-minute cap with 6 minutes on the
        // tab shows 9 minutes left.
        Text(
            "Burst cap ${maxBurstMin}m · ${BlockerState.formatDurationMs(prefs.maxBurstMs - debt)} left",
            color = onError.copy(alpha = 0.85f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun clearContent(accessibilityEnabled: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(16.dp)) {
        HomeStatusHeader("SQUARE", Icons.Default.CheckCircle)
        Spacer(modifier = Modifier.height(8.dp))
        Text("Nothing owed. No tab, no collection.", style = MaterialTheme.typography.bodyMedium)
        // The card can read square while nothing is watched; this line tells the two cases apart.
        Text(
            if (accessibilityEnabled.value) "Watching marked apps." else "Accessibility is off — nothing is being watched.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Shown only while a pass holds collection; the amount is the outstanding value HomeScreen
 * computed for this frame.
 */
@Composable
private fun pausedCollectionContent(collectionOutstanding: Long) {
    val onError = MaterialTheme.colorScheme.onError
    Column(modifier = Modifier.padding(16.dp)) {
        HomeSectionHeader("${VigCopy.COLLECTION} paused", Icons.Default.PauseCircle, onError)
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            "${BlockerState.formatDurationMs(collectionOutstanding)} still owed. Collection resumes when the pass ends.",
            color = onError,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** One list card: leading icon, title and detail, and a button that opens the list. */
@Composable
private fun HomeListRow(icon: ImageVector, title: String, detail: String, onOpen: () -> Unit) {
    // weight(1f) gives the text column all space left after the icon and button, so long details
    // wrap instead of pushing Open off the row; the 12 dp end padding keeps a gap before the
    // button.
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        HomeRowLeadingIcon(icon = icon)
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
            Text(text = title, style = MaterialTheme.typography.labelLarge)
            Text(text = detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        VigButton(onClick = onOpen, shape = VigSmallTechShape) { Text("Open") }
    }
}

/**
 * The count comes from a holder the polling loop refreshes, so the number catches up within one
 * tick after the list changes.
 */
@Composable
private fun markedAppsContent(onNavigateToAppPicker: () -> Unit, targetCount: MutableState<Int>) {
    HomeListRow(Icons.Default.Block, VigCopy.MARKED_APPS, "${targetCount.value} marked", onNavigateToAppPicker)
}

@Composable
private fun softMarksContent(onNavigateToSoftAppPicker: () -> Unit, softCount: MutableState<Int>) {
    HomeListRow(Icons.Default.Apps, VigCopy.SOFT_MARKS, "${softCount.value} soft marked", onNavigateToSoftAppPicker)
}

@Composable
private fun exemptAppsContent(onNavigateToExemptApps: () -> Unit) {
    HomeListRow(Icons.Default.Shield, "Exempt Apps", "Essentials that can't be marked", onNavigateToExemptApps)
}

/**
 * Shown only when device admin is inactive; the button reuses the settings navigation callback.
 */
@Composable
private fun deviceAdminContent(onNavigateToSettings: () -> Unit) {
    Column(modifier = Modifier.padding(16.dp)) {
        HomeSectionHeader("Device admin inactive", Icons.Default.AdminPanelSettings)
        Spacer(modifier = Modifier.height(4.dp))
        Text("Without it The Vig can be uninstalled or force-stopped.", style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(12.dp))
        VigButton(onClick = onNavigateToSettings, modifier = Modifier.fillMaxWidth()) { Text("Open Settings") }
    }
}

/**
 * Label combining the pass wording and its length: 30 gives the pass label followed by " · 30m".
 */
@Composable
internal fun HomePassButtonContent(passDurationMinutes: Int) {
    Text("${VigCopy.GET_A_PASS} · ${passDurationMinutes}m")
}

/**
 * Five rounds: each needs its target typed exactly before Next is enabled. After the fifth the
 * full disable is armed outside the window, and the window UI refreshes.
 */
@Composable
private fun emergencyDisableContent(
    currentTarget: String,
    powRoundIndex: MutableState<Int>,
    powInputText: MutableState<String>,
    context: Context,
    showEmergencyDisableDialog: MutableState<Boolean>,
    windowUiTick: MutableIntState,
    now: MutableLongState,
) {
    // Rounds are counted from 0, so index 4 is the fifth and last; both the button label and its
    // action switch there.
    val lastRound = powRoundIndex.value >= 4
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        HomeStatusHeader("EMERGENCY DISABLE", Icons.Default.PowerSettingsNew, MaterialTheme.colorScheme.error)
        Text("Round ${powRoundIndex.value + 1} of 5", style = MaterialTheme.typography.titleMedium)
        Text("Type the string below exactly. Copy and paste are off.", style = MaterialTheme.typography.bodyMedium)
        Text(currentTarget, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyLarge)
        // Typed text lives in the hoisted holder, so it survives recomposition; Next is enabled by
        // plain string equality with the target, so case, spaces and every symbol must match, with
        // no trimming.
        OutlinedTextField(
            value = powInputText.value,
            onValueChange = { powInputText.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontFamily = FontFamily.Monospace),
        )
        VigButton(
            onClick = {
                if (!lastRound) {
                    // Advancing clears the field so each round starts empty; since this branch
                    // runs only below index 4, the index never passes 4 and stays a valid position
                    // in the five-entry list.
                    powRoundIndex.value += 1
                    powInputText.value = ""
                } else {
                    // The overlay closes first, so it goes even if the controller call throws.
                    showEmergencyDisableDialog.value = false
                    FullDisableController.activate(context, bypassWindowCheck = true)
                    refreshWindowUi(windowUiTick, now)
                }
            },
            enabled = powInputText.value == currentTarget,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (lastRound) "Disable everything" else "Next round")
        }
        // Cancel only hides the overlay; the round index and typed text stay as they are in their
        // holders.
        VigOutlinedButton(onClick = { showEmergencyDisableDialog.value = false }, modifier = Modifier.fillMaxWidth()) {
            Text("Cancel")
        }
    }
}
