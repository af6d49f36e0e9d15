/*
 * Renders the home screen's card for an open maintenance window as a Compose column: a header, a
 * subtitle, an optional countdown, a body text and action buttons. Caller-owned values decide what
 * shows, with install grace taking precedence over the ordinary window countdown. The test-close
 * button closes the window through MaintenanceWindowController and then refreshes the shared tick
 * and clock states. The lock-in button only raises a shared confirmation flag.
 */
package eu.lorvitro.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerSettings
import eu.lorvitro.data.BlockerState
import eu.lorvitro.maintenance.InstallWindowGrace
import eu.lorvitro.maintenance.MaintenanceWindowController
import eu.lorvitro.ui.components.VigOutlinedButton
import java.util.Locale

/**
 * The caller owns every state passed in; remaining times are in milliseconds and are only
 * formatted here, never recomputed.
 */
@Composable
internal fun WindowContent(
    windowManuallyOpened: Boolean,
    installGraceActive: Boolean,
    graceRemainingMs: Long,
    context: Context,
    windowRemainingMs: Long,
    windowUiTick: MutableIntState,
    now: MutableLongState,
    showLockInConfirm: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HomeStatusHeader(
            "The Window".uppercase(Locale.ROOT),
            Icons.Default.Schedule,
            MaterialTheme.colorScheme.onTertiary,
        )
        // A manually opened window shows a fixed grace note instead of the configured hours label,
        // even when installGraceActive is false.
        Text(
            text = if (windowManuallyOpened) {
                "Opened manually · setup grace active"
            } else {
                BlockerSettings.maintenanceWindowHoursLabel()
            },
            color = MaterialTheme.colorScheme.onTertiary.copy(alpha = 0.72f),
            style = MaterialTheme.typography.bodySmall,
        )
        // Grace wins over the window countdown: with installGraceActive true and windowRemainingMs
        // at 3_600_000, only the grace time is shown.
        if (installGraceActive) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = BlockerState.formatDurationMs(graceRemainingMs),
                style = MaterialTheme.typography.headlineLarge,
            )
            Text(
                text = "remaining in setup grace · ${InstallWindowGrace.graceEndLabel(context)}",
                color = MaterialTheme.colorScheme.onTertiary.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
        } else if (windowRemainingMs > 0L) {
            Text(
                text = BlockerState.formatDurationMs(windowRemainingMs),
                style = MaterialTheme.typography.headlineLarge,
            )
            Spacer(Modifier.height(4.dp))
        }
        // This body text follows installGraceActive alone, matching the countdown branch above.
        Text(
            text = if (installGraceActive) {
                InstallWindowGrace.windowOpenDuringGraceBody()
            } else {
                "Change the rules, lists, or remove the app."
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        // The also block runs refreshWindowUi after testClose returns, whatever it returns, so the
        // tick and now states are updated right after the close call.
        VigOutlinedButton(
            onClick = { MaintenanceWindowController.testClose(context).also { refreshWindowUi(windowUiTick, now) } },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Test close window")
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Closes the window for testing. Since the window period is still active, you can reopen it at any time from this panel.",
            color = MaterialTheme.colorScheme.onTertiary.copy(alpha = 0.72f),
            style = MaterialTheme.typography.bodySmall,
        )
        // Lock-in is offered only during install grace; clicking it just sets showLockInConfirm to
        // true and does nothing else here.
        if (installGraceActive) {
            Spacer(Modifier.height(8.dp))
            VigOutlinedButton(
                onClick = { showLockInConfirm.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Lock in")
            }
        }
    }
}
