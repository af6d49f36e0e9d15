/*
 * Builds the app's navigation graph, opening on setup or home depending on whether setup was
 * complete at first composition. Each screen gets callbacks that push a route or pop the back
 * stack. A coroutine tied to this composition checks setup once a second. When setup is no longer
 * complete, it wipes the back stack and shows setup.
 */
package eu.lorvitro.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import eu.lorvitro.ui.screens.AppPickerScreen
import eu.lorvitro.ui.screens.ExemptAppsScreen
import eu.lorvitro.ui.screens.HomeScreen
import eu.lorvitro.ui.screens.SetupScreen
import eu.lorvitro.ui.screens.SettingsScreen
import eu.lorvitro.ui.screens.VigAuditScreen

import eu.lorvitro.util.PermissionsHelper

import kotlinx.coroutines.delay

@Composable
fun BlockerNavHost(navController: NavHostController) {
    val context = LocalContext.current
    // Determine start destination on first composition only — not reactive to subsequent permission changes
    val startDestination = remember {
        if (PermissionsHelper.isSetupComplete(context)) "home" else "setup"
    }

    // Every second, send the user back to setup if it is no longer complete
    LaunchedEffect(Unit) {
        while (true) {
            val complete = PermissionsHelper.isSetupComplete(context)
            // Skipping the redirect while setup is already on top stops the loop from rebuilding
            // the setup screen every second.
            val onSetup = navController.currentBackStackEntry?.destination?.route == "setup"
            if (!complete && !onSetup) {
                // popUpTo(0) inclusive removes every entry, so pressing back cannot return to a
                // screen that needs completed setup.
                navController.navigate("setup") { popUpTo(0) { inclusive = true } }
            }
            delay(1000)
        }
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable("home") {
            HomeScreen(
                onNavigateToSettings = { navController.navigate("settings") },
                onNavigateToVigAudit = { navController.navigate("vig_audit") },
                onNavigateToAppPicker = { navController.navigate("app_picker") },
                onNavigateToSoftAppPicker = { navController.navigate("soft_app_picker") },
                onNavigateToExemptApps = { navController.navigate("exempt_apps") }
            )
        }
        composable("settings") {
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onNavigateToSetup = { navController.navigate("setup") }
            )
        }
        composable("vig_audit") {
            VigAuditScreen(onBack = { navController.popBackStack() })
        }
        composable("setup") {
            SetupScreen(onBack = {
                if (!navController.popBackStack()) {
                    navController.navigate("home") { popUpTo(0) { inclusive = true } }
                }
            })
        }
        composable("app_picker") {
            AppPickerScreen(onBack = { navController.popBackStack() })
        }
        composable("soft_app_picker") {
            // Same picker as app_picker under its own route, switched to soft blocking by the
            // flag.
            AppPickerScreen(onBack = { navController.popBackStack() }, softBlock = true)
        }
        composable("exempt_apps") {
            ExemptAppsScreen(onBack = { navController.popBackStack() })
        }
    }
}
