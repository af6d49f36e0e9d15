/*
 * Shows audit statistics from BlockerPreferences for a period the user picks with chips, as a
 * summary card, three bar-chart cards and a list of metrics. A loop writes the current time into
 * refreshTick every second. Period and refreshTick are the keys of every remembered value below,
 * so the summary, charts and detail are rebuilt from the preferences on each tick and on each
 * change of period. Tapping a card or a metric row stores a StatKind in selectedStat. That makes
 * detail non-null and opens the detail dialog, and dismissing the dialog clears the selection.
 */
package eu.lorvitro.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import eu.lorvitro.R
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.stats.VigAudit
import eu.lorvitro.ui.components.VigAuditDetailDialog
import eu.lorvitro.ui.components.VigCard
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun VigAuditScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so one preferences object lasts for the screen's composition and every VigAudit
    // call below reads through it.
    val prefs = remember { BlockerPreferences(context) }
    var period by remember { mutableStateOf(VigAudit.Period.WEEK) }
    // Used only as a remember key; it holds wall-clock milliseconds, so each write a second apart
    // changes the key and forces recomputation.
    var refreshTick by remember { mutableLongStateOf(0L) }
    // Null means no stat is selected, so no dialog is shown and no list row is highlighted.
    var selectedStat by remember { mutableStateOf<VigAudit.StatKind?>(null) }

    // Bump the tick every second so the stats below are recomputed
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts this loop once when the screen enters composition and
        // cancels it when the screen leaves, so the endless loop stops at its next delay.
        while (true) {
            refreshTick = System.currentTimeMillis()
            delay(1000)
        }
    }

    // Because period is a key, picking another period recomputes at once rather than waiting up to
    // a second for the next tick.
    val summary = remember(period, refreshTick) { VigAudit.summary(prefs, period) }
    val cancelChart = remember(period, refreshTick) {
        // The lambda picks which field of each entry is charted; the block chart below makes the
        // same call with a different field.
        VigAudit.chartForMetric(prefs, period, { it.countdownCancels })
    }
    val blockChart = remember(period, refreshTick) {
        VigAudit.chartForMetric(prefs, period, { it.collectionBlocks })
    }
    // selectedStat is a key as well, so a tap computes the detail in the same frame; with a null
    // selection ?.let yields null and no detail is built.
    val detail = remember(selectedStat, period, refreshTick) {
        selectedStat?.let { VigAudit.detail(prefs, period, it) }
    }

    if (detail != null) {
        // The dismiss callback clears the selection, so detail becomes null on the next
        // composition and the dialog goes away; while it is open, its detail is refreshed every
        // tick.
        VigAuditDetailDialog(detail) { selectedStat = null }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { VigTitle(stringResource(R.string.vig_audit)) },
                navigationIcon = { backNavigationIcon(onBack) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per Period entry in declaration order, labelled with the raw enum name.
                VigAudit.Period.entries.forEach { option ->
                    periodChip(option.name, option, period) { period = it }
                }
            }

            // Each clickable card sets a different StatKind; the last card is not clickable itself
            // and makes selections through its rows.
            VigCard(
                modifier = Modifier.fillMaxWidth().clickable { selectedStat = VigAudit.StatKind.DISCIPLINE_SCORE },
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) { summaryCardContent(summary) }

            VigCard(
                modifier = Modifier.fillMaxWidth().clickable { selectedStat = VigAudit.StatKind.CHART_CLEAN_GETAWAYS }
            ) { cleanGetawaysContent(summary) }

            VigCard(
                modifier = Modifier.fillMaxWidth().clickable { selectedStat = VigAudit.StatKind.CHART_COUNTDOWN_REVERSALS }
            ) { countdownChartContent(cancelChart) }

            VigCard(
                modifier = Modifier.fillMaxWidth().clickable { selectedStat = VigAudit.StatKind.CHART_COLLECTION_BLOCKS }
            ) { collectionChartContent(blockChart) }

            // The current selection is passed down so the matching row stays highlighted while its
            // dialog is open.
            VigCard(modifier = Modifier.fillMaxWidth()) { statsListContent(summary, selectedStat) { selectedStat = it } }
        }
    }
}

