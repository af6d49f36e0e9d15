/*
 * Defines four Material 3 palettes (dark, midnight, light and pink), each paired with a solid
 * backdrop color and a faint diagonal gradient, plus shared monospace typography and
 * square-cornered shapes. VigTheme picks the palette, backdrop and gradient that match a
 * VigColorScheme value and installs the palette, typography and shapes through MaterialTheme. It
 * then paints a full-screen Surface in the backdrop color, layers the gradient over it, and draws
 * the caller's content on top. Every palette sets background to Transparent, so screens that fill
 * with the theme's background color let the painted backdrop and gradient show through.
 */
package eu.lorvitro.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** App palettes — hard-edged shapes, mono glyphs, tinted background gradients. */

val DarkInk = Color(0xFF0E1218)
val DarkSlate = Color(0xFF1A2028)
val DarkLine = Color(0xFF2D333D)
val DarkMuted = Color(0xFF9199A5)
val DarkPaper = Color(0xFFEEF2F9)
val DarkAccent = Color(0xFFF97C3D)
val DarkDanger = Color(0xFFEE343B)

/**
 * The container roles reuse DarkAccent with a lower alpha byte: 0x28 (40 of 255, about 16%) for
 * secondaryContainer and 0x1A (26 of 255, about 10%) for tertiaryContainer. Tinted chips therefore
 * blend with whatever lies beneath them instead of covering it.
 */
private val DarkColorScheme = darkColorScheme(
    primary = DarkAccent,
    onPrimary = DarkInk,
    secondary = DarkSlate,
    onSecondary = DarkPaper,
    secondaryContainer = Color(0x28F97C3D),
    onSecondaryContainer = DarkPaper,
    tertiary = DarkAccent,
    onTertiary = DarkInk,
    tertiaryContainer = Color(0x1AF97C3D),
    onTertiaryContainer = DarkPaper,
    background = Color.Transparent,
    onBackground = DarkPaper,
    surface = DarkSlate,
    onSurface = DarkPaper,
    surfaceVariant = DarkSlate,
    onSurfaceVariant = DarkMuted,
    error = DarkDanger,
    onError = Color.White,
    errorContainer = Color(0x1AEE343B),
    onErrorContainer = DarkPaper,
    outline = DarkLine,
)

/**
 * Brush.linearGradient with no start or end runs from the top-left corner to the bottom-right.
 * Here that means accent at 24% opacity, clear in the middle, then danger at 12%, all drawn over
 * the DarkInk backdrop.
 */
private val DarkGradient = Brush.linearGradient(
    colors = listOf(
        DarkAccent.copy(alpha = 0.24f),
        Color.Transparent,
        DarkDanger.copy(alpha = 0.12f)
    )
)

val MidInk = Color(0xFF05080F)
val MidSlate = Color(0xFF10152A)
val MidLine = Color(0xFF1E2440)
val MidMuted = Color(0xFF8A8FB5)
val MidPaper = Color(0xFFE8E8FF)
val MidAccent = Color(0xFF9B6FD4)
val MidDanger = Color(0xFFEF5350)

/**
 * Uses the same role mapping as the dark palette, filled from the Mid* values. The container tints
 * again reuse the accent and danger colors at alpha bytes 0x28 and 0x1A.
 */
private val MidnightColorScheme = darkColorScheme(
    primary = MidAccent,
    onPrimary = MidInk,
    secondary = MidSlate,
    onSecondary = MidPaper,
    secondaryContainer = Color(0x289B6FD4),
    onSecondaryContainer = MidPaper,
    tertiary = MidAccent,
    onTertiary = MidInk,
    tertiaryContainer = Color(0x1A9B6FD4),
    onTertiaryContainer = MidPaper,
    background = Color.Transparent,
    onBackground = MidPaper,
    surface = MidSlate,
    onSurface = MidPaper,
    surfaceVariant = MidSlate,
    onSurfaceVariant = MidMuted,
    error = MidDanger,
    onError = Color.White,
    errorContainer = Color(0x1AEF5350),
    onErrorContainer = MidPaper,
    outline = MidLine,
)

/**
 * Gives the accent slightly more weight than the dark gradient does (28% against 24%) and the
 * danger end slightly less (10% against 12%).
 */
private val MidnightGradient = Brush.linearGradient(
    colors = listOf(
        MidAccent.copy(alpha = 0.28f),
        Color.Transparent,
        MidDanger.copy(alpha = 0.10f)
    )
)

/* Light Colors */
val LightBg = Color(0xFFF4F6FB)
val LightSurface = Color(0xFFFFFFFF)
val LightLine = Color(0xFFDDE1ED)
val LightMuted = Color(0xFF5A6070)
val LightInk = Color(0xFF1A1D26)
val LightAccent = Color(0xFFE64A19)
val LightDanger = Color(0xFFC62828)

/**
 * Here secondary is the plain surface color rather than a tint. surfaceVariant is LightBg, the
 * same color VigTheme paints as the backdrop, so variant surfaces merge with the page.
 */
