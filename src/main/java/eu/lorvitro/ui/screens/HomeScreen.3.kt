package eu.lorvitro.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.Random

@Composable
fun HomeRowLeadingIcon(icon: ImageVector) {
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.52f),
    )
}

@Composable
private fun HomeStatusHeader(
    title: String,
    icon: ImageVector,
    iconTint: Color = MaterialTheme.colorScheme.onSurface,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = iconTint.copy(alpha = 0.52f),
        )
        Text(
            text = title,
            color = iconTint,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

@Composable
private fun HomeSectionHeader(
    title: String,
    icon: ImageVector,
    iconTint: Color = MaterialTheme.colorScheme.onSurface,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = iconTint.copy(alpha = 0.52f),
        )
        Text(
            text = title,
            color = iconTint,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

// Builds a seeded string cycling upper-case letter, symbol, lower-case letter and digit.
private fun generateTediousString(length: Int, seed: Int): String {
    val lettersUpper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    val lettersLower = "abcdefghijklmnopqrstuvwxyz"
    val numbers = "0123456789"
    // The backslash keeps $ a literal symbol instead of starting a string template.
    val symbols = "!@#\$%&*()_+-=:;,.?/"
    // A java.util.Random with a fixed seed repeats its sequence, so equal seed and length give
    // equal strings.
    val random = Random(seed.toLong())
    val sb = StringBuilder()
    for (i in 0 until length) {
        // For length 70 this yields 18 upper-case letters, 18 symbols, 17 lower-case letters and
        // 17 digits; length 0 or less gives an empty string.
        val charType = i % 4
        val charAt = when (charType) {
            0 -> lettersUpper[random.nextInt(lettersUpper.length)]
            1 -> symbols[random.nextInt(symbols.length)]
            2 -> lettersLower[random.nextInt(lettersLower.length)]
            else -> numbers[random.nextInt(numbers.length)]
        }
        sb.append(charAt)
    }
    return sb.toString()
}

fun generatePoWStrings(): List<String> {
    // Modulo keeps baseSeed in 0..999999, so toInt cannot overflow and the largest seed, baseSeed
    // + 400, stays well below Int.MAX_VALUE.
    val baseSeed = (System.currentTimeMillis() % 1000000).toInt()
    // Seeds step by 100, so baseSeed 123456 gives 123456, 123556, 123656, 123756 and 123856, and
    // the same millisecond remainder repeats all five strings.
    return List(5) { i -> generateTediousString(70, baseSeed + i * 100) }
}
