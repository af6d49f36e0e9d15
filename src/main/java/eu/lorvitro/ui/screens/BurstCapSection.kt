/*
 * Renders the settings block for the per-run usage cap: a titled header, a line showing the
 * current cap in minutes, and a wrapping row of actions. The class implements a composable
 * function type, so it can be passed wherever a @Composable () -> Unit is expected while carrying
 * its shared state objects. The header's help click feeds a title and an explanation into two
 * dialog callbacks. The state holders are shared with BurstCapActions, so the section and its
 * actions see the same values.
 */
package eu.lorvitro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerPreferences

internal class BurstCapSection(
    private val explanationDialogTitle: (String) -> Unit,
    private val explanationDialogText: (String) -> Unit,
    private val maxBurstMinutes: MutableIntState,
    private val rulesEditable: Boolean,
    private val prefs: BlockerPreferences,
    private val now: MutableLongState,
    private val showLockedDialog: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SettingTitle(
                text = "Max tab run",
                onHelpClick = remember {
                    {
                        explanationDialogTitle("Max tab run")
                        explanationDialogText(
                            "The maximum continuous usage limit (burst cap) allowed on marked apps before a forced lockout (collection pop) is triggered."
                        )
                    }
                },
            )
            // Reading intValue here subscribes this text to recomposition, so any new value
            // written to maxBurstMinutes updates the shown minutes.
            Text(
                text = "Cap per run before forced collection. Now: ${maxBurstMinutes.intValue} min",
                modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
            // FlowRow wraps the action buttons onto further lines when they exceed the width, with
            // 8 dp between items.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BurstCapActions(
                    rulesEditable = rulesEditable,
                    prefs = prefs,
                    maxBurstMinutes = maxBurstMinutes,
                    now = now,
                    showLockedDialog = showLockedDialog,
                )
            }
        }
    }
}
