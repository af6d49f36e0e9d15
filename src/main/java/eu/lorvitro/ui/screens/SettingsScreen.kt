package eu.lorvitro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.BlockerSettings
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.maintenance.InstallWindowGrace
import eu.lorvitro.ui.components.VigCard
import eu.lorvitro.ui.theme.VigColorScheme
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onNavigateToSetup: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so one preferences instance serves the whole screen rather than a new one per
    // recomposition.
    val prefs = remember { BlockerPreferences(context) }
    val now       = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val vigPercent    = remember { mutableIntStateOf(prefs.getVigPercent()) }
    // Stored durations are whole milliseconds and integer division truncates, so 150_000 ms shows
    // as 2 minutes, not 2.5.
    val goldenMinutes = remember { mutableIntStateOf((prefs.getGoldenPassDurationMs() / 60_000L).toInt()) }
    val passesPerDay  = remember { mutableIntStateOf(prefs.getPassesPerDay()) }
    val maxBurstMinutes = remember { mutableIntStateOf((prefs.getMaxBurstMs() / 60_000L).toInt()) }
    // Also truncates: a stored 1_500 ms countdown shows as 1 second.
    val countdownSeconds = remember { mutableIntStateOf((prefs.getCountdownMs() / 1000L).toInt()) }
    val grainIntensityPercent = remember { mutableIntStateOf(prefs.getGrainIntensityPercent()) }
    val grainStutterAmount = remember { mutableIntStateOf(prefs.getGrainStutterAmount()) }
    val grainVcrTrackingAmount = remember { mutableIntStateOf(prefs.getGrainVcrTrackingAmount()) }
    val grayscaleEnabled = remember { mutableStateOf(prefs.getGrayscaleEnabled()) }
    val applyOverlayTo = remember { mutableStateOf(prefs.getApplyOverlayTo()) }
    val colorScheme = remember { mutableStateOf(VigColorScheme.fromId(prefs.getColorScheme())) }
    // These are recomputed on each recomposition from now, which the loop below updates once per
    // second, so they can lag a real boundary by up to a second.
    val workingHours        = MaintenanceWindow.isActive(prefs, now.longValue)
    val installGraceActive  = MaintenanceWindow.isInstallGraceActive(prefs, now.longValue)
    val installGraceRemaining = InstallWindowGrace.remainingMs(prefs, now.longValue)
    val installGraceEndLabel  = InstallWindowGrace.graceEndLabel(context)
    val showReopenWindow      = MaintenanceWindow.shouldOfferReopen(prefs, now.longValue)
    // Rules can be changed only inside the maintenance window; every card that edits a rule
    // receives this flag.
    val rulesEditable       = workingHours

    val showLockedDialog = remember { mutableStateOf(false) }
    var explanationDialogTitle by remember { mutableStateOf<String?>(null) }
    var explanationDialogText by remember { mutableStateOf<String?>(null) }

    // Re-read the clock and all stored settings once per second.
    LaunchedEffect(Unit) {
        // Runs until the screen leaves composition, which cancels this effect at the delay.
        // Re-reading every second picks up values the cards write to prefs and lets the window and
        // grace state below change while the screen stays open.
        while (true) {
            // This runs on every tick, before the clock and settings are read.
            InstallWindowGrace.ensureInitialized(context)
            now.longValue = System.currentTimeMillis()
            vigPercent.intValue = prefs.getVigPercent()
            goldenMinutes.intValue = (prefs.getGoldenPassDurationMs() / 60_000L).toInt()
            passesPerDay.intValue = prefs.getPassesPerDay()
            maxBurstMinutes.intValue = (prefs.getMaxBurstMs() / 60_000L).toInt()
            countdownSeconds.intValue = (prefs.getCountdownMs() / 1000L).toInt()
            grainIntensityPercent.intValue = prefs.getGrainIntensityPercent()
            grainStutterAmount.intValue = prefs.getGrainStutterAmount()
            grainVcrTrackingAmount.intValue = prefs.getGrainVcrTrackingAmount()
            grayscaleEnabled.value = prefs.getGrayscaleEnabled()
            applyOverlayTo.value = prefs.getApplyOverlayTo()
            colorScheme.value = VigColorScheme.fromId(prefs.getColorScheme())
            delay(1000L)
        }
    }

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
            VigCard(modifier = Modifier.fillMaxWidth()) {
                SetupCardContent(onNavigateToSetup, { explanationDialogTitle = it }, { explanationDialogText = it })
            }

            VigCard(modifier = Modifier.fillMaxWidth()) {
                RulesCardContent(
                    { explanationDialogTitle = it },
                    { explanationDialogText = it },
                    prefs,
                    colorScheme
                )
            }
            // The reopen card takes precedence. When it shows, grace is shown only through its
            // colours, and the separate grace card appears only when reopen is not offered.
            if (showReopenWindow) {
                VigCard(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (installGraceActive) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.tertiaryContainer,
                        contentColor = if (installGraceActive) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onTertiaryContainer,
                    ),
                ) {
                    ReopenCardContent(installGraceActive, installGraceEndLabel, context)
                }
            } else if (installGraceActive) {
                VigCard(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                    ),
                ) {
                    GraceCardContent(installGraceRemaining, installGraceEndLabel)
                }
            }

            // Outside the window, this card explains why the rule cards below are locked.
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
                // The shared state holders are passed in so edits made here show up at once,
                // before the next one-second refresh.
                ModeCardContent(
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
                MaxBurstCardContent(
                    { explanationDialogTitle = it },
                    { explanationDialogText = it },
                    maxBurstMinutes,
                    rulesEditable,
                    prefs,
                    now,
                    showLockedDialog
                )
            }

            VigCard(modifier = Modifier.fillMaxWidth()) {
                CountdownCardContent(
                    { explanationDialogTitle = it },
                    { explanationDialogText = it },
                    countdownSeconds,
                    rulesEditable,
                    prefs,
                    now,
                    showLockedDialog
                )
            }

            // The label comes from BlockerSettings, so this text follows any change to the window
            // definition.
            Text(
                text = "Terms change only during ${BlockerSettings.maintenanceWindowLabel()}. No reset — pick a new value in The Window.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            VigCard(modifier = Modifier.fillMaxWidth()) {
                DisclaimerCardContent(context)
            }

        }
    }

    // Cards set this flag when a locked rule is touched; both dismiss paths clear it.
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

    // The cards set title and text through separate callbacks, so the dialog appears only once
    // both are non-null. Dismissing clears both so the next help tap starts from empty.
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
 * Places a label with a 24 dp help button on the same row. onHelpClick comes last so callers can
 * pass it as a trailing lambda.
 */
@Composable
private fun SettingTitle(
    text: String,
    style: TextStyle = MaterialTheme.typography.labelLarge,
    modifier: Modifier = Modifier,
    onHelpClick: () -> Unit,
) {
    // SpaceBetween pushes the help icon to the far edge however long the label is.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = text, style = style)
        IconButton(onClick = onHelpClick, modifier = Modifier.size(24.dp)) {
            SettingHelpIcon()
        }
    }
}
