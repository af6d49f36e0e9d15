package eu.lorvitro.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorvitro.enforcement.FullDisableController
import eu.lorvitro.golden.GoldenPassController
import eu.lorvitro.maintenance.MaintenanceWindowController

private fun refreshWindowUi(
    windowUiTick: MutableIntState,
    now: MutableLongState,
) {
    // Bumping the tick changes state even when the clock reads the same millisecond, so readers of
    // the window UI still recompose.
    windowUiTick.intValue += 1
    now.longValue = System.currentTimeMillis()
}

@Composable
private fun HomeAppBarTitle() {
    Row(verticalAlignment = Alignment.Bottom) {
        Text("The Vig".uppercase(), style = MaterialTheme.typography.titleLarge)
        Text(".eu", modifier = Modifier.padding(start = 1.dp, bottom = 3.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.52f),
            style = MaterialTheme.typography.labelSmall)
    }
}

private fun confirmLockIn(
    context: Context,
    showLockInConfirm: MutableState<Boolean>,
    windowUiTick: MutableIntState,
    now: MutableLongState,
) {
    // The dialog flag is cleared first, so the dialog closes even if the controller call throws.
    showLockInConfirm.value = false
    MaintenanceWindowController.lockInGracePeriod(context)
    refreshWindowUi(windowUiTick, now)
}

private fun confirmGoldenPass(
    context: Context,
    showGoldenPassConfirm: MutableState<Boolean>,
) {
    showGoldenPassConfirm.value = false
    GoldenPassController.activate(context)
}

private fun confirmFullDisable(
    context: Context,
    showFullDisableConfirm: MutableState<Boolean>,
    now: MutableLongState,
) {
    showFullDisableConfirm.value = false
    // Refresh the clock when activation did not take effect.
    if (!FullDisableController.activate(context)) {
        now.longValue = System.currentTimeMillis()
    }
}

private fun degradationStatus(
    grayscalePerm: Boolean,
    grayscaleEnforced: Boolean,
    manualGrayscale: Boolean,
    applyOverlayTo: String,
): String {
    // Branch order sets priority: enforced wins over the manual flag, which wins over the
    // permission, so all three true shows "grayscale on".
    val gray = when {
        grayscaleEnforced -> "grayscale on"
        manualGrayscale   -> "grayscale OFF — enable in Settings (see startup prompt)"
        grayscalePerm     -> "grayscale enabled but not active — reopen accessibility service"
        else              -> "grayscale OFF — grant via ADB"
    }
    // Any unrecognised or empty value, not just "marked", falls back to "marked apps".
    val scope = when (applyOverlayTo) {
        "hard_marked" -> "hard marked apps"
        "marked"      -> "marked apps"
        "all"         -> "all apps"
        else          -> "marked apps"
    }
    // Example: enforced with "all" gives "E-Ink: grayscale on · grain on all apps".
    return "E-Ink: $gray · grain on $scope"
}
