package eu.lorvitro

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.BlockerState
import eu.lorvitro.data.GoldenPass
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.launch.BlockerIntents
import eu.lorvitro.ui.components.GrayscaleSetupHarassmentDialog
import eu.lorvitro.ui.components.MaintenanceBypassHintDialog
import eu.lorvitro.ui.navigation.BlockerNavHost
import eu.lorvitro.ui.navigation.Routes
import eu.lorvitro.ui.theme.VigColorScheme
import eu.lorvitro.ui.theme.VigTheme
import eu.lorvitro.util.PermissionsHelper
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay

/**
 * The launcher activity: the app's screens under [VigTheme], and what the service, the pass
 * controller and the notification ask of it through [BlockerIntents] extras. Those intents come with
 * CLEAR_TOP|SINGLE_TOP, so a running instance gets them in [onNewIntent].
 */
class MainActivity : ComponentActivity() {

    /** The screens' controller, set once the content is composed. */
    internal var navController: NavHostController? = null

    /** Bumped by each navigate_home request; the composition navigates when it changes. */
    private var homeRequests by mutableIntStateOf(0)

    /** Blocked package and the time of its kick, while the bypass hint is to be shown. */
    private var bypassHint by mutableStateOf<Pair<String, Long>?>(null)

    /** What a pass left when it ended, while that is to be shown. */
    private var passEnded by mutableStateOf<PassEnded?>(null)

    private class PassEnded(val atMs: Long, val passesRemaining: Int, val lockoutMs: Long)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity still holds the intent it was started with; its extras were handled.
        if (savedInstanceState == null) readExtras(intent)
        val prefs = BlockerPreferences(applicationContext)
        // Grayscale that the app cannot switch on itself is asked for at startup, while the rules
        // want it on (the same conditions under which the service protects grayscale).
        val now = System.currentTimeMillis()
        val grayscaleRequired = PermissionsHelper.requiresManualGrayscaleSetup(this) &&
            !PermissionsHelper.isGrayscaleEnforced(this) &&
            PermissionsHelper.isSetupComplete(this) &&
            prefs.grayscaleEnabled &&
            prefs.enforcementArmed &&
            !prefs.pendingReinstate &&
            !prefs.isFullDisableActive(now) &&
            !MaintenanceWindow.isActive(prefs, now) &&
            !GoldenPass.isActive(prefs, now)
        setContent {
            var scheme by remember { mutableStateOf(VigColorScheme.fromId(prefs.colorScheme)) }
            // Settings stores the choice in prefs; re-read it so a switch recolours the app.
            LaunchedEffect(Unit) {
                while (true) {
                    scheme = VigColorScheme.fromId(prefs.colorScheme)
                    delay(500)
                }
            }
            VigTheme(scheme = scheme) {
                val controller = rememberNavController()
                navController = controller
                BlockerNavHost(controller)
                LaunchedEffect(homeRequests) {
                    if (homeRequests > 0 && controller.currentDestination?.route != Routes.HOME) {
                        controller.navigate(Routes.HOME) { popUpTo(0) { inclusive = true } }
                    }
                }
                var showGrayscalePrompt by remember { mutableStateOf(grayscaleRequired) }
                if (showGrayscalePrompt) {
                    GrayscaleSetupHarassmentDialog(onResolved = { showGrayscalePrompt = false })
                }
                bypassHint?.let { (blockedPackage, _) ->
                    MaintenanceBypassHintDialog(blockedPackage = blockedPackage, onDismiss = { bypassHint = null })
                }
                passEnded?.let { ended ->
                    AlertDialog(
                        onDismissRequest = { passEnded = null },
                        confirmButton = { TextButton(onClick = { passEnded = null }) { Text("OK") } },
                        title = { Text("Pass ended") },
                        text = {
                            Text(
                                "Your pass ended at " +
                                    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ended.atMs)) +
                                    ". Passes left today: ${ended.passesRemaining}. " +
                                    if (ended.lockoutMs > 0) {
                                        "Collection owed: ${BlockerState.formatDurationMs(ended.lockoutMs)}."
                                    } else {
                                        "Nothing owed."
                                    }
                            )
                        },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readExtras(intent)
    }

    private fun readExtras(intent: Intent?) {
        if (intent == null) return
        if (intent.getBooleanExtra(BlockerIntents.EXTRA_NAVIGATE_HOME, false)) homeRequests++
        intent.getStringExtra(BlockerIntents.EXTRA_TOAST_MESSAGE)?.let {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
        intent.getStringExtra(BlockerIntents.EXTRA_BYPASS_BLOCKED_PACKAGE)?.let {
            bypassHint = it to intent.getLongExtra(BlockerIntents.EXTRA_BYPASS_HINT_AT_MS, System.currentTimeMillis())
        }
        if (intent.getBooleanExtra(BlockerIntents.EXTRA_PASS_ENDED, false)) {
            passEnded = PassEnded(
                atMs = intent.getLongExtra(BlockerIntents.EXTRA_PASS_ENDED_AT_MS, System.currentTimeMillis()),
                passesRemaining = intent.getIntExtra(BlockerIntents.EXTRA_PASSES_REMAINING, 0),
                lockoutMs = intent.getLongExtra(BlockerIntents.EXTRA_PASS_LOCKOUT_MS, 0L),
            )
        }
    }
}
