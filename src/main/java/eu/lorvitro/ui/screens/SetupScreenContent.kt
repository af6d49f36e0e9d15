/*
 * Draws the grayscale setup section, taking one of two branches from manualGrayscale: manual steps
 * with a button that opens the system grayscale settings, or the ADB command that grants the
 * secure-settings permission. The three MutableState flags belong to the caller and are only read
 * here. Because each value is read inside the composable, a change to any of them recomposes the
 * section. Each branch ends with a status line whose colour is primary when its flag is true and
 * error when it is false.
 */
package eu.lorvitro.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import eu.lorvitro.ui.components.VigButton
import eu.lorvitro.util.PermissionsHelper

internal class SetupScreenContent(
    private val context: Context,
    private val manualGrayscale: MutableState<Boolean>,
    private val grayscaleEnforced: MutableState<Boolean>,
    private val grayscalePerm: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets a holder of this instance call it like a composable function, so it
     * must run inside composition.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The heading switches on the same flag as the body below, so the two always describe
            // the same setup path.
            Text(
                text = if (manualGrayscale.value) "System Grayscale" else "ADB: Grayscale Permission",
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.height(8.dp))
            if (manualGrayscale.value) {
                Text(
                    text = PermissionsHelper.manualGrayscaleSetupSteps(),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                // Keyed on context, so the click lambda is rebuilt only when the context changes
                // and stays stable across recompositions.
                val onGoToGrayscaleSettings = remember(context) { { PermissionsHelper.openGrayscaleSettings(context) } }
                VigButton(
                    onClick = onGoToGrayscaleSettings,
                    content = { Text("Open Grayscale Settings") },
                )
                Spacer(Modifier.height(8.dp))
                // Only grayscaleEnforced drives this branch, and grayscalePerm is ignored here.
                Text(
                    text = if (grayscaleEnforced.value) "Status: Grayscale on — leave it that way" else "Status: Grayscale off — The Vig will block you at startup until it's on",
                    color = if (grayscaleEnforced.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // Monospace sets the shell command apart from the surrounding prose.
                Text(
                    text = PermissionsHelper.adbGrantSecureSettingsCommand(context),
                    style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = if (grayscalePerm.value) "Status: Granted — grayscale stays on for the whole device while The Vig runs" else "Status: Not granted — grayscale won't work",
                    color = if (grayscalePerm.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
