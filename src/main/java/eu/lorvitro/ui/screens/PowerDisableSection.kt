/*
 * Renders the home screen's section for turning the blocker off for a day, picking one of three
 * layouts from the flags it is given: an active disable, an open maintenance window, or neither.
 * It keeps no state of its own. Its buttons only write to MutableState holders owned by the
 * caller, which reads them to show the confirmation and proof-of-work dialogs.
 */
package eu.lorvitro.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerSettings
import eu.lorvitro.data.BlockerState
import eu.lorvitro.ui.components.VigButton

/**
 * Every MutableState parameter is written only from click handlers, so the dialogs they control
 * must be composed elsewhere from the same holders.
 */
@Composable
internal fun PowerDisableSection(
    fullDisableActive: Boolean, fullDisableRemaining: Long,
    maintenanceWindowActive: Boolean,
    showFullReenableConfirm: MutableState<Boolean>, showFullDisableConfirm: MutableState<Boolean>,
    powTargetStrings: MutableState<List<String>>, powRoundIndex: MutableState<Int>, powInputText: MutableState<String>,
    showEmergencyDisableDialog: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        HomeSectionHeader("Disable everything (24h)", Icons.Default.PowerSettingsNew)
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "Turns off grayscale, grain, countdowns, the vig and lockouts for a full day.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The branch order matters: an active disable takes precedence, so during the maintenance
        // window the screen still shows the remaining time and the re-enable button rather than
        // offering a second disable.
        if (fullDisableActive) {
            // fullDisableRemaining is passed unchanged to BlockerState.formatDurationMs for
            // display.
            Text(text = "Active · ${BlockerState.formatDurationMs(fullDisableRemaining)} left · everything off",
                style = MaterialTheme.typography.bodyLarge)
            Spacer(modifier = Modifier.height(12.dp))
            // Re-enabling is not done here; the click only raises the confirmation flag.
            VigButton(onClick = { showFullReenableConfirm.value = true }, modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError)) { Text("Re-enable now") }
        } else if (maintenanceWindowActive) {
            // Inside the maintenance window the disable needs only a confirmation, with no
            // proof-of-work.
            VigButton(onClick = { showFullDisableConfirm.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Indulgence", maxLines = 1, softWrap = false,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
            }
        } else {
            // Outside the maintenance window, disabling goes through the proof-of-work dialog.
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(text = "Only available during ${BlockerSettings.maintenanceWindowLabel()}.",
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 8.dp))
                // All proof-of-work state is reset before the dialog flag is set: fresh target
                // strings, the round index back to 0 and an empty input. This way, reopening the
                // dialog never carries over progress or text from an earlier attempt.
                VigButton(onClick = {
                    powTargetStrings.value = generatePoWStrings()
                    powRoundIndex.value = 0
                    powInputText.value = ""
                    showEmergencyDisableDialog.value = true
                }, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError)) {
                    // A single line with an ellipsis keeps the button's height fixed when the
                    // label does not fit the width.
                    Text("Emergency Disable", maxLines = 1, softWrap = false,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                }
            }
        }
    }
}