private val LightColorScheme = lightColorScheme(
    primary = LightAccent,
    onPrimary = Color.White,
    secondary = LightSurface,
    onSecondary = LightInk,
    secondaryContainer = Color(0x1AE64A19),
    onSecondaryContainer = LightInk,
    tertiary = LightAccent,
    onTertiary = Color.White,
    tertiaryContainer = Color(0x0DE64A19),
    onTertiaryContainer = LightInk,
    background = Color.Transparent,
    onBackground = LightInk,
    surface = LightSurface,
    onSurface = LightInk,
    surfaceVariant = LightBg,
    onSurfaceVariant = LightMuted,
    error = LightDanger,
    onError = Color.White,
    errorContainer = Color(0x1AC62828),
    onErrorContainer = LightInk,
    outline = LightLine,
)

/**
 * Uses far lower alphas than the dark gradients (8% and 4%), presumably so the tint stays subtle
 * on a pale backdrop.
 */
private val LightGradient = Brush.linearGradient(
    colors = listOf(
        LightAccent.copy(alpha = 0.08f),
        Color.Transparent,
        LightDanger.copy(alpha = 0.04f)
    )
)

/* Pink Colors */
val PinkBg = Color(0xFFFFF0F5)
val PinkSurface = Color(0xFFFFFFFF)
val PinkLine = Color(0xFFEEBBCC)
val PinkMuted = Color(0xFF9E7080)
val PinkInk = Color(0xFF3D0020)
val PinkAccent = Color(0xFFD63384)
val PinkDanger = Color(0xFFC62828)

/**
 * The only palette that sets primaryContainer and onPrimaryContainer; the other three leave those
 * roles to the library defaults. Its secondary, tertiary and container roles are separate opaque
 * colors rather than alpha copies of the accent.
 */
private val PinkColorScheme = lightColorScheme(
    primary = PinkAccent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD6E7),
    onPrimaryContainer = PinkInk,
    secondary = Color(0xFFEC407A),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFD6E7),
    onSecondaryContainer = PinkInk,
    tertiary = Color(0xFFF06292),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFCDD2),
    onTertiaryContainer = PinkInk,
    background = Color.Transparent,
    onBackground = PinkInk,
    surface = PinkSurface,
    onSurface = PinkInk,
    surfaceVariant = PinkBg,
    onSurfaceVariant = PinkMuted,
    error = PinkDanger,
    onError = Color.White,
    errorContainer = Color(0xFFFFCDD2),
    onErrorContainer = PinkInk,
    outline = PinkLine,
)

/**
 * The end stop is a literal color at 6% alpha rather than one of the Pink values above.
 */
private val PinkGradient = Brush.linearGradient(
    colors = listOf(
        PinkAccent.copy(alpha = 0.10f),
        Color.Transparent,
        Color(0xFFF48FB1).copy(alpha = 0.06f)
    )
)

/**
 * Only five text styles are overridden, all monospace. Any other style, such as titleMedium or
 * labelSmall, keeps the Material 3 default font.
 */
private val VigTypography = Typography(
    headlineLarge = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = 16.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = 14.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
    ),
)

/* Square corners on every shape size */
private val SharpShapes = Shapes(
    small = RoundedCornerShape(0.dp),
    medium = RoundedCornerShape(0.dp),
    large = RoundedCornerShape(0.dp),
    extraSmall = RoundedCornerShape(0.dp),
    extraLarge = RoundedCornerShape(0.dp),
)

/**
 * Theme wrapper that falls back to the dark palette when no scheme is passed. It fills the whole
 * available size, so it belongs at the root of a screen.
 */
@Composable
fun VigTheme(
    scheme: VigColorScheme = VigColorScheme.DARK,
    content: @Composable () -> Unit,
) {
    // These when expressions have no else branch, so the compiler accepts them only while they
    // cover every VigColorScheme case. A new case must get an entry in all three.
    val colors = when (scheme) {
        VigColorScheme.DARK -> DarkColorScheme
        VigColorScheme.MIDNIGHT -> MidnightColorScheme
        VigColorScheme.PINK -> PinkColorScheme
        VigColorScheme.LIGHT -> LightColorScheme
    }
    // Dark palettes are backed by their Ink color, which is also their onPrimary. Light palettes
    // are backed by their Bg color.
    val backgroundColor = when (scheme) {
        VigColorScheme.DARK -> DarkInk
        VigColorScheme.MIDNIGHT -> MidInk
        VigColorScheme.PINK -> PinkBg
        VigColorScheme.LIGHT -> LightBg
    }
    val gradient = when (scheme) {
        VigColorScheme.DARK -> DarkGradient
        VigColorScheme.MIDNIGHT -> MidnightGradient
        VigColorScheme.PINK -> PinkGradient
        VigColorScheme.LIGHT -> LightGradient
    }
    MaterialTheme(
        colorScheme = colors,
        shapes = SharpShapes,
        typography = VigTypography,
    ) {
        // Setting contentColor to onBackground gives text and icons inside a readable default
        // against the backdrop, whatever palette is chosen.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = backgroundColor,
            contentColor = colors.onBackground,
            content = {
                // Tint the solid background with the scheme's gradient
                Box(modifier = Modifier.fillMaxSize().background(gradient)) {
                    // Drawn inside the gradient Box, so the tint sits beneath all content and
                    // above the solid Surface color.
                    content()
                }
            }
        )
    }
}
