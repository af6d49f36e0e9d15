/*
 * Shows the installed launchable apps that TargetAppManager reports as essential-exempt, sorted by
 * label, and lets the user turn one into a hard target after confirming in a dialog. Two pieces of
 * Compose state drive the screen: exemptList feeds the title count and the rows, and
 * pendingOverride decides whether the dialog is shown. Tapping Override stores the app in
 * pendingOverride. Confirming calls confirmOverride, which asks TargetAppManager to add the app,
 * then refreshes the list on success or shows a toast on failure, and clears the pending app
 * either way. This app's own package is listed without an Override button.
 */
package eu.lorvitro.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.targets.TargetAppManager
import eu.lorvitro.util.AppListHelper
import eu.lorvitro.util.LaunchableApp

/**
 * Lists the installed essential apps that can't be marked, and lets the user
 * override one to mark it as a hard target anyway.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExemptAppsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one preferences object and one app list for as long as the screen stays in
    // composition, so apps installed while it is open only appear once the screen is recreated.
    val prefs = remember { BlockerPreferences(context) }
    val allApps = remember { AppListHelper.getLaunchableApps(context) }
    // Each row compares its package name with this value, so this app's own row gets the shield
    // icon, a fixed description and no Override button.
    val selfPackage = remember { context.packageName }
    // The list is built once here and reassigned only after a successful override; because it is
    // state, the title count and the rows recompose when it changes.
    var exemptList by remember { mutableStateOf(exemptApps(allApps, context, prefs)) }
    // Null means no dialog is shown; a non-null value is the app whose confirmation dialog is
    // open.
    var pendingOverride by remember { mutableStateOf<LaunchableApp?>(null) }

    // Marks the app awaiting confirmation, then refreshes the list or reports failure.
    fun confirmOverride() {
        // Returns without doing anything if no app is pending, for example when the dialog was
        // already dismissed.
        val app = pendingOverride ?: return
        val added = TargetAppManager.tryAddWithExemptOverride(
            context, prefs, app.packageName, false,
        )
        if (added) {
            // Rebuilds the whole list with exemptApps instead of removing one row, so the marked
            // app drops out only if the manager stops reporting it as exempt.
            exemptList = exemptApps(allApps, context, prefs)
        } else {
            Toast.makeText(
                context, "Couldn't mark ${app.label}", Toast.LENGTH_SHORT,
            ).show()
        }
        // Cleared in both branches, so the dialog closes whether or not the app was marked.
        pendingOverride = null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Essential apps (${exemptList.size})", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Text(
                "Essential apps — The Vig, camera, phone, messaging, email," +
                    " maps, wallet, alarms. They can't be marked (hard or soft)" +
                    " so they always open clean. Override one only if you really" +
                    " want it marked.",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(16.dp),
            )
            // An empty result, for example when no installed app is exempt, shows this message
            // instead of an empty list.
            if (exemptList.isEmpty()) {
                Text(
                    "No exempt apps installed.",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            } else {
                LazyColumn {
                    // Keying rows by package name keeps each row tied to its app when the list
                    // shrinks after an override.
                    items(exemptList, key = { it.packageName }) { app ->
                        val isSelf = app.packageName == selfPackage

                        ListItem(
                            headlineContent = { Text(app.label) },
                            supportingContent = {
                                val desc = if (isSelf) {
                                    "The Vig — can't be marked"
                                } else {
                                    app.packageName
                                }
                                Text(desc)
                            },
                            leadingContent = {
                                if (isSelf) {
                                    Icon(
                                        Icons.Filled.Shield,
                                        contentDescription = "Exempt",
                                        tint = MaterialTheme.colorScheme.primary,
                                    )
                                } else {
                                    Icon(
                                        Icons.Filled.Phone,
                                        contentDescription = "Essential",
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            },
                            trailingContent = {
                                if (!isSelf) {
                                    // This button is the only place that sets pendingOverride, and
                                    // it is not shown for this app's own row.
                                    TextButton(onClick = { pendingOverride = app }) {
                                        Text("Override")
                                    }
                                }
                            },
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    }

    // Composed after the Scaffold so the dialog appears over the list; dismissing or cancelling
    // only clears pendingOverride, and only the confirm button goes through confirmOverride.
    pendingOverride?.let { app ->
        AlertDialog(
            onDismissRequest = { pendingOverride = null },
            title = { Text("Mark ${app.label}?", fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "${app.label} is an essential app and usually won't cause" +
                        " doomscrolling. Mark it as a hard target anyway? It will then" +
                        " get the hold, tab, and vig.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { confirmOverride() },
                ) { Text("Mark as hard target") }
            },
            dismissButton = {
                TextButton(onClick = { pendingOverride = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Keeps the apps the manager reports as exempt, then sorts them by lowercased label so the order
 * ignores case, for example "maps" before "Phone"; an empty input gives an empty list.
 */
private fun exemptApps(
    allApps: List<LaunchableApp>,
    context: android.content.Context,
    prefs: BlockerPreferences,
): List<LaunchableApp> =
    allApps.filter { TargetAppManager.isEssentialExempt(context, it.packageName, prefs) }
        .sortedBy { it.label.lowercase() }
