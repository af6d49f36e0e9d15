/*
 * Draws the grain overlay section of the settings screen: a scope picker, a grayscale switch,
 * sliders for stutter and VCR tracking, and intensity chips. Every control follows the same order:
 * if rules are locked it sets showLockedDialog, otherwise it asks prefs to store the value stamped
 * with now.longValue, and it updates its own Compose state only when that call returns true. The
 * caller owns all the state objects, so this composable and the chip helpers read and write the
 * same values. The stutter and VCR sliders also reload the running overlay after a successful
 * write.
 */
package eu.lorvitro.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.BlockerSettings
import eu.lorvitro.overlay.TargetGrainOverlayManager

/**
 * The two explanation lambdas are always called as a pair, title first and then text, from each
 * help click. The caller uses them to fill one shared explanation dialog.
 */
@Composable
internal fun GrainOverlaySettings(
    rulesEditable: Boolean,
    prefs: BlockerPreferences,
    context: Context,
    explanationDialogTitle: (String) -> Unit,
    explanationDialogText: (String) -> Unit,
    applyOverlayTo: MutableState<String>,
    showLockedDialog: MutableState<Boolean>,
    now: MutableLongState,
    grayscaleEnabled: MutableState<Boolean>,
    grainStutterAmount: MutableIntState,
    grainVcrTrackingAmount: MutableIntState,
    grainIntensityPercent: MutableIntState,
) {
    Column(
        modifier = Modifier.padding(16.dp),
    ) {
        SettingTitle(
            text = "Grain overlay",
            onHelpClick = {
                explanationDialogTitle("Grain overlay")
                explanationDialogText(
                    "E-Ink fuzz overlay on target apps and the launcher. Controls speed, motion, and intensity to increase visual friction."
                )
            },
        )
        // The window label comes from BlockerSettings at composition time, so the text shows
        // whatever that helper returns when this section is drawn.
        Text(
            text = "E-Ink fuzz on marked apps and your launcher. Settings change only during ${BlockerSettings.maintenanceWindowLabel()}.",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )

        // ── Apply to ──────────────────────────────────────────────────────────
        SettingTitle(
            text = "Apply to",
            style = MaterialTheme.typography.labelMedium,
            onHelpClick = {
                explanationDialogTitle("Apply to")
                explanationDialogText(
                    "Choose which apps are subject to grayscale and grain overlay.\n\n" +
                        "• All: Applies to all apps, including the home screen launcher.\n" +
                        "• Marked: Applies to both Hard and Soft marked apps.\n" +
                        "• Hard Marked: Applies only to Hard marked apps."
                )
            },
        )
        Text(
            text = "Applies all overlay settings below (Grayscale, Stutter, VCR, Intensity) to one of these scopes:",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        ) {
            // Scope selection is handled entirely inside GrainScopeChips. It receives the same
            // lock flag, dialog state and time source as the controls below, and it writes
            // applyOverlayTo itself.
            GrainScopeChips(
                rulesEditable = rulesEditable,
                prefs = prefs,
                context = context,
                applyOverlayTo = applyOverlayTo,
                showLockedDialog = showLockedDialog,
                now = now,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))

        // ── Grayscale ─────────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight(1f) lets the title and description take all the width the Switch does not
            // need. This keeps the Switch pinned to the end of the row.
            Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                SettingTitle(
                    text = "Grayscale",
                    style = MaterialTheme.typography.labelMedium,
                    onHelpClick = {
                        explanationDialogTitle("Grayscale")
                        explanationDialogText(
                            "When enabled, active apps matching the enforcement rules will be shown in black and white (grayscale) to reduce visual stimulation."
                        )
                    },
                )
                Text(
                    text = "Enforce black-and-white display on active target apps.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // The Switch is controlled by grayscaleEnabled. If prefs rejects the change, the state
            // is not touched and the toggle stays where it was. No overlay reload is made here,
            // unlike the two sliders below.
            Switch(
                checked = grayscaleEnabled.value,
                onCheckedChange = { checked ->
                    if (!rulesEditable) {
                        // This is checked before any prefs call, so a locked state never attempts
                        // a write.
                        showLockedDialog.value = true
                    } else if (prefs.trySetGrayscaleEnabled(checked, now.longValue)) {
                        // The state flips only after trySetGrayscaleEnabled reports success. The
                        // UI therefore never shows a value that prefs did not accept.
                        grayscaleEnabled.value = checked
                    }
                },
                enabled = rulesEditable,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))

        // ── Grain stutter ─────────────────────────────────────────────────────
        SettingTitle(
            text = "Stutter — ${grainStutterAmount.intValue} / 100",
            style = MaterialTheme.typography.labelMedium,
            onHelpClick = {
                explanationDialogTitle("Stutter")
                explanationDialogText(
                    "Controls the speed and intensity of grain position and opacity jitter. Lower values make the overlay slower and softer, while setting it to 0 disables stutter motion entirely."
                )
            },
        )
        Text(
            text = "Jitter grain position and opacity. Higher = faster, harsher.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
        )
        // With valueRange 0 to 100 and steps = 3, the slider has five stops: 0, 25, 50, 75 and
        // 100. For example, dragging to the second stop reports 25f. That float is passed through
        // snapGrainMotionAmount, and the resulting Int is what gets stored and shown in the title.
        Slider(
            value = grainStutterAmount.intValue.toFloat(),
            onValueChange = { v ->
                if (!rulesEditable) {
                    showLockedDialog.value = true
                    // This returns only from the onValueChange lambda. The slider's value stays
                    // bound to the unchanged state, so the thumb stays put.
                    return@Slider
                }
                val snapped = BlockerSettings.snapGrainMotionAmount(v)
                if (prefs.trySetGrainStutterAmount(snapped, now.longValue)) {
                    // The state is updated only on a successful write. A rejected value leaves
                    // both the thumb and the "/ 100" title at the previous amount.
                    grainStutterAmount.intValue = snapped
                    // The overlay manager rereads prefs rather than taking the new number
                    // directly. This is why the write must succeed before the reload is triggered.
                    TargetGrainOverlayManager.reloadFromPrefs(context)
                }
            },
            valueRange = 0f..100f,
            steps = 3,
            enabled = rulesEditable,
            modifier = Modifier.padding(bottom = 12.dp),
        )
        SettingTitle(
            text = "VCR tracking — ${grainVcrTrackingAmount.intValue} / 100",
            style = MaterialTheme.typography.labelMedium,
            onHelpClick = {
                explanationDialogTitle("VCR tracking")
                explanationDialogText(
                    "Adds rolling static bands, head-slip, and color fringe effects. Setting it to 0 disables VCR motion effects entirely."
                )
            },
        )
        Text(
            text = "Rolling bands, head-slip, color fringe. Stacks with stutter.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
        )
        // This slider uses the same five stops, snapping and gating as the stutter slider. It
        // writes through trySetGrainVcrTrackingAmount instead.
        Slider(
            value = grainVcrTrackingAmount.intValue.toFloat(),
            onValueChange = { v ->
                if (!rulesEditable) {
                    showLockedDialog.value = true
                    // Returns from the lambda only, leaving grainVcrTrackingAmount unchanged.
                    return@Slider
                }
                val snapped = BlockerSettings.snapGrainMotionAmount(v)
                if (prefs.trySetGrainVcrTrackingAmount(snapped, now.longValue)) {
                    grainVcrTrackingAmount.intValue = snapped
                    // The reload runs after the state update, and only when prefs accepted the
                    // snapped VCR amount.
                    TargetGrainOverlayManager.reloadFromPrefs(context)
                }
            },
            valueRange = 0f..100f,
            steps = 3,
            enabled = rulesEditable,
            modifier = Modifier.padding(bottom = 12.dp),
        )
        // The title reads grainIntensityPercent directly, so it recomposes whenever the chips
        // change that state.
        SettingTitle(
            text = "Intensity — now ${grainIntensityPercent.intValue}%",
            style = MaterialTheme.typography.labelMedium,
            onHelpClick = {
                explanationDialogTitle("Intensity")
                explanationDialogText(
                    "Sets the overall opacity and strength of the grain overlay wash. Setting this to 0% completely disables the overlay view."
                )
            },
        )
        Spacer(modifier = Modifier.height(4.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Intensity is chosen from chips, not a slider. GrainIntensityChips receives no
            // context, so any overlay refresh after an intensity change is not triggered from this
            // composable.
            GrainIntensityChips(
                rulesEditable = rulesEditable,
                prefs = prefs,
                grainIntensityPercent = grainIntensityPercent,
                showLockedDialog = showLockedDialog,
                now = now,
            )
        }
    }
}
