/*
 * Shows the settings screen: it copies stored BlockerPreferences values into Compose state,
 * re-reads them and the clock once per second, and draws a column of cards from that state. Rule
 * cards get the state holders, prefs, the current time and the rulesEditable flag. Their chips
 * pass a tap to a prefs trySet call and update the shown value only when that call returns true.
 * While rules are locked, a tap only sets the shared showLockedDialog flag. The help buttons fill
 * a title and text pair, and the screen shows an explanation dialog whenever both are set.
 */
package eu.lorvitro.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.BlockerSettings
import eu.lorvitro.data.BlockerState
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.maintenance.InstallWindowGrace
import eu.lorvitro.maintenance.MaintenanceWindowController
import eu.lorvitro.overlay.TargetGrainOverlayManager
import eu.lorvitro.ui.components.VigButton
import eu.lorvitro.ui.components.VigCard
import eu.lorvitro.ui.components.VigOutlinedButton
import eu.lorvitro.ui.theme.VigColorScheme
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Entry composable for the screen. onBack is wired to the top bar's back icon and
 * onNavigateToSetup to the button on the Setup card.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onNavigateToSetup: () -> Unit,
) {
    // The context is used to build prefs, to initialise the install grace, for the grace end
    // label, for reopening The Window and for reloading the overlay.
    val context = LocalContext.current
    // remember keeps one BlockerPreferences instance for this screen across recompositions, so
    // every card and the refresh loop read and write through the same object.
    val prefs = remember { BlockerPreferences(context) }
    // Seeded with the current time and replaced every second by the loop below. Cards pass this
    // value to each trySet call, so a write is judged at the time the screen last showed.
    val now       = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val vigPercent    = remember { mutableIntStateOf(prefs.vigPercent) }
    // Stored durations are in milliseconds. The Long division truncates before toInt, so any
    // remainder smaller than one minute is dropped from the shown value.
    val goldenMinutes = remember { mutableIntStateOf((prefs.goldenPassDurationMs / BlockerPreferences.MS_PER_MINUTE).toInt()) }
    val passesPerDay  = remember { mutableIntStateOf(prefs.passesPerDay) }
    val maxBurstMinutes = remember { mutableIntStateOf((prefs.maxBurstMs / BlockerPreferences.MS_PER_MINUTE).toInt()) }
    // Same truncation as above, but to whole seconds.
    val countdownSeconds = remember { mutableIntStateOf((prefs.countdownMs / BlockerPreferences.MS_PER_SECOND).toInt()) }
    val grainIntensityPercent = remember { mutableIntStateOf(prefs.grainIntensityPercent) }
    val grainStutterAmount = remember { mutableIntStateOf(prefs.grainStutterAmount) }
    val grainVcrTrackingAmount = remember { mutableIntStateOf(prefs.grainVcrTrackingAmount) }
    val grayscaleEnabled = remember { mutableStateOf(prefs.grayscaleEnabled) }
    val applyOverlayTo = remember { mutableStateOf(prefs.applyOverlayTo) }
    // The stored value is an id, and fromId turns it back into a VigColorScheme entry for the
    // chips to compare against.
    val colorScheme = remember { mutableStateOf(VigColorScheme.fromId(prefs.colorScheme)) }
    // These are recomputed on each recomposition from now, which the loop below updates once per
    // second, so they can lag a real boundary by up to a second.
    // Rules can be changed only inside the maintenance window; every card that edits a rule
    // receives this flag.
    val rulesEditable       = MaintenanceWindow.isActive(prefs, now.longValue)
    // Picks which of the two grace-related cards is shown and that card's colours.
    val installGraceActive  = MaintenanceWindow.isInstallGraceActive(prefs, now.longValue)
    // Milliseconds left in the install grace, shown by GraceCardContent as a formatted countdown.
    val installGraceRemaining = InstallWindowGrace.remainingMs(prefs, now.longValue)
    // Built from the context alone, not from now, yet it is still recomputed on every
    // recomposition.
    val installGraceEndLabel  = InstallWindowGrace.graceEndLabel(context)
    // When this is true, the reopen card replaces the grace countdown card, even while the grace
    // is active.
    val showReopenWindow      = MaintenanceWindow.shouldOfferReopen(prefs, now.longValue)

    // A single flag shared by every rule card. Any chip tapped while rules are locked sets it, and
    // the locked dialog below clears it.
    val showLockedDialog = remember { mutableStateOf(false) }
    // The title and text are set one after the other by the help lambdas. The dialog appears only
    // once both are non-null.
    var explanationDialogTitle by remember { mutableStateOf<String?>(null) }
    var explanationDialogText by remember { mutableStateOf<String?>(null) }

    // Re-read the clock and all stored settings once per second.
    LaunchedEffect(Unit) {
        // Runs until the screen leaves composition, which cancels the coroutine at delay. Each
        // pass overwrites local state with what prefs holds, so a value a chip has just set is
        // replaced by the stored one, and changes made elsewhere show up within about a second.
        while (true) {
            // Called on every tick, before the clock and settings are read.
            InstallWindowGrace.ensureInitialized(context)
            now.longValue = System.currentTimeMillis()
            vigPercent.intValue = prefs.vigPercent
            goldenMinutes.intValue = (prefs.goldenPassDurationMs / BlockerPreferences.MS_PER_MINUTE).toInt()
            passesPerDay.intValue = prefs.passesPerDay
            maxBurstMinutes.intValue = (prefs.maxBurstMs / BlockerPreferences.MS_PER_MINUTE).toInt()
            countdownSeconds.intValue = (prefs.countdownMs / BlockerPreferences.MS_PER_SECOND).toInt()
            grainIntensityPercent.intValue = prefs.grainIntensityPercent
            grainStutterAmount.intValue = prefs.grainStutterAmount
            grainVcrTrackingAmount.intValue = prefs.grainVcrTrackingAmount
            grayscaleEnabled.value = prefs.grayscaleEnabled
            applyOverlayTo.value = prefs.applyOverlayTo
            colorScheme.value = VigColorScheme.fromId(prefs.colorScheme)
            // The one-second pause sets how often now, and with it rulesEditable and the grace
            // values, can change.
            delay(1000L)
        }
    }

    // The cards are stacked in a fixed order in a scrolling column. Each card receives the same
    // explanation lambdas and, where it edits a rule, the same rulesEditable, now and
    // showLockedDialog values.
    Scaffold(
        topBar = {
            TopAppBar(title = { TopBarTitle() }, navigationIcon = { BackNavigationIcon(onBack) })
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Always shown, whether or not rules are editable, so setup stays reachable.
            VigCard(modifier = Modifier.fillMaxWidth()) {
                SetupCardContent(onNavigateToSetup, { explanationDialogTitle = it }, { explanationDialogText = it })
            }

            // Gets the colorScheme holder itself, so a chip tap changes the selection without
            // waiting for the loop.
            VigCard(modifier = Modifier.fillMaxWidth()) {
                RulesCardContent(
                    { explanationDialogTitle = it },
                    { explanationDialogText = it },
                    prefs,
                    colorScheme
                )
            }
            // There are three cases. If a reopen is offered, only the reopen card shows, tinted
            // secondary during the install grace and tertiary otherwise. If no reopen is offered
            // but the grace is active, the countdown card shows. If neither holds, no card is
            // shown here.
            if (showReopenWindow) {
                VigCard(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (installGraceActive) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.tertiaryContainer,
                        contentColor = if (installGraceActive) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onTertiaryContainer,
                    ),
                ) {
                    // The context is needed so the button can reopen The Window.
                    ReopenCardContent(installGraceActive, installGraceEndLabel, context)
                }
            } else if (installGraceActive) {
                VigCard(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                    ),
                ) {
                    // The remaining time comes from the value computed above, so the countdown
                    // steps once per refresh.
                    GraceCardContent(installGraceRemaining, installGraceEndLabel)
                }
            }

            // The locked summary appears only while now falls outside the maintenance window.
            if (!rulesEditable) {
                VigCard(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    ),
                ) {
                    BlockedCardContent()
                }
            }

            VigCard(modifier = Modifier.fillMaxWidth()) {
                // Takes the same editable flag, locked-dialog flag and now as the rule cards, plus
                // the overlay-related state holders.
                GrainOverlaySettings(
                    rulesEditable,
                    prefs,
                    context,
                    { explanationDialogTitle = it },
                    { explanationDialogText = it },
                    applyOverlayTo,
                    showLockedDialog,
                    now
                    ,
                    grayscaleEnabled,
                    grainStutterAmount,
                    grainVcrTrackingAmount,
                    grainIntensityPercent
                )
            }

            VigCard(modifier = Modifier.fillMaxWidth()) {
                // Each rule card below follows the same pattern: the state holder for its value,
                // then rulesEditable, prefs, now and the shared locked flag.
                VigPercentCardContent(
                    { explanationDialogTitle = it },
                    { explanationDialogText = it },
                    vigPercent,
                    rulesEditable,
                    prefs,
                    now,
                    showLockedDialog
                )
            }

            VigCard(modifier = Modifier.fillMaxWidth()) {
                PassesCardContent(
                    { explanationDialogTitle = it },
                    { explanationDialogText = it },
                    passesPerDay,
                    rulesEditable,
                    prefs,
                    now,
                    showLockedDialog
                )
            }

            VigCard(modifier = Modifier.fillMaxWidth()) {
                GoldenPassCardContent(
                    { explanationDialogTitle = it },
                    { explanationDialogText = it },
                    goldenMinutes,
                    rulesEditable,
                    prefs,
                    now,
                    showLockedDialog
                )
            }

            VigCard(modifier = Modifier.fillMaxWidth()) {
                // BurstCapSection returns a composable lambda, and the trailing () invokes it
                // straight away inside the card.
                BurstCapSection(
                    { explanationDialogTitle = it },
                    { explanationDialogText = it },
                    maxBurstMinutes,
                    rulesEditable,
                    prefs,
                    now,
                    showLockedDialog
                )()
            }

            VigCard(modifier = Modifier.fillMaxWidth()) {
                // Arguments are passed by name here, unlike the positional calls to the other
                // cards.
                LaunchHoldCardContent(
                    explanationDialogTitle = { explanationDialogTitle = it },
                    explanationDialogText = { explanationDialogText = it },
                    countdownSeconds = countdownSeconds,
                    rulesEditable = rulesEditable,
                    prefs = prefs,
                    now = now,
                    showLockedDialog = showLockedDialog
                )
            }

            // The footer repeats the window rule. The label comes from BlockerSettings, so it
            // matches the text in the dialogs.
            Text(
                text = "Terms change only during ${BlockerSettings.maintenanceWindowLabel()}. No reset — pick a new value in The Window.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            VigCard(modifier = Modifier.fillMaxWidth()) {
                // The About card gets only the context.
                AboutCardContent(context)
            }

        }
    }

    // Shown while the shared flag is true. Dismissing the dialog or tapping OK both clear the
    // flag, and nothing else is written.
    if (showLockedDialog.value) {
        AlertDialog(
            onDismissRequest = { showLockedDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showLockedDialog.value = false }) {
                    LockedDialogConfirmText()
                }
            },
            title = {
                LockedDialogTitle()
            },
            text = {
                LockedDialogText()
            },
        )
    }

    // The !! reads below depend on this check. Dismiss and confirm always clear both fields
    // together, so the pair never stays half-set.
    if (explanationDialogTitle != null && explanationDialogText != null) {
        AlertDialog(
            onDismissRequest = {
                explanationDialogTitle = null
                explanationDialogText = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        explanationDialogTitle = null
                        explanationDialogText = null
                    }
                ) { ExplanationConfirmText() }
            },
            title = { Text(explanationDialogTitle!!) },
            text = { Text(explanationDialogText!!) },
        )
    }
}

