/*
 * Shows the collection ledger in a stateless alert dialog. It has an intro naming the vig percent,
 * then one formatted row per ledger line or an empty-state message, then the outstanding total.
 * Durations are rendered by BlockerState.formatDurationMs. Dismissing the dialog and pressing its
 * only button both just call onDismiss.
 */
package eu.lorvitro.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerState
import eu.lorvitro.data.CollectionLedger
import eu.lorvitro.ui.VigCopy

@Composable
fun CollectionBreakdownDialog(
    lines: List<CollectionLedger.LineDisplay>,
    outstandingMs: Long,
    vigPercent: Int,
    onDismiss: () -> Unit,
) {
    // "Square up" does nothing beyond closing; any settling must happen in the onDismiss the
    // caller supplies.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Square up") }
        },
        title = { Text(VigCopy.COLLECTION) },
        text = {
            Column {
                Text(
                    text = "Everything you owe gets stacked here. $vigPercent% vig on everything.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                // An empty list replaces the rows with a single "square" message; the total below
                // is still shown.
                if (lines.isEmpty()) {
                    Text(
                        text = "Nothing on the ledger. You're square — for now.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    lines.forEach { line ->
                        Text(
                            text = formatLedgerLine(line),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The total comes from outstandingMs as passed in and is not summed from lines
                // here, so the two can differ if the caller's figures do.
                Text(
                    text = "Still owed: ${BlockerState.formatDurationMs(outstandingMs)}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
    )
}

/**
 * Builds one row as label, principal, vig and status. For example, a PARTIAL line with paidPercent
 * 40 gives "label: <principal> + <vig> vig · 40% PAID".
 */
internal fun formatLedgerLine(line: CollectionLedger.LineDisplay): String {
    val principal = BlockerState.formatDurationMs(line.principalMs)
    val vig = BlockerState.formatDurationMs(line.vigMs)
    // This when has no else branch, so it must cover every LineStatus value; adding a value
    // requires a new branch here before the code compiles.
    val status = when (line.status) {
        CollectionLedger.LineStatus.PAID -> "PAID IN FULL"
        CollectionLedger.LineStatus.PARTIAL -> "${line.paidPercent}% PAID"
        CollectionLedger.LineStatus.OUTSTANDING -> "OUTSTANDING"
    }
    return "${line.label}: $principal + $vig vig · $status"
}
