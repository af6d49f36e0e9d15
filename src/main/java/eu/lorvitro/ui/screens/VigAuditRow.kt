/*
 * Shows one row summarising the week's Vig Audit: an icon, three lines of text read from
 * weekStats, and an Open button. The row keeps no state; it only reads headline and
 * disciplineScore and passes button taps to the caller's onNavigateToVigAudit callback.
 */
package eu.lorvitro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorvitro.stats.VigAudit
import eu.lorvitro.ui.components.VigButton
import eu.lorvitro.ui.components.VigSmallTechShape

@Composable
fun VigAuditRow(onNavigateToVigAudit: () -> Unit, weekStats: VigAudit.Summary) {
    // SpaceBetween pushes the button to the far end, and vertical centring lines the icon and
    // button up with the middle of the text block.
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        HomeRowLeadingIcon(icon = Icons.Default.BarChart)
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives this column the width left over after the icon, spacer and button, so
        // long text wraps here instead of pushing the button off the row.
        Column(
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "Vig Audit", style = MaterialTheme.typography.labelLarge)
            Text(text = weekStats.headline, style = MaterialTheme.typography.bodyMedium)
            // The score is inserted as is, so a score of 12 reads "12 discipline points this
            // week", and a score of 1 still uses "points".
            Text(
                text = "${weekStats.disciplineScore} discipline points this week",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        VigButton(
            onClick = onNavigateToVigAudit,
            shape = VigSmallTechShape,
            content = { Text(text = "Open") }
        )
    }
}