/**
 * A row with the label on the left and a 24 dp help icon on the right. Callers pass onHelpClick as
 * a trailing lambda that fills the explanation dialog.
 */
@Composable
internal fun SettingTitle(
    text: String,
    style: TextStyle = MaterialTheme.typography.labelLarge,
    modifier: Modifier = Modifier,
    onHelpClick: () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = text, style = style)
        // The fixed size keeps the icon from making the title row taller than the text.
        IconButton(onClick = onHelpClick, modifier = Modifier.size(24.dp)) {
            SettingHelpIcon()
        }
    }
}

@Composable
private fun TopBarTitle() {
    Text("Settings", fontWeight = FontWeight.Bold)
}

@Composable
private fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
}

@Composable
private fun SettingHelpIcon() {
    Icon(Icons.Outlined.Info, contentDescription = "Help")
}

/** Opens the setup wizard, where permissions and device steps can be checked again at any time. */
@Composable
private fun SetupCardContent(
    onNavigateToSetup: () -> Unit,
    explanationDialogTitle: (String) -> Unit,
    explanationDialogText: (String) -> Unit,
) {
    // The help lambda sets the title first and then the text, and the dialog opens once both are
    // set.
    Column(Modifier.padding(16.dp)) {
        SettingTitle("Setup") {
            explanationDialogTitle("Setup")
            explanationDialogText(
                "Permissions, accessibility and device-specific steps The Vig needs to enforce your rules. Open it to check or repair them."
            )
        }
        Text(
            "Permissions, accessibility and device steps.",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        // Navigation only; this card writes nothing to prefs.
        VigOutlinedButton(onClick = onNavigateToSetup, modifier = Modifier.fillMaxWidth()) {
            Text("Open setup")
        }
    }
}

/**
 * Summary of how the rules work, and the colour scheme. The scheme is not a rule: it is stored at
 * any time under its VigColorScheme id, which the app theme reads.
 */
@Composable
private fun RulesCardContent(
    explanationDialogTitle: (String) -> Unit,
    explanationDialogText: (String) -> Unit,
    prefs: BlockerPreferences,
    colorScheme: MutableState<VigColorScheme>,
) {
    Column(Modifier.padding(16.dp)) {
        SettingTitle("Rules") {
            explanationDialogTitle("Rules")
            explanationDialogText(
                "Time on marked apps runs a tab. The tab plus its vig is collected as a lockout. " +
                    "Passes give clean time each day. The terms below change only during " +
                    "${BlockerSettings.maintenanceWindowLabel()}."
            )
        }
        Text(
            "Marked apps run a tab; the tab plus vig is collected. Passes buy clean time.",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        Text("Colour scheme", style = MaterialTheme.typography.labelMedium)
        // Unlike the rule chips, there is no trySet and no locked check here. prefs is written
        // first and the local state is then updated, so the chip shows as selected at once.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VigColorScheme.entries.forEach { scheme ->
                FilterChip(
                    selected = colorScheme.value == scheme,
                    onClick = {
                        prefs.colorScheme = scheme.id
                        colorScheme.value = scheme
                    },
                    label = { Text("${scheme.emoji} ${scheme.label}") },
                )
            }
        }
    }
}

