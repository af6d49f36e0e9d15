/*
 * Holds one app's package name, label and icon for listing.
 */
package eu.lorvitro.util

import android.graphics.drawable.Drawable

data class LaunchableApp(
    val packageName: String,
    val label: String,
    val icon: Drawable?
)
