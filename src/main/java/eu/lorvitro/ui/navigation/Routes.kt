/*
 * Constant route strings for navigation; all seven values are distinct, so each can name one
 * destination.
 */
package eu.lorvitro.ui.navigation

object Routes {
    const val SETUP = "setup"
    const val HOME = "home"
    const val APP_PICKER = "app_picker"
    const val SOFT_APP_PICKER = "soft_app_picker"
    const val EXEMPT_APPS = "exempt_apps"
    const val SETTINGS = "settings"
    const val VIG_AUDIT = "vig_audit"
}
