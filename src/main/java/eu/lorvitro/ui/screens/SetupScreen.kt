/*
 * Renders the mandatory permission wizard: three ordered steps (device administrator, battery
 * exemption with a device-category-specific confirmation, accessibility service), followed by a
 * grayscale status card. SetupScreen holds Compose state for every permission flag and refreshes
 * it from PermissionsHelper, BlockerPreferences and MaintenanceWindow in a one-second polling
 * loop, which also arms EnforcementDominance once setup is complete. Flags derived from that state
 * decide which steps are unlocked and which warning or confirmation cards appear. SetupItem draws
 * each step and turns Grant and Revoke taps into dialog state; the dialog's confirm button then
 * opens the matching system settings screen. Revoke buttons appear only while the maintenance
 * window is active, and leaving the screen is possible only once isSetupComplete is true.
 */
package eu.lorvitro.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import eu.lorvitro.data.BlockerPreferences
import eu.lorvitro.data.MaintenanceWindow
import eu.lorvitro.enforcement.EnforcementDominance
import eu.lorvitro.ui.components.VigButton
import eu.lorvitro.ui.components.VigCard
import eu.lorvitro.ui.components.VigHelpFaqLinks
import eu.lorvitro.ui.components.VigSmallTechShape
import eu.lorvitro.util.PermissionsHelper
import kotlinx.coroutines.delay

/**
 * Draws a confirmation checkbox whose checked value comes from a MutableState owned by the caller,
 * so the caller's other readers of that state see every change. Each toggle is also written to
 * BlockerPreferences, which makes the choice outlive this composition.
 */
