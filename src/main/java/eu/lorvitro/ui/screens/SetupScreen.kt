package eu.lorvitro.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerPreferences

/**
 * The checkbox shows only the caller-owned state and never reads the stored preference, so the
 * caller should seed the state from preferences or the two disagree on first display.
 */
@Composable
private fun SamsungNeverSleepingAppsSection(
    preferences: BlockerPreferences,
    state: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            "Samsung Never Sleeping Apps Required",
            style = MaterialTheme.typography.titleMedium,
        )

        Spacer(Modifier.height(8.dp))

        Text(
            "Samsung devices aggressively kill background apps. You MUST add The Vig to the 'Never sleeping apps' list to prevent the accessibility service from being killed in the background.",
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(12.dp))

        // Centering keeps the checkbox level with the label when it wraps.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Every toggle is written through, so unchecking also stores false and clears an
            // earlier confirmation.
            Checkbox(
                checked = state.value,
                onCheckedChange = {
                    // Update the UI state first, then persist the confirmation
                    state.value = it
                    preferences.samsungNeverSleepingAppsConfirmed = it
                },
            )

            Spacer(Modifier.width(8.dp))

            Text(
                "I have added The Vig to Never sleeping apps",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
