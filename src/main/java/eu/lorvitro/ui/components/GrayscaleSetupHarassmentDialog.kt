/*
 * Keeps a modal dialog open until grayscale is enforced, then reports success through onResolved.
 * A coroutine polls PermissionsHelper, while the buttons open the grayscale settings or run an
 * immediate recheck. Back presses and outside taps only show a toast.
 */
package eu.lorvitro.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import eu.lorvitro.util.PermissionsHelper

import kotlinx.coroutines.delay

/**
 * Dialog that cannot be dismissed until grayscale is enforced; polls every 500 ms and calls
 * [onResolved] once it is on.
 */
@Composable
fun GrayscaleSetupHarassmentDialog(onResolved: () -> Unit) {
    val context = LocalContext.current
    // Intercepts system back so the dialog cannot be left this way; each press only repeats the
    // still-off toast.
    BackHandler {
        PermissionsHelper.toastGrayscaleStillOff(context)
    }
    // Keyed on Unit, so polling starts once when the dialog enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            if (PermissionsHelper.isGrayscaleEnforced(context)) {
                onResolved()
                // Ends the loop after the first success, so this poll calls onResolved at most
                // once.
                return@LaunchedEffect
            }
            delay(500)
        }
    }
    AlertDialog(
        onDismissRequest = {
            PermissionsHelper.toastGrayscaleStillOff(context)
        },
        confirmButton = {
            Button(
                onClick = { PermissionsHelper.openGrayscaleSettings(context) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Open settings")
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    if (PermissionsHelper.isGrayscaleEnforced(context)) {
                        // Runs the same check as the poll, so a tap can resolve before the next
                        // 500 ms tick.
                        onResolved()
                    } else {
                        PermissionsHelper.toastGrayscaleStillOff(context)
                    }
                },
            ) {
                Text("I've turned it on")
            }
        },
        title = {
            Text("Turn on grayscale")
        },
        text = {
            Text("Grayscale must be enabled before you can continue.")
        },
    )
}
