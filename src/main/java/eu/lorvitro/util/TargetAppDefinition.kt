/*
 * Pairs a package name with the name shown for it.
 */
package eu.lorvitro.util

data class TargetAppDefinition(
    val packageName: String,
    val displayName: String
)
