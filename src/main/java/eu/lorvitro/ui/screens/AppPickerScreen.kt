/*
 * Loads the markable apps once and keeps the marked set in Compose state. Each row tap goes
 * through toggle(), which calls one of four TargetAppManager try-methods and then re-reads the
 * stored set from BlockerPreferences. The softBlock flag decides four things: which preference set
 * is read, which try-methods run, the title and the intro text. Refusals and redirections to the
 * soft list are reported by toast; the rows only ever show what prefs hold.
 */
package eu.lorvitro.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.targets.TargetAppManager
import eu.lorvitro.ui.VigCopy
import eu.lorvitro.util.AppListHelper

/**
 * Lists the launchable apps that may be marked and lets the user mark or unmark each one, on the
 * hard list or, with softBlock, on the soft list. Unmarking only works in The Window.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppPickerScreen(onBack: () -> Unit, softBlock: Boolean = false) {
    val context = LocalContext.current
    // One instance is created per composition, and listed(), toggle() and the app filter all share
    // it.
    val prefs = remember { BlockerPreferences(context) }
    // Read once per composition lifetime, like ExemptAppsScreen. This app, protected and
    // essential-exempt apps are left out; they are handled on the essential apps screen.
    val apps = remember {
        AppListHelper.getLaunchableApps(context)
            .filterNot { TargetAppManager.isRestrictedFromLists(context, it.packageName, prefs) }
    }

    // Returns the stored set for whichever list this screen edits. It is called once to seed
    // marked and again after every toggle attempt.
    fun listed(): Set<String> = if (softBlock) prefs.softTargetPackages else prefs.targetPackages

    // Re-read from prefs after every change, so a refused change leaves the rows as they were.
    var marked by remember { mutableStateOf(listed()) }

    // Runs on every row tap. The tapped package's current state picks add or remove, and the
    // screen's list picks hard or soft.
    fun toggle(packageName: String, label: String) {
        val wasMarked = packageName in marked
        // For example, tapping an unmarked app on the hard screen calls tryAddTarget. If that
        // returns true but the package is then absent from targetPackages, the soft-only toast
        // below fires.
        val changed = when {
            wasMarked && softBlock -> TargetAppManager.tryRemoveSoftTarget(prefs, packageName)
            wasMarked -> TargetAppManager.tryRemoveTarget(prefs, packageName)
            softBlock -> TargetAppManager.tryAddSoftTarget(context, prefs, packageName)
            else -> TargetAppManager.tryAddTarget(context, prefs, packageName)
        }
        // The top bar's count is computed from this same set, so the title and the checkboxes
        // change in the same recomposition.
        marked = listed()
        if (!changed) {
            // Unmarking, and moving a hard mark to soft, loosen blocking and are refused outside
            // The Window.
            val verb = if (wasMarked) "unmark" else "mark"
            // Inside The Window the suffix is empty, giving e.g. "Couldn't unmark Maps". Outside
            // it, " outside " and VigCopy.THE_WINDOW are appended.
            val reason = if (MaintenanceWindow.isActive(prefs)) "" else " outside ${VigCopy.THE_WINDOW}"
            Toast.makeText(context, "Couldn't $verb $label$reason", Toast.LENGTH_SHORT).show()
        } else if (!wasMarked && packageName !in marked) {
            // tryAddTarget sends soft-only apps (messengers) to the soft list instead.
            Toast.makeText(context, "$label can only be soft-marked", Toast.LENGTH_SHORT).show()
        }
    }

    // The count in the title counts only packages in apps. A package that is marked in prefs but
    // filtered out of the list is not counted.
    val title = if (softBlock) VigCopy.SOFT_MARKS else VigCopy.MARKED_APPS
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$title (${apps.count { it.packageName in marked }})", fontWeight = FontWeight.Bold) },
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
                if (softBlock) {
                    "Soft marks get a hold before they open, but no tab or collection." +
                        " Marking takes effect at once; unmarking only in ${VigCopy.THE_WINDOW}."
                } else {
                    "Marked apps get the hold, tab, and vig." +
                        " Marking takes effect at once; unmarking only in ${VigCopy.THE_WINDOW}."
                },
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(16.dp),
            )
            // This happens when no launchable app survives the restriction filter.
            if (apps.isEmpty()) {
                Text(
                    "No apps to mark installed.",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            } else {
                LazyColumn {
                    // Keying by package name keeps each row's identity stable while marked
                    // changes.
                    items(apps, key = { it.packageName }) { app ->
                        val isMarked = app.packageName in marked
                        // The whole row is the toggle target. The Checkbox gets a null
                        // onCheckedChange, so it only mirrors isMarked, and a tap on it reaches
                        // the row's toggleable.
                        ListItem(
                            headlineContent = { Text(app.label) },
                            supportingContent = { Text(app.packageName) },
                            trailingContent = { Checkbox(checked = isMarked, onCheckedChange = null) },
                            modifier = Modifier.toggleable(
                                value = isMarked,
                                role = Role.Checkbox,
                                onValueChange = { toggle(app.packageName, app.label) },
                            ),
                        )
                        // A divider follows every row, including the last.
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
