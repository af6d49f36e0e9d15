/*
 * Draws a horizontal row of two text buttons, Help and FAQ, spaced 4 dp apart and top-aligned.
 * Each button passes the current context and a URL constant from VigCopy to VigWeb.open. The
 * caller's modifier is applied to the row.
 */
package eu.lorvitro.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import eu.lorvitro.ui.VigCopy
import eu.lorvitro.ui.VigWeb

@Composable
fun VigHelpFaqLinks(modifier: Modifier = Modifier) {
    // Read here during composition because the onClick lambdas run outside composition and cannot
    // read LocalContext themselves, so they capture this value.
    val context = LocalContext.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        TextButton(onClick = { VigWeb.open(context, VigCopy.HELP_URL) }) {
            Text("Help")
        }
        TextButton(onClick = { VigWeb.open(context, VigCopy.FAQ_URL) }) {
            Text("FAQ")
        }
    }
}
