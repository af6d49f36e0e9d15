/*
 * Draws a padded column with a title, an explanation and a labelled checkbox asking the user to
 * confirm a device Autostart setting. The checkbox reads a caller-owned MutableState, and each
 * toggle writes the new value to both that state and the preferences object, keeping them in step.
 */
package eu.lorvitro.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
 * Holds no state of its own, so whatever the caller's MutableState holds on first draw is what the
 * checkbox shows.
 */
@Composable
fun XiaomiAutostartContent(
    prefs: BlockerPreferences,
    xiaomiAutostartConfirmed: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Xiaomi Autostart Required",
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Xiaomi devices require enabling Autostart for The Vig to keep it active in the background.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Writing the MutableState triggers recomposition, so the tick changes at once;
            // without that write, the box would look unchanged even after the preference was
            // saved.
            Checkbox(
                checked = xiaomiAutostartConfirmed.value,
                onCheckedChange = { checked ->
                    // Update the UI state first, then persist the confirmation
                    xiaomiAutostartConfirmed.value = checked
                    prefs.xiaomiAutostartConfirmed = checked
                }
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "I have enabled Autostart in Settings",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
