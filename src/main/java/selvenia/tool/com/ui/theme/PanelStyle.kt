/*
 * Supplies panel gradients and colors whose dark or light variant depends on how bright the
 * current MaterialTheme background is, so these helpers only work inside composition.
 */
package selvenia.tool.com.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

// Dark mode is derived from the active background color, not the system setting.
@Composable
private fun isPanelDarkTheme(): Boolean {
    // With this app's palettes, the dark background 0xFF0A0B0D falls far below 0.5 and the light
    // background 0xFFEEF3F8 falls far above it.
    return MaterialTheme.colorScheme.background.luminance() < 0.5f
}

@Composable
fun panelBackgroundBrush(): Brush {
    return if (isPanelDarkTheme()) {
        Brush.verticalGradient(listOf(Color(0xFF0A0B0D), Color(0xFF0D1722), Color(0xFF08120F)))
    } else {
        Brush.verticalGradient(listOf(Color(0xFFEEF3F8), Color(0xFFEAF7FF), Color(0xFFF8FAFC)))
    }
}

@Composable
fun panelCardColor(): Color {
    // Both card colors have an alpha byte below FF, so the panel gradient shows faintly through
    // cards.
    return Color(if (isPanelDarkTheme()) 0xEA121417 else 0xF2FFFFFF)
}

@Composable
fun panelCardAltColor(): Color {
    return Color(if (isPanelDarkTheme()) 0xD916181C else 0xFFF8FAFC)
}

@Composable
fun panelStrokeColor(): Color {
    return if (isPanelDarkTheme()) Color.White.copy(alpha = 0.10f) else Color(0xFF0F172A).copy(alpha = 0.12f)
}

@Composable
fun panelMutedColor(): Color {
    return Color(if (isPanelDarkTheme()) 0xFF8F98A8 else 0xFF64748B)
}
