/*
 * Shows the pass section: a line summing up the daily pass allowance and vig, then one status area
 * chosen from the pass and accessibility state. It only reads accessibilityEnabled and only writes
 * showGoldenPassConfirm, setting it to true when the pass button is tapped, so the caller decides
 * what a tap leads to.
 */
package eu.lorvitro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerState
import eu.lorvitro.ui.components.VigButton

@Composable
internal fun GetAPassSection(
    passesPerDay: Int,
    passDurationMinutes: Int,
    vigPercent: Int,
    goldenActive: Boolean,
    goldenRemaining: Long,
    passAvailable: Boolean,
    passesRemaining: Int,
    accessibilityEnabled: MutableState<Boolean>,
    showGoldenPassConfirm: MutableState<Boolean>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        HomeSectionHeader("Get a Pass", Icons.Default.ConfirmationNumber)
        Spacer(Modifier.height(4.dp))
        // For example, 3 passes per day of 15 minutes at 20 percent vig reads "3 × 15m passes per
        // day: full color. Runs a tab with 20% vig."
        Text("$passesPerDay × ${passDurationMinutes}m passes per day: full color. Runs a tab with $vigPercent% vig. Take a pass any time.", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        // Branches are tried in order, so an active pass shows its countdown even when
        // accessibility is off or no passes remain.
        when {
            goldenActive -> Text(
                "Active · ${BlockerState.formatDurationMs(goldenRemaining)} left · color",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            passAvailable && accessibilityEnabled.value -> {
                Text(
                    "$passesRemaining of $passesPerDay passes left today",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // The button starts no pass itself; it only flips showGoldenPassConfirm to true.
                VigButton(
                    onClick = { showGoldenPassConfirm.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                    content = {
                        HomePassButtonContent(passDurationMinutes)
                    },
                )
            }
            // Reached when no pass is active and accessibility is off, whether or not passes
            // remain.
            !accessibilityEnabled.value -> {
                Text("Enable accessibility first.", style = MaterialTheme.typography.bodyMedium)
            }
            else -> {
                Text(
                    "All passes spent — resets at 6:00 AM.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
