/*
 * Renders the text and buttons of the home screen's status card, which shows setup grace while
 * installGraceActive is true and the closed Window otherwise. That flag picks the colour,
 * headline, icon, countdown source and body text, while windowPeriodRemaining decides whether a
 * countdown appears outside grace. When showReopenWindowCard is true, a button calls
 * MaintenanceWindowController.reopen and then passes the shared windowUiTick and now states to
 * refreshWindowUi. During grace a second button only sets showLockInConfirm, so whatever happens
 * after that is left to the caller.
 */
package eu.lorvitro.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerSettings
import eu.lorvitro.data.BlockerState
import eu.lorvitro.maintenance.InstallWindowGrace
import eu.lorvitro.maintenance.MaintenanceWindowController
import eu.lorvitro.ui.components.VigButton
import eu.lorvitro.ui.components.VigOutlinedButton
import java.util.Locale

@Composable
internal fun HomeWindowStatusContent(
    installGraceActive: Boolean,
    windowPeriodRemaining: Long,
    installGraceRemaining: Long,
    installGraceEndLabel: String,
    showReopenWindowCard: Boolean,
    context: Context,
    windowUiTick: MutableIntState,
    now: MutableLongState,
    showLockInConfirm: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // Grace uses the secondary-container palette and the closed Window uses the tertiary one.
        // Every text and the outlined button's content colour follow this one value.
        val contentColor: Color =
            if (installGraceActive) {
                MaterialTheme.colorScheme.onSecondaryContainer
            } else {
                MaterialTheme.colorScheme.onTertiaryContainer
            }
        val headline: String =
            if (installGraceActive) {
                InstallWindowGrace.graceCountdownHeadline().uppercase(Locale.ROOT)
            } else {
                "The Window closed".uppercase(Locale.ROOT)
            }
        val headerIcon: ImageVector =
            if (installGraceActive) {
                Icons.Filled.Warning
            } else {
                Icons.Filled.Schedule
            }
        HomeStatusHeader(
            headline,
            headerIcon,
            contentColor,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The countdown shows whenever grace is active, even with zero grace left. Otherwise it
        // shows only while window time remains. For example, windowPeriodRemaining of 0 outside
        // grace hides the countdown and leaves the "outside maintenance hours" line.
        val showCountdown: Boolean = installGraceActive || windowPeriodRemaining > 0
        if (showCountdown) {
            // During setup grace the grace countdown is shown, otherwise the time left in the window.
            val countdownMs: Long =
                if (installGraceActive) {
                    installGraceRemaining
                } else {
                    windowPeriodRemaining
                }
            // Both durations are read as milliseconds here because they go straight into
            // formatDurationMs.
            Text(
                text = BlockerState.formatDurationMs(countdownMs),
                color = contentColor,
                style = MaterialTheme.typography.headlineLarge,
            )
            Spacer(modifier = Modifier.height(4.dp))
        }
        // Grace is checked first, so its line wins even when windowPeriodRemaining is also
        // positive.
        val text: String =
            if (installGraceActive) {
                "remaining in setup grace"
            } else if (windowPeriodRemaining > 0) {
                "left in ".plus(BlockerSettings.maintenanceWindowHoursLabel())
            } else {
                "outside maintenance hours"
            }
        Text(
            text = text,
            color = contentColor.copy(alpha = 0.85f),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Outside grace, the reopen flag only swaps the wording. It is the same flag that adds the
        // reopen button below.
        val bodyText: String =
            if (installGraceActive) {
                InstallWindowGrace.graceCountdownBody(installGraceEndLabel)
            } else if (showReopenWindowCard) {
                "Enforcement is running. Reopen The Window to test standing down again."
            } else {
                "Enforcement is running. Rules can only be changed during ".plus(
                    BlockerSettings.maintenanceWindowHoursLabel(),
                ).plus(" each morning.")
            }
        Text(
            text = bodyText,
            color = contentColor,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (showReopenWindowCard) {
            Spacer(modifier = Modifier.height(12.dp))
            // Keyed on context, this keeps one lambda across recompositions. The reopen runs
            // before refreshWindowUi, so the refresh follows the reopened state.
            val onReopen: () -> Unit = remember(context) {
                {
                    MaintenanceWindowController.reopen(context)
                    refreshWindowUi(windowUiTick, now)
                }
            }
            // During grace the reopen button is given explicit primary colours, so it stands out
            // beside the outlined lock-in button. Otherwise the default filled colours apply.
            val buttonColors: ButtonColors =
                if (installGraceActive) {
                    ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    )
                } else {
                    ButtonDefaults.buttonColors()
                }
            VigButton(
                onClick = onReopen,
                modifier = Modifier.fillMaxWidth(),
                colors = buttonColors,
            ) {
                Text("Reopen The Window")
            }
            // Lock-in is offered only when both grace and the reopen card are active, because it
            // sits inside the reopen branch.
            if (installGraceActive) {
                Spacer(modifier = Modifier.height(8.dp))
                // With no key, this lambda is created once and only flips the shared flag to true.
                // Showing the confirmation and resetting the flag are up to whoever reads
                // showLockInConfirm.
                val onLockIn: () -> Unit = remember {
                    { showLockInConfirm.value = true }
                }
                VigOutlinedButton(
                    onClick = onLockIn,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = contentColor,
                    ),
                ) {
                    Text("Lock in now")
                }
            }
        }
    }
}
