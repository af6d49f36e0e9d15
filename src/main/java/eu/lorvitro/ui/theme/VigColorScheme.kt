/*
 * Fixed set of selectable color schemes, each carrying an id, a display label and an emoji.
 */
package eu.lorvitro.ui.theme

/**
 * Selectable color scheme.
 */
enum class VigColorScheme(val id: String, val label: String, val emoji: String) {
    DARK("dark", "Dark", "🌑"),
    MIDNIGHT("midnight", "Midnight", "🌌"),
    PINK("pink", "Pink Pastel", "🌸"),
    LIGHT("light", "Light", "☀️");

    companion object {
        /**
         * Unknown ids fall back to DARK.
         */
        fun fromId(id: String): VigColorScheme = entries.firstOrNull { it.id == id } ?: DARK
    }
}
