/*
 * Renders the launch hold setting: a title with a help action, a line showing the current
 * countdown, and a wrapping row of six preset buttons. The caller owns all state holders and both
 * dialog callbacks. This composable reads countdownSeconds for display and writes it only after an
 * editable preset tap. A tap first checks rulesEditable. When it is false, the tap only raises
 * showLockedDialog and leaves prefs untouched. When it is true, the preset goes through
 * prefs.trySetCountdownSeconds with the time held in now, and the shown value is re-read from
 * prefs.
 */
package eu.lorvitro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerPreferences

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LaunchHoldCardContent(
    rulesEditable: Boolean,
    prefs: BlockerPreferences,
    showLockedDialog: MutableState<Boolean>,
    now: MutableLongState,
    countdownSeconds: MutableIntState,
    explanationDialogText: (String) -> Unit,
    explanationDialogTitle: (String) -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        // The help action passes the title and then the body through the caller's callbacks;
        // nothing here shows a dialog itself.
        SettingTitle(
            "Launch hold",
            onHelpClick = {
                // Opens the explanation dialog for this setting
                explanationDialogTitle("Launch hold")
                explanationDialogText(
                    "The required delay you must wait out before a " +
                        "marked app is allowed to launch."
                )
            },
        )
        // The figure comes from countdownSeconds, so it changes only when that state is written,
        // here or by the caller.
        Text(
            "Wait before any marked app (hard or soft) opens. " +
                "Now: ${countdownSeconds.intValue}s",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        // FlowRow moves buttons onto further lines when the row is too narrow for all six.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each pair is the value in seconds and the label shown as written; 90 appears as "90
            // s", not converted.
            listOf(
                30 to "30s",
                60 to "1 min",
                90 to "90 s",
                120 to "2 min",
                180 to "3 min",
                300 to "5 min",
            ).forEach { (sec, label) ->
                Button(
                    onClick = {
                        if (rulesEditable) {
                            // The text above reads countdownSeconds, not prefs, so it is set from
                            // what prefs stored: a preset outside the allowed options is refused.
                            prefs.trySetCountdownSeconds(sec, now.longValue)
                            // Integer division truncates, so a stored countdown that is not a
                            // whole number of seconds shows rounded down. A refused preset leaves
                            // the previous value on screen.
                            countdownSeconds.intValue = (prefs.countdownMs / BlockerPreferences.MS_PER_SECOND).toInt()
                        } else {
                            // A locked tap writes neither prefs nor countdownSeconds, so the
                            // displayed value stays as it was.
                            showLockedDialog.value = true
                        }
                    },
                ) { Text(label) }
            }
        }
    }

}
