/*
 * Shows a warning panel for the current device, made of a title, a message naming the
 * manufacturer, a button that opens an external page through the supplied UriHandler, and a
 * confirmation checkbox. The checkbox reads its value from the caller's MutableState. Each toggle
 * writes that state and the preferences together.
 */
package eu.lorvitro.ui.screens

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.ui.components.VigButton

/**
 * Warning shown on devices with aggressive background killers; the checkbox stores
 * that the user has configured the device manually.
 */
@Composable
internal fun SetupUnsupportedDevice(
    uriHandler: UriHandler,
    prefs: BlockerPreferences,
    unsupportedDeviceInstructionsConfirmed: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "UNSUPPORTED DEVICE WARNING",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
        Spacer(Modifier.height(8.dp))
        // Build.MANUFACTURER is read each time this text composes, so the message names the device
        // the app is actually running on.
        Text(
            "This device (${Build.MANUFACTURER}) uses aggressive background killers that will disable the blocker unless manually configured.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
        Spacer(Modifier.height(12.dp))
        // The page is opened by the caller's UriHandler rather than inside this screen, so the
        // user leaves the app to read it.
        VigButton(onClick = { uriHandler.openUri("https://blocker-app.example") }) {
            Text("Learn More")
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The box shows the MutableState and never reads prefs, so the caller must seed the
            // state from the stored value. Both writes are needed: without the state write the box
            // would not toggle on screen, and without the prefs write the choice would be lost.
            Checkbox(
                checked = unsupportedDeviceInstructionsConfirmed.value,
                onCheckedChange = { checked ->
                    unsupportedDeviceInstructionsConfirmed.value = checked
                    prefs.unsupportedDeviceInstructionsConfirmed = checked
                },
            )
            Spacer(Modifier.width(8.dp))
            // Only the Checkbox handles taps, so tapping this label does not change the box.
            Text(
                "I have manually followed the background battery instructions",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
    }
}
