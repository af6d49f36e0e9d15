/*
 * Renders the About card: two lines of text, then three full-width buttons stacked in a fixed
 * order. Each button hands a URL constant from VigCopy to VigWeb.open, together with the caller's
 * Context. The Context is only captured in the click lambdas, so composing the card never uses it
 * and a link opens only on a tap.
 */
package eu.lorvitro.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorvitro.ui.VigCopy
import eu.lorvitro.ui.VigWeb
import eu.lorvitro.ui.components.VigButton
import eu.lorvitro.ui.components.VigOutlinedButton

@Composable
internal fun AboutCardContent(context: Context) {
    Column(Modifier.padding(16.dp)) {
        Text("About", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(4.dp))
        Text(
            "The Vig — marked-app enforcement, tab, and collection.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        // Unlike the description above, this text sets its color to onSurface explicitly instead
        // of inheriting it.
        Text(
            "Setup steps, FAQ, and ADB escape commands open in-app below.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(12.dp))
        VigOutlinedButton(
            onClick = { VigWeb.open(context, VigCopy.HELP_URL) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Setup help (in-app)")
        }
        Spacer(Modifier.height(8.dp))
        VigOutlinedButton(
            onClick = { VigWeb.open(context, VigCopy.FAQ_URL) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Escape & ADB commands (in-app)")
        }
        Spacer(Modifier.height(8.dp))
        // This is the only filled button in the card. Its label reads DOMAIN_HOST while its click
        // opens DOMAIN_URL, so editing one constant leaves the other unchanged.
        VigButton(
            onClick = { VigWeb.open(context, VigCopy.DOMAIN_URL) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Open ${VigCopy.DOMAIN_HOST}")
        }
    }
}