/** Offered while The Window is closed but its hours or the install grace still allow a reopen. */
@Composable
private fun ReopenCardContent(installGraceActive: Boolean, installGraceEndLabel: String, context: Context) {
    // During the install grace, the headline and body come from InstallWindowGrace. Otherwise they
    // come from the window-hours label.
    Column(Modifier.padding(16.dp)) {
        Text(
            if (installGraceActive) InstallWindowGrace.graceCountdownHeadline() else "The Window is closed",
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            if (installGraceActive) {
                InstallWindowGrace.graceCountdownBody(installGraceEndLabel)
            } else {
                "Still within ${BlockerSettings.maintenanceWindowHoursLabel()}. Reopen The Window to change the rules."
            },
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        // The screen picks up the reopened window on its next one-second refresh.
        VigButton(onClick = { MaintenanceWindowController.reopen(context) }, modifier = Modifier.fillMaxWidth()) {
            // The label is the same whether or not the install grace is active.
            Text("Reopen The Window")
        }
    }
}

@Composable
private fun GraceCardContent(installGraceRemaining: Long, installGraceEndLabel: String) {
    // A compact card showing the headline, the remaining time and the end label, with no actions.
    Column(Modifier.padding(16.dp)) {
        Text(
            InstallWindowGrace.graceCountdownHeadline().uppercase(Locale.ROOT),
            style = MaterialTheme.typography.labelLarge,
        )
        // installGraceRemaining is a millisecond count, formatted by BlockerState.
        Text(BlockerState.formatDurationMs(installGraceRemaining), style = MaterialTheme.typography.headlineMedium)
        Text("remaining in setup grace · ends $installGraceEndLabel", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun BlockedCardContent() {
    // Lists the locked terms as one bulleted text from BlockerSettings rather than as separate
    // rows.
    Column(Modifier.padding(16.dp)) {
        Text("Rules are locked", style = MaterialTheme.typography.labelLarge)
        Text(
            "Outside ${BlockerSettings.maintenanceWindowLabel()} these terms stay as they are:",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
        )
        Text(BlockerSettings.lockedOutsideWindowTermsBulleted(), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun VigPercentCardContent(
    explanationDialogTitle: (String) -> Unit,
    explanationDialogText: (String) -> Unit,
    vigPercent: MutableIntState,
    rulesEditable: Boolean,
    prefs: BlockerPreferences,
    now: MutableLongState,
    showLockedDialog: MutableState<Boolean>,
) {
    // The summary reads vigPercent, so its "Now" value follows both chip taps and the one-second
    // reload.
    RuleOptionCard(
        "VIG",
        "The interest added to every tab: at 50% vig a 10 min tab is collected as 15 min.",
        "Interest on every tab. Now: ${vigPercent.intValue}%",
        explanationDialogTitle,
        explanationDialogText,
    ) {
        // On a tap the new percent and now go to trySetVigPercent, and the local state changes
        // only if that call returns true.
        RuleOptionChips(BlockerSettings.VIG_OPTIONS, vigPercent.intValue, { "$it%" }, rulesEditable, showLockedDialog,
            { prefs.trySetVigPercent(it, now.longValue) }) { vigPercent.intValue = it }
    }
}

@Composable
private fun PassesCardContent(
    explanationDialogTitle: (String) -> Unit,
    explanationDialogText: (String) -> Unit,
    passesPerDay: MutableIntState,
    rulesEditable: Boolean,
    prefs: BlockerPreferences,
    now: MutableLongState,
    showLockedDialog: MutableState<Boolean>,
) {
    RuleOptionCard(
        "Passes per day",
        "How many passes you can take each day. A pass gives full-colour time on marked apps and still runs a tab.",
        "Passes each day. Now: ${passesPerDay.intValue}",
        explanationDialogTitle,
        explanationDialogText,
    ) {
        // Same flow as the vig card, with values shown as a count per day.
        RuleOptionChips(BlockerSettings.PASSES_PER_DAY_OPTIONS, passesPerDay.intValue, { "$it / day" }, rulesEditable,
            showLockedDialog, { prefs.trySetPassesPerDay(it, now.longValue) }) { passesPerDay.intValue = it }
    }
}

@Composable
private fun GoldenPassCardContent(
    explanationDialogTitle: (String) -> Unit,
    explanationDialogText: (String) -> Unit,
    goldenMinutes: MutableIntState,
    rulesEditable: Boolean,
    prefs: BlockerPreferences,
    now: MutableLongState,
    showLockedDialog: MutableState<Boolean>,
) {
    RuleOptionCard(
        "Pass duration",
        "How long each pass lasts.",
        "Length of each pass. Now: ${goldenMinutes.intValue} min",
        explanationDialogTitle,
        explanationDialogText,
    ) {
        // Options are in minutes, and the summary reuses the minute value derived from the stored
        // milliseconds.
        RuleOptionChips(BlockerSettings.GOLDEN_PASS_MINUTE_OPTIONS, goldenMinutes.intValue, { "$it min" }, rulesEditable,
            showLockedDialog, { prefs.trySetGoldenPassMinutes(it, now.longValue) }) { goldenMinutes.intValue = it }
    }
}

/** The burst cap options, laid out by the FlowRow of BurstCapSection. */
@Composable
internal fun BurstCapActions(
    rulesEditable: Boolean,
    prefs: BlockerPreferences,
    maxBurstMinutes: MutableIntState,
    now: MutableLongState,
    showLockedDialog: MutableState<Boolean>,
) {
    // Same store-then-update flow as the other rule chips, using the burst cap minute options.
    RuleOptionChips(BlockerSettings.MAX_BURST_MINUTE_OPTIONS, maxBurstMinutes.intValue, { "$it min" }, rulesEditable,
        showLockedDialog, { prefs.trySetMaxBurstMinutes(it, now.longValue) }) { maxBurstMinutes.intValue = it }
}

/** Overlay scope chips; a stored scope is applied at once by reloading the overlay from prefs. */
@Composable
internal fun GrainScopeChips(
    rulesEditable: Boolean,
    prefs: BlockerPreferences,
    context: Context,
    applyOverlayTo: MutableState<String>,
    showLockedDialog: MutableState<Boolean>,
    now: MutableLongState,
) {
    // The keys are the stored values and the values are chip labels. mapOf keeps insertion order,
    // so the chips appear as All, Marked, Hard marked. getValue only ever receives keys taken from
    // this same map.
    val labels = mapOf("all" to "All", "marked" to "Marked", "hard_marked" to "Hard marked")
    RuleOptionChips(labels.keys.toList(), applyOverlayTo.value, { labels.getValue(it) }, rulesEditable,
        showLockedDialog, { prefs.trySetApplyOverlayTo(it, now.longValue) }) {
        applyOverlayTo.value = it
        // Called after a successful store, so the overlay picks up the new scope from prefs.
        TargetGrainOverlayManager.reloadFromPrefs(context)
    }
}

@Composable
internal fun GrainIntensityChips(
    rulesEditable: Boolean,
    prefs: BlockerPreferences,
    grainIntensityPercent: MutableIntState,
    showLockedDialog: MutableState<Boolean>,
    now: MutableLongState,
) {
    // Read from the composition here because, unlike GrainScopeChips, this function takes no
    // context parameter.
    val context = LocalContext.current
    RuleOptionChips(BlockerSettings.GRAIN_INTENSITY_OPTIONS, grainIntensityPercent.intValue, { "$it%" }, rulesEditable,
        showLockedDialog, { prefs.trySetGrainIntensityPercent(it, now.longValue) }) {
        grainIntensityPercent.intValue = it
        // Like the scope chips, the overlay is reloaded from prefs after the new intensity is
        // stored.
        TargetGrainOverlayManager.reloadFromPrefs(context)
    }
}

/** Title with help, the current value, then the option chips in a wrapping row. */
@Composable
private fun RuleOptionCard(
    title: String,
    help: String,
    summary: String,
    explanationDialogTitle: (String) -> Unit,
    explanationDialogText: (String) -> Unit,
    options: @Composable () -> Unit,
) {
    // Shared layout for the rule cards. The help text is shown only in the dialog, while the
    // summary is always visible.
    Column(Modifier.padding(16.dp)) {
        SettingTitle(title) {
            explanationDialogTitle(title)
            explanationDialogText(help)
        }
        Text(summary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp, bottom = 12.dp))
        // The chips wrap onto further lines when the row runs out of width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { options() }
    }
}

/**
 * One chip per option, the shown one selected. While rules are locked a tap only raises the locked
 * dialog; otherwise the shown value changes only when trySet stores the option.
 */
@Composable
private fun <T> RuleOptionChips(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    rulesEditable: Boolean,
    showLockedDialog: MutableState<Boolean>,
    trySet: (T) -> Boolean,
    onStored: (T) -> Unit,
) {
    // Selection uses equality against the shown value. For example, with the shown vig at 50 and
    // 50 among the options, that chip is selected; a shown value missing from the list leaves no
    // chip selected.
    options.forEach { option ->
        FilterChip(
            selected = option == selected,
            onClick = {
                if (!rulesEditable) {
                    // trySet is not called at all, so nothing is written while locked.
                    showLockedDialog.value = true
                } else if (trySet(option)) {
                    // If trySet returns false, nothing visible happens: the state is not touched
                    // and no dialog opens.
                    onStored(option)
                }
            },
            label = { Text(label(option)) },
        )
    }
}

@Composable
private fun LockedDialogTitle() {
    Text("Locked")
}

@Composable
private fun LockedDialogText() {
    // Shown for any chip tapped while locked. The chips skip trySet in that case, so the "Nothing
    // was changed" wording matches what happened.
    Text("Rules change only during ${BlockerSettings.maintenanceWindowLabel()}. Nothing was changed.")
}

@Composable
private fun LockedDialogConfirmText() {
    Text("OK")
}

@Composable
private fun ExplanationConfirmText() {
    // Confirm label of the explanation dialog; tapping it clears both the title and the text.
    Text("Got it")
}
