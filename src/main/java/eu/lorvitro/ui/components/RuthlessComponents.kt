/*
 * Supplies themed wrappers around Material 3 buttons and cards that share an asymmetric cut-corner
 * shape. Each composable passes its arguments straight to the matching Material component.
 * Defaults come from the current MaterialTheme color scheme, so the look follows whatever theme
 * encloses the call. The filled button replaces its solid container with a gradient painted
 * through the modifier.
 */
package eu.lorvitro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CardElevation
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

// ---------------------------------------------------------------------------
// THE VIG — GEOMETRIC IDENTITY
// ---------------------------------------------------------------------------

/**
 * An asymmetric shape with chamfered top-start and bottom-end corners;
 * the other two corners stay square.
 */
val VigTechShape = CutCornerShape(
    topStart = 6.dp,
    topEnd = 0.dp,
    bottomEnd = 6.dp,
    bottomStart = 0.dp
)

/**
 * Smaller variant with 3 dp cuts on the same two corners. No default in this file uses it.
 */
val VigSmallTechShape = CutCornerShape(
    topStart = 3.dp,
    topEnd = 0.dp,
    bottomEnd = 3.dp,
    bottomStart = 0.dp
)

/**
 * Defaults are evaluated during composition, so they read the enclosing theme. A caller supplying
 * its own colors should keep containerColor transparent, or the opaque container will cover the
 * gradient.
 */
@Composable
fun VigButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = VigTechShape,
    colors: ButtonColors = ButtonDefaults.buttonColors(
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        disabledContainerColor = MaterialTheme.colorScheme.outline,
        disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant
    ),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit
) {
    // When enabled, a vertical primary-to-red gradient is drawn behind the transparent container.
    val finalModifier = if (enabled) {
        // The gradient is drawn with the button's own shape, so it stays inside the chamfered
        // outline. It is appended after the caller's modifier, so a caller's padding(8.dp) leaves
        // the gradient inset by 8 dp.
        modifier.background(
            brush = Brush.verticalGradient(
                colors = listOf(MaterialTheme.colorScheme.primary, Color(0xFFDC5718))
            ),
            shape = shape
        )
    } else modifier

    // When disabled, the modifier carries no gradient, so disabledContainerColor fills the shape
    // instead. Setting border to null keeps the gradient edge as the only outline.
    Button(
        onClick = onClick,
        modifier = finalModifier,
        enabled = enabled,
        shape = shape,
        colors = colors,
        border = null,
        contentPadding = contentPadding,
        interactionSource = null,
        content = content
    )
}

@Composable
fun VigOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = VigTechShape,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(
        contentColor = MaterialTheme.colorScheme.onSurface
    ),
    border: BorderStroke = BorderStroke(2.dp, MaterialTheme.colorScheme.outline),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit
) {
    // No gradient is drawn here. With elevation set to null and the default 2 dp outline-colored
    // border, the button stays flat.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = colors,
        elevation = null,
        border = border,
        contentPadding = contentPadding,
        interactionSource = null,
        content = content
    )
}

/**
 * Elevation defaults to 0 dp, so the 1 dp outline border alone sets the card apart from what lies
 * behind it.
 */
@Composable
fun VigCard(
    modifier: Modifier = Modifier,
    shape: Shape = VigTechShape,
    colors: CardColors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.surface
    ),
    elevation: CardElevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    border: BorderStroke = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    content: @Composable () -> Unit
) {
    // Card's content slot has a ColumnScope receiver, and wrapping the plain lambda drops that
    // receiver. Children still stack in the card's column, but they cannot use ColumnScope
    // modifiers such as weight.
    Card(
        modifier = modifier,
        shape = shape,
        colors = colors,
        elevation = elevation,
        border = border,
        content = { content() }
    )
}
