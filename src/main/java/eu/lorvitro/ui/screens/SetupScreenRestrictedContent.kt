package eu.lorvitro.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorvitro.util.PermissionsHelper

@Composable
internal fun SetupScreenRestrictedContent(context: Context) {
    // All text uses onErrorContainer, so it reads correctly only on an errorContainer background.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.padding(12.dp)
    ) {
        Text(
            "Blocked by \"Restricted Setting\"?",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onErrorContainer
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "If Android says 'Restricted Setting' when trying to enable the service:\n" +
                    "1. Tap 'Open App Info' below.\n" +
                    "2. Tap the three dots in the top-right corner of the App Info page.\n" +
                    "3. Select 'Allow restricted settings'.\n" +
                    "4. Return here and try again.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onErrorContainer
        )
        Spacer(Modifier.height(8.dp))
        // The steps text tells the user to tap 'Open App Info', so this label and that wording
        // must change together. The allow option is reached from the App Info page's overflow
        // menu.
        TextButton(onClick = { PermissionsHelper.openAppInfo(context) }) {
            Text("Open App Info")
        }
    }
}
