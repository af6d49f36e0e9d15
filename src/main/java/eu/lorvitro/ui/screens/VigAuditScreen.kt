package eu.lorvitro.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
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
    val prefs = remember { BlockerPreferences(context) }
    var period by remember { mutableStateOf(VigAudit.Period.WEEK) }
    var refreshTick by remember { mutableLongStateOf(0L) }
    var selectedStat by remember { mutableStateOf<VigAudit.StatKind?>(null) }

    // Bump the tick every second so the stats below are recomputed
    LaunchedEffect(Unit) {
        // LaunchedEffect cancels this coroutine when the screen leaves composition, and delay is
        // where the cancellation ends the loop.
        while (true) {
            // The current time always differs from the previous value after the delay, so the
            // remember keys change on every pass.
            refreshTick = System.currentTimeMillis()
            delay(1000)
        }
    }

    // Keying on refreshTick reruns the summary every second; a period change reruns it at once
    // without waiting for the next tick.
    val summary = remember(period, refreshTick) { VigAudit.summary(prefs, period) }
    val cancelChart = remember(period, refreshTick) {
        VigAudit.chartForMetric(prefs, period, { it.countdownCancels })
    }
    val blockChart = remember(period, refreshTick) {
        VigAudit.chartForMetric(prefs, period, { it.collectionBlocks })
    }
    // Also keyed on the tick so an open dialog refreshes live. Stays null while no stat is
    // selected, which keeps the dialog hidden.
    val detail = remember(selectedStat, period, refreshTick) {
        selectedStat?.let { VigAudit.detail(prefs, period, it) }
    }

    // Dismissing sets selectedStat to null, which makes detail null and removes the dialog on the
    // next recomposition.
    if (detail != null) {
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
                // Labels are the enum constant names, one chip per Period entry.
                VigAudit.Period.entries.forEach { option ->
                    periodChip(option.name, option, period) { period = it }
                }
            }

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

            // The list can open the same detail dialog as the cards by setting selectedStat.
            VigCard(modifier = Modifier.fillMaxWidth()) { statsListContent(summary, selectedStat) { selectedStat = it } }
        }
    }
}

@Composable
private fun periodChip(label: String, value: VigAudit.Period, selected: VigAudit.Period, onSelect: (VigAudit.Period) -> Unit) {
    FilterChip(
        selected = selected == value,
        onClick = { onSelect(value) },
        label = { Text(label) }
    )
}