@Composable
private fun periodChip(label: String, value: VigAudit.Period, selected: VigAudit.Period, onSelect: (VigAudit.Period) -> Unit) {
    // Exactly one chip appears selected, the one whose value equals the current period.
    FilterChip(
        selected = selected == value,
        onClick = { onSelect(value) },
        label = { Text(label) }
    )
}

@Composable
private fun VigTitle(text: String) {
    Text(text, fontWeight = FontWeight.Bold)
}

@Composable
private fun backNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
}

@Composable
private fun summaryCardContent(summary: VigAudit.Summary) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(summary.headline, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(summary.subline, style = MaterialTheme.typography.bodyMedium)
        Text(
            summary.disciplineScore.toString(),
            style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
        Text("Discipline points", style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun cleanGetawaysContent(summary: VigAudit.Summary) {
    // Title and points come from the summary, unlike the two charts after it, which are computed
    // separately by chartForMetric.
    chartContent(summary.chartTitle, summary.chartPoints)
}

@Composable
private fun countdownChartContent(points: List<VigAudit.ChartPoint>) {
    chartContent("Countdown reversals", points)
}

@Composable
private fun collectionChartContent(points: List<VigAudit.ChartPoint>) {
    chartContent("Collection blocks", points)
}

/**
 * A titled bar chart, one bar per point scaled to the largest value. An empty list (LIFETIME with
 * no data) shows a line of text instead.
 */
@Composable
private fun chartContent(title: String, points: List<VigAudit.ChartPoint>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        if (points.isEmpty()) {
            Text("No activity yet.", style = MaterialTheme.typography.bodyMedium)
        } else {
            barChart(points)
        }
    }
}

@Composable
private fun barChart(points: List<VigAudit.ChartPoint>) {
    // At least 1, so an all-zero chart draws empty bars instead of dividing by zero.
    val max = points.maxOf { it.value }.coerceAtLeast(1)
    Row(
        Modifier.fillMaxWidth().height(96.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each bar takes an equal share of the width, and its height is value divided by max. For
        // example, with max 8, a value of 2 fills 0.25 of 96dp, which is 24dp; bottom alignment
        // makes the bars rise from a shared baseline.
        points.forEach { point ->
            Box(
                Modifier.weight(1f)
                    .fillMaxHeight(point.value.toFloat() / max)
                    .background(MaterialTheme.colorScheme.primary)
            )
        }
    }
    // Labels use the same weight and spacing as the bars, so each one sits under its bar. With one
    // line and no soft wrap, a long label is cut off instead of making the row taller.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        points.forEach { point ->
            Text(
                point.label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

/** One row per metric; tapping a row selects its kind, and the selected row is highlighted. */
@Composable
private fun statsListContent(
    summary: VigAudit.Summary,
    selectedStat: VigAudit.StatKind?,
    onSelect: (VigAudit.StatKind) -> Unit,
) {
    Column(Modifier.padding(vertical = 8.dp)) {
        summary.metrics.forEach { metric ->
            val rowColor = if (metric.kind == selectedStat) {
                MaterialTheme.colorScheme.surfaceVariant
            } else {
                MaterialTheme.colorScheme.surface
            }
            Row(
                Modifier.fillMaxWidth()
                    .background(rowColor)
                    .clickable { onSelect(metric.kind) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // Metrics flagged celebrate get the emoji appended after a space.
                    val label = if (metric.celebrate) "${metric.label} ${VigAudit.CELEBRATION_EMOJI}" else metric.label
                    Text(label, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        metric.detail,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The weighted column takes the remaining width, which pushes the value to the
                // row's right edge.
                Text(metric.value.toString(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
        }
    }
}
