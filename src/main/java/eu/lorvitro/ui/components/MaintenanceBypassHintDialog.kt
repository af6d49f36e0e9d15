/*
 * Shows a dismissible notice for a blocked app, with the app label looked up by BypassBlocklist
 * from the package name and the message built by BlockerSettings. OK, back and outside taps all
 * call onDismiss.
 */
package eu.lorvitro.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import eu.lorvitro.data.BlockerSettings
import eu.lorvitro.enforcement.BypassBlocklist

@Composable
fun MaintenanceBypassHintDialog(
    blockedPackage: String,
    onDismiss: () -> Unit,
) {
    val blockedLabel = BypassBlocklist.blockedAppLabel(blockedPackage)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK") }
        },
        title = {
            Text("App blocked")
        },
        text = {
            Text(BlockerSettings.maintenanceBypassMessage(blockedLabel))
        },
    )
}