@Composable
private fun SamsungNeverSleepingAppsSection(
    preferences: BlockerPreferences,
    state: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            "Samsung Never Sleeping Apps Required",
            style = MaterialTheme.typography.titleMedium,
        )

        Spacer(Modifier.height(8.dp))

        Text(
            "Samsung devices aggressively kill background apps. You MUST add The Vig to the 'Never sleeping apps' list to prevent the accessibility service from being killed in the background.",
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(12.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unchecking writes false to the preference as well, so a confirmation can be
            // withdrawn here and not only given.
            Checkbox(
                checked = state.value,
                onCheckedChange = {
                    // Update the UI state first, then persist the confirmation
                    state.value = it
                    preferences.samsungNeverSleepingAppsConfirmed = it
                },
            )

            Spacer(Modifier.width(8.dp))

            Text(
                "I have added The Vig to Never sleeping apps",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The preferences object is remembered, so it is built once for this composition and not on
    // every recomposition. It is built from the application context, so it does not hold onto the
    // activity.
    val prefs = remember { BlockerPreferences(context.applicationContext) }
    // The device category is computed once and is not re-polled, so every category-based branch
    // below stays fixed while the screen is shown.
    val deviceCategory = remember { PermissionsHelper.getDeviceCategory() }
    // These three flags start false and get real values only on the first tick of the polling
    // loop.
    var accessibility by remember { mutableStateOf(false) }
    var deviceAdmin by remember { mutableStateOf(false) }
    var battery by remember { mutableStateOf(false) }
    // The three grayscale flags are read synchronously so the first frame already shows the right
    // grayscale status. The other permission flags start false and only get real values on the
    // first poll tick, so for that first frame steps 1–3 show as not granted.
    // Held as MutableState objects as well, so the grayscale section below reads the same states.
    val grayscalePermState = remember { mutableStateOf(PermissionsHelper.isGrayscalePermissionGranted(context)) }
    val grayscaleEnforcedState = remember { mutableStateOf(PermissionsHelper.isGrayscaleEnforced(context)) }
    val manualGrayscaleState = remember { mutableStateOf(PermissionsHelper.requiresManualGrayscaleSetup(context)) }
    // Delegated vars over the same MutableState objects. Writes from the polling loop therefore
    // land in the states that are handed to SetupScreenContent further down, and no second copy is
    // needed.
    var grayscalePerm by grayscalePermState
    var grayscaleEnforced by grayscaleEnforcedState
    var manualGrayscale by manualGrayscaleState
    // Starts false, so Revoke buttons stay hidden until the first poll has asked MaintenanceWindow
    // whether the window is active.
    var isWindowOpen by remember { mutableStateOf(false) }

    // Confirmation flags are seeded synchronously from preferences, unlike the permission flags. A
    // device that was already confirmed therefore shows no instruction card even on the first
    // frame.
    var xiaomiAutostartConfirmed by remember { mutableStateOf(prefs.xiaomiAutostartConfirmed) }
    var samsungNeverSleepingAppsConfirmed by remember { mutableStateOf(prefs.samsungNeverSleepingAppsConfirmed) }
    var unsupportedDeviceInstructionsConfirmed by remember { mutableStateOf(prefs.unsupportedDeviceInstructionsConfirmed) }

    // null means no dialog is shown; values 1 to 3 select which step's explanation or revoke
    // dialog is open. The two values are independent, so both dialogs could be set at the same
    // time.
    var explanationStep by remember { mutableStateOf<Int?>(null) }
    var revokeStep by remember { mutableStateOf<Int?>(null) }

    // Read directly instead of being held in state. It is re-evaluated only when something
    // recomposes the screen, which happens when the polling loop writes a flag whose value
    // changed.
    val isSetupComplete = PermissionsHelper.isSetupComplete(context)

    // Block back navigation during setup
    BackHandler(enabled = !isSetupComplete) {
    }

    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves. Writing an unchanged value to a Compose state does not trigger
    // recomposition, so a steady state costs one round of permission checks per second and no
    // redraw.
    LaunchedEffect(Unit) {
        while (true) {
            accessibility = PermissionsHelper.isAccessibilityEnabled(context)
            deviceAdmin = PermissionsHelper.isDeviceAdminActive(context)
            battery = PermissionsHelper.isBatteryOptimizationIgnored(context)
            grayscalePerm = PermissionsHelper.isGrayscalePermissionGranted(context)
            grayscaleEnforced = PermissionsHelper.isGrayscaleEnforced(context)
            manualGrayscale = PermissionsHelper.requiresManualGrayscaleSetup(context)
            // The maintenance window decides whether Revoke buttons are offered. Because it is
            // polled here, an open window shows them within about a second and a closing window
            // hides them just as fast.
            isWindowOpen = MaintenanceWindow.isActive(prefs)
            
            // Confirmations are reread from preferences on every tick. A value written by another
            // screen or component through the same preferences therefore shows up here without a
            // restart.
            xiaomiAutostartConfirmed = prefs.xiaomiAutostartConfirmed
            samsungNeverSleepingAppsConfirmed = prefs.samsungNeverSleepingAppsConfirmed
            unsupportedDeviceInstructionsConfirmed = prefs.unsupportedDeviceInstructionsConfirmed
            
            // Checked again rather than taken from the flags above, and called on every tick while
            // setup is complete, so the arm call repeats once per second for as long as this
            // screen stays open.
            if (PermissionsHelper.isSetupComplete(context)) {
                EnforcementDominance.armIfSetupComplete(context)
            }
            delay(1000)
        }
    }
    
    // Step 1 counts as ready only when the battery exemption is granted and, for the three named
    // categories, the matching manual confirmation is also given. For example, SAMSUNG with
    // battery true and the never-sleeping confirmation false gives false, so step 3 stays locked
    // and the instruction card below stays visible.
    val isBatteryReady = when (deviceCategory) {
        PermissionsHelper.DeviceCategory.SAMSUNG -> battery && samsungNeverSleepingAppsConfirmed
        PermissionsHelper.DeviceCategory.XIAOMI -> battery && xiaomiAutostartConfirmed
        PermissionsHelper.DeviceCategory.UNSUPPORTED -> battery && unsupportedDeviceInstructionsConfirmed
        else -> battery
    }
    
    // Step 2 in the UI is the battery item, and it unlocks once device admin is active.
    val step2Unlocked = deviceAdmin
    // Step 3 (Accessibility) unlocks only after BOTH Step 1 and Step 2.
    val step3Unlocked = isBatteryReady && deviceAdmin
    // True when the accessibility service is already on but setup as a whole is not complete, for
    // example if it was enabled before the battery confirmation was given.
    val accessibilityEarly = accessibility && !isSetupComplete

    if (explanationStep != null) {
        // Delegated state cannot be smart-cast, so the value is copied once. The confirm lambda
        // then keeps acting on this step even after it sets explanationStep back to null.
        val step = explanationStep!!
        // The UNSUPPORTED category gets its own title, but the message below sends it to the
        // generic battery text because that when has no UNSUPPORTED branch.
        val title = when (step) {
            1 -> "Device Administrator"
            2 -> when (deviceCategory) {
                PermissionsHelper.DeviceCategory.SAMSUNG -> "Samsung: Never Sleeping Apps"
                PermissionsHelper.DeviceCategory.XIAOMI -> "Xiaomi: Autostart Settings"
                PermissionsHelper.DeviceCategory.UNSUPPORTED -> "Unsupported Device: Battery Warning"
                else -> "Battery Optimization"
            }
            3 -> "Accessibility Service"
            else -> ""
        }
        val message = when (step) {
            1 -> {
                // The extra note is added only for the XIAOMI category; for every other category
                // it is empty.
                val xiaomiWarning = if (deviceCategory == PermissionsHelper.DeviceCategory.XIAOMI) {
                    "\n\nNote: Xiaomi will show a 10-second warning screen. This is normal; please wait for the countdown to finish and confirm."
                } else ""
                "This permission protects the app from instant deletion. It makes it harder to uninstall the app when you are locked out or under enforcement. We need this to hold you to your blocking rules.$xiaomiWarning\n\nTo continue: Click \"Agree & Continue\" below, then activate \"The Vig\" on the Device Admin screen."
            }
            2 -> when (deviceCategory) {
                PermissionsHelper.DeviceCategory.SAMSUNG -> "Samsung devices aggressively kill background apps. To keep the blocker running, you must add The Vig to the 'Never sleeping apps' list.\n\nTo continue: Click \"Agree & Continue\" below, then add The Vig to the never sleeping apps list."
                PermissionsHelper.DeviceCategory.XIAOMI -> "Xiaomi MIUI/HyperOS aggressively stops accessibility services. To keep the blocker active, you MUST enable Autostart for The Vig.\n\nTo continue: Click \"Agree & Continue\" below, find The Vig, and enable its Autostart permission."
                else -> "Android's operating system often stops background apps to save battery. To ensure our blocking rules remain active, you must exempt The Vig from battery optimization.\n\nTo continue: Click \"Agree & Continue\" below, then select \"Allow\" to exempt The Vig from battery optimization."
            }
            3 -> "This service is the core of The Vig. It is required to detect when you launch marked apps and enforce the countdowns. It also prevents you from force-stopping or disabling the blocker.\n\nTo continue: Click \"Agree & Continue\" below, find \"The Vig\" under downloaded/installed services, and switch it ON."
            else -> ""
        }
        // Dismissing by tapping outside or by pressing back clears explanationStep just as Cancel
        // does. The confirm button clears it before launching settings, so the dialog is gone when
        // the user returns.
        AlertDialog(
            onDismissRequest = { explanationStep = null },
            confirmButton = {
                TextButton(onClick = {
                    explanationStep = null
                    when (step) {
                        1 -> PermissionsHelper.openDeviceAdminSettings(context)
                        // Granting step 2 goes through requestBatteryOptimizationExemption, while
                        // the revoke dialog for the same step calls
                        // openBatteryOptimizationSettings instead.
                        2 -> PermissionsHelper.requestBatteryOptimizationExemption(context)
                        3 -> PermissionsHelper.openAccessibilitySettings(context)
                    }
                }) { Text("Agree & Continue") }
            },
            dismissButton = {
                TextButton(onClick = { explanationStep = null }) { Text("Cancel") }
            },
            title = { Text(title) },
            text = { 
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    Text(message)
                    // Only the accessibility explanation carries the restricted-settings card and
                    // the extra content under it.
                    if (step == 3) {
                        Spacer(Modifier.height(16.dp))
                        VigCard(
                            Modifier.fillMaxWidth(),
                            colors =
                                CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.errorContainer,
                                ),
                        ) {
                            Text(
                                "NOTE: On Android 13+, if the switch is grayed out, you must first go to App Info (Long-press The Vig in Launcher > App Info), tap the three dots (⋮), and select 'Allow restricted settings'.",
                                modifier = Modifier.padding(20.dp),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onErrorContainer
                            )
                            SetupScreenRestrictedContent(context)
                        }
                    }
                }
            }
        )
    }

    // Mirrors the explanation dialog: the step is copied out for the same smart-cast reason, and
    // confirming clears the state before opening the settings screen where the user can turn the
    // permission off.
    if (revokeStep != null) {
        val step = revokeStep!!
        val title = when (step) {
            1 -> "Deactivate Device Administrator?"
            2 -> "Restore Battery Optimization?"
            3 -> "Disable Accessibility Service?"
            else -> ""
        }
        val message = when (step) {
            1 -> "Deactivating Device Administrator will remove uninstall protection. This will degrade the blocker experience by making it easy to uninstall the app when under enforcement. Are you sure you want to deactivate it?"
            2 -> "Enabling battery optimization for The Vig means Android may kill the blocker in the background. This will degrade the blocker experience and make enforcement unreliable. Are you sure you want to optimize?"
            3 -> "Disabling the Accessibility Service will stop all app monitoring, countdowns, and blocking features. The blocker will be completely offline. Are you sure you want to disable it?"
            else -> ""
        }
        AlertDialog(
            onDismissRequest = { revokeStep = null },
            confirmButton = {
                TextButton(onClick = {
                    revokeStep = null
                    when (step) {
                        1 -> PermissionsHelper.openDeviceAdminSettings(context)
                        // Revoking the battery step opens the optimization settings list instead
                        // of sending the exemption request used for granting.
                        2 -> PermissionsHelper.openBatteryOptimizationSettings(context)
                        3 -> PermissionsHelper.openAccessibilitySettings(context)
                    }
                }) { Text("Proceed to Settings") }
            },
            dismissButton = {
                TextButton(onClick = { revokeStep = null }) { Text("Cancel") }
            },
            title = { Text(title) },
            text = { Text(message) }
        )
    }

    // The top bar shows Back only after completion. Together with the BackHandler above, which
    // swallows the system back gesture while setup is incomplete, this leaves no way out of the
    // wizard until isSetupComplete is true.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Setup") },
                navigationIcon = {
                    if (isSetupComplete) {
                        TextButton(onClick = onBack) { Text("\u2190 Back") }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Permissions Required", style = MaterialTheme.typography.headlineMedium)
            Text(
                "All permissions are mandatory. Without these permissions, The Vig cannot enforce your blocking rules or protect itself from deletion. The app will remain locked to this setup wizard and block access until setup is fully complete.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error
            )

            VigHelpFaqLinks()

            VigCard(
                Modifier.fillMaxWidth(),
                colors =
                    CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                    ),
            ) {
                // Both branches append the same sentence; once setup is complete it is also
                // underlined, otherwise it is only bold.
                val s = buildAnnotatedString {
                    append("Once all permissions are granted, the app dashboard, marked apps list, and settings will unlock.\n\n")
                    if (isSetupComplete) {
                        withStyle(
                            SpanStyle(
                                color = MaterialTheme.colorScheme.onTertiaryContainer,
                                fontWeight = FontWeight.Bold,
                                textDecoration = TextDecoration.Underline,
                            ),
                        ) {
                            append("Take note of The Vig settings on this Accessibility page.")
                        }
                    } else {
                        withStyle(
                            SpanStyle(
                                color = MaterialTheme.colorScheme.onTertiaryContainer,
                                fontWeight = FontWeight.Bold,
                            ),
                        ) {
                            append("Take note of The Vig settings on this Accessibility page.")
                        }
                    }
                }
                Text(
                    s, 
                    modifier = Modifier.padding(20.dp), 
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onTertiaryContainer
                )
            }

            // Shown only in the window where accessibility is on but the other requirements are
            // not yet met. It disappears once setup completes.
            if (accessibilityEarly) {
                VigCard(
                    Modifier.fillMaxWidth(),
                    colors =
                        CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.error,
                        ),
                ) {
                    Text(
                        "CRITICAL WARNING: Turning off 'The Vig' in Accessibility Settings will degrade the blocker, disable all protection, and prevent enforcement until re-enabled. Do NOT switch it off, EVER!",
                        modifier = Modifier.padding(20.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onError
                    )
                }
            }

            // This check uses the raw battery flag, not isBatteryReady. A SAMSUNG device with the
            // exemption granted but no never-sleeping confirmation still shows this warning while
            // accessibility is off.
            if (!accessibility && deviceAdmin && battery) {
                VigCard(
                    Modifier.fillMaxWidth(),
                    colors =
                        CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.error,
                        ),
                ) {
                    Text(
                        "CRITICAL WARNING: Turning off The Vig lifetime protection\" in App Info / Advanced can cause severe commitment penalties since the app can be uninstalled without protection. If it is already turned off, open App Info from the launcher, select Advanced, and turn The Vig lifetime protection back ON, or uninstalling the app can cause severe commitment penalties because the app can be uninstalled without protection.",
                        modifier = Modifier.padding(20.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onError
                    )
                }
            }

            // A single flag gates revocation for all three steps, so Revoke is offered only while
            // MaintenanceWindow reports an open window.
            val canRevokeGeneral = isWindowOpen
            // Step 1 is always unlocked, so it needs no lockedReason and passes null.
            SetupItem(
                1,
                "Device Administrator",
                "Disables one-tap uninstall.",
                deviceAdmin,
                true,
                null,
                canRevokeGeneral,
                { explanationStep = 1 },
                { revokeStep = 1 },
            )
            val battDesc = when (deviceCategory) {
                PermissionsHelper.DeviceCategory.SAMSUNG -> "Samsung: Exempt from battery optimization by adding to 'Never sleeping apps'."
                PermissionsHelper.DeviceCategory.XIAOMI -> "Xiaomi: Exempt from battery optimization and enable Autostart."
                PermissionsHelper.DeviceCategory.UNSUPPORTED -> "Unsupported: Exempt from battery optimization and configure background settings."
                else -> "Prevents Android from killing the accessibility service."
            }
            // Unlocked by step2Unlocked, meaning device admin must be active first. Its Granted
            // state reflects only the raw battery exemption, not the category confirmation.
            SetupItem(2, "Battery Optimization", battDesc, battery, step2Unlocked, "Complete Step 1 first", canRevokeGeneral, { explanationStep = 2 }, { revokeStep = 2 })

            // Category cards appear only while the battery step is unlocked and not yet ready, and
            // each card also needs its own confirmation to be missing. For example, XIAOMI with
            // autostart confirmed but battery false shows no card here; the user still has to
            // grant the battery step.
            if (step2Unlocked && !isBatteryReady) {
                if (deviceCategory == PermissionsHelper.DeviceCategory.SAMSUNG && !samsungNeverSleepingAppsConfirmed) {
                    VigCard(
                        Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                    ) {
                        Column(modifier = Modifier.padding(20.dp)) {
                            Text(
                                "Samsung Instructions: Go to Settings > Battery and device care > Battery (on the main page, NOT in advanced options) > Background usage limits > Never sleeping apps > Add The Vig.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSecondaryContainer
                            )
                            Spacer(Modifier.height(12.dp))
                            // The preference is written first and local state is set right after.
                            // The card then vanishes on this frame instead of waiting for the next
                            // poll to read the preference back.
                            VigButton(
                                onClick = {
                                    prefs.samsungNeverSleepingAppsConfirmed = true
                                    samsungNeverSleepingAppsConfirmed = true
                                },
                                shape = VigSmallTechShape,
                            ) {
                                Text("I have added The Vig")
                            }
                        }
                    }
                }

                if (deviceCategory == PermissionsHelper.DeviceCategory.XIAOMI && !xiaomiAutostartConfirmed) {
                    VigCard(
                        Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                    ) {
                        Column(modifier = Modifier.padding(20.dp)) {
                            Text(
                                "MANDATORY XIAOMI SETTING: To keep the blocker running, you MUST enable Autostart for The Vig. Go to Autostart settings, find The Vig, and turn the switch ON.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSecondaryContainer
                            )
                            Spacer(Modifier.height(12.dp))
                            VigButton(
                                onClick = {
                                    prefs.xiaomiAutostartConfirmed = true
                                    xiaomiAutostartConfirmed = true
                                },
                                shape = VigSmallTechShape,
                            ) {
                                Text("I have enabled Autostart")
                            }
                        }
                    }
                }

                if (deviceCategory == PermissionsHelper.DeviceCategory.UNSUPPORTED && !unsupportedDeviceInstructionsConfirmed) {
                    // Read inside the branch; it is used only by this card's link handler.
                    val uriHandler = LocalUriHandler.current
                    val faqUrl = "https://docs.example/os-readme"
                    VigCard(
                        Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                    ) {
                        val linkStyle = SpanStyle(
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            textDecoration = TextDecoration.Underline
                        )
                        val text = buildAnnotatedString {
                            append("WARNING: We do not officially support your device's OEM system. Accessibility services may be killed by the OS, preventing enforcement.\n\nTo prevent your device from stopping accessibility services and solve common issues (battery, autolock triggers, forcestop), see our ")
                            // Each link span is wrapped in a tagged annotation so the click
                            // handler can tell from a character offset which link was hit. Every
                            // push is closed by pop so that plain text after it stays untagged.
                            pushStringAnnotation(tag = "OS_README", annotation = "readme")
                            withStyle(linkStyle) {
                                append("OS-wise README")
                            }
                            pop()
                            append("\n\n")
                            pushStringAnnotation(tag = "FAQ", annotation = "faq")
                            withStyle(linkStyle) {
                                append("View FAQ")
                            }
                            pop()
                            append("\nYou must acknowledge this to bypass the setup block.")
                        }
                        Column(modifier = Modifier.padding(20.dp)) {
                            // onClick receives the character offset of the tap. Querying
                            // annotations with start and end both set to that offset returns only
                            // those covering that character, so taps on plain text match neither
                            // tag and do nothing.
                            ClickableText(
                                text = text,
                                style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onErrorContainer),
                                onClick = { offset ->
                                    text.getStringAnnotations(tag = "OS_README", start = offset, end = offset).firstOrNull()?.let {
                                        uriHandler.openUri(faqUrl)
                                    }
                                    text.getStringAnnotations(tag = "FAQ", start = offset, end = offset).firstOrNull()?.let {
                                        uriHandler.openUri(faqUrl)
                                    }
                                }
                            )
                            Spacer(Modifier.height(12.dp))
                            // Acknowledging writes the preference and local state together. For
                            // the UNSUPPORTED category this confirmation is what lets
                            // isBatteryReady become true once battery is also granted.
                            VigButton(
                                onClick = {
                                    prefs.unsupportedDeviceInstructionsConfirmed = true
                                    unsupportedDeviceInstructionsConfirmed = true
                                },
                                shape = VigSmallTechShape,
                            ) {
                                Text("I understand")
                            }
                        }
                    }
                }
            }

            // Unlocked only when step3Unlocked holds, so the category confirmation must be given
            // even after battery and device admin are granted.
            SetupItem(
                3,
                "Accessibility Service",
                "Enable last — blocks uninstall, force stop, and accessibility disable for The Vig.",
                accessibility,
                step3Unlocked,
                "Complete Steps 1\u20132 first",
                canRevokeGeneral,
                { explanationStep = 3 },
                { revokeStep = 3 }
            )
            
            // Shown only once PermissionsHelper reports setup complete; its button calls the same
            // onBack as the top-bar Back button.
            if (isSetupComplete) {
                VigCard(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary),
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text("Setup finished", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onPrimary)
                        Text(
                            "All permissions are granted. You can safely return to the dashboard now or manage later via settings.",
                            style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onPrimary)
                        )
                        Spacer(Modifier.height(12.dp))
                        VigButton(
                            onClick = onBack,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.onPrimary,
                                contentColor = MaterialTheme.colorScheme.primary,
                            ),
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = VigSmallTechShape,
                        ) {
                            Text("Return to dashboard")
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            VigCard(Modifier.fillMaxWidth()) {
                // Enforced takes precedence over manual setup. For example, permission true,
                // enforced false and manual true gives "manual setup needed", while enforced true
                // shows "active" whatever manual is.
                val statusText = if (grayscalePerm) {
                    if (grayscaleEnforced) {
                        "Grayscale: Granted (active)"
                    } else if (manualGrayscale) {
                        "Grayscale: Granted (manual setup needed)"
                    } else {
                        "Grayscale: Granted (waiting for device to apply)"
                    }
                } else {
                    "Grayscale: Not granted"
                }
                Text(statusText, style = MaterialTheme.typography.bodySmall)
                // The manual steps or the adb grant command, with its own status.
                val grayscaleSetup = remember(context) {
                    // Built once per context by remember and then invoked on every recomposition.
                    // It receives the same MutableState objects the polling loop writes, so it
                    // sees fresh grayscale values without being rebuilt.
                    SetupScreenContent(context, manualGrayscaleState, grayscaleEnforcedState, grayscalePermState)
                }
                grayscaleSetup()
            }
            VigCard(Modifier.fillMaxWidth()) {
                Text("Status: all must be Granted to finish setup.", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Draws one wizard step and decides its label, colors and single action button from granted,
 * unlocked and isWindowOpen. granted outranks locked: a step granted while still locked, such as
 * battery granted before device admin, shows "Granted" with normal colors.
 */
@Composable private fun SetupItem(
    step: Int,
    title: String,
    description: String,
    granted: Boolean,
    unlocked: Boolean,
    lockedReason: String?,
    isWindowOpen: Boolean,
    onGrant: () -> Unit,
    onRevoke: () -> Unit,
) {
    // The card is dimmed only when the step is neither unlocked nor granted.
    VigCard(
        Modifier.fillMaxWidth(),
        colors =
            if (unlocked || granted) CardDefaults.cardColors()
            else CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.6f),
            ),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Step $step — $title", style = MaterialTheme.typography.labelLarge)
                Text(description, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
                Text(
                    when {
                        granted -> "Granted"
                        // When a locked step has no reason, the label falls back to "Locked",
                        // which is the case for step 1's null reason if it were ever locked.
                        !unlocked -> lockedReason ?: "Locked"
                        else -> "Not granted"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 4.dp),
                    color = when {
                        granted -> MaterialTheme.colorScheme.primary
                        !unlocked -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                        else -> MaterialTheme.colorScheme.error
                    },
                )
            }
            // At most one button is shown. Grant appears for an unlocked step that is not granted,
            // and Revoke for a granted step while the window is open. A granted step outside the
            // window, or a locked step, shows no button.
            if (!granted && unlocked) {
                VigButton(
                    onClick = onGrant,
                    shape = VigSmallTechShape,
                ) {
                    Text("Grant")
                }
            } else if (granted && isWindowOpen) {
                VigButton(
                    onClick = onRevoke,
                    shape = VigSmallTechShape,
                ) {
                    Text("Revoke")
                }
            }
        }
    }
}
