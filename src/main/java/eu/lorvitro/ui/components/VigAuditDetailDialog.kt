/*
 * Shows a VigAudit.StatDetail inside an AlertDialog. The title gets VigAudit.CELEBRATION_EMOJI
 * appended when celebrate is set. The body column stacks the value, then the explanation, then the
 * breakdown.
 */
package eu.lorvitro.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.lorvitro.stats.VigAudit

/**
 * Shows one Vig Audit stat: its value, what it counts and its breakdown lines. A "—" line is drawn
 * as a divider. Closing and dismissing only call onDismiss.
 */
@Composable
fun VigAuditDetailDialog(detail: VigAudit.StatDetail, onDismiss: () -> Unit) {
    // No dismissButton is given, so Close is the dialog's only button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        title = {
            val title = if (detail.celebrate) "${detail.title} ${VigAudit.CELEBRATION_EMOJI}" else detail.title
            Text(title, fontWeight = FontWeight.Bold)
        },
        text = {
            // Month charts list a line per day, so the body scrolls.
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The value comes first, in the largest type and the primary colour, so it reads
                // as the headline above the explanation.
                Text(
                    detail.valueText,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(detail.explanation, style = MaterialTheme.typography.bodyMedium)
                // Together with the column's 4 dp spacing, this puts 16 dp between the explanation
                // and the breakdown.
                Spacer(Modifier.height(8.dp))
                // The divider test is an exact match, so a line with spaces around the dash, or
                // with a hyphen instead, is drawn as text. An empty breakdown leaves nothing below
                // the spacer.
                detail.breakdown.forEach { line ->
                    if (line == "—") {
                        HorizontalDivider()
                    } else {
                        Text(line, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
    )
}
