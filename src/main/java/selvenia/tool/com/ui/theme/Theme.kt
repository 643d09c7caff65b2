/*
 * Builds the app's light and dark Material 3 color schemes from the palette values and wraps
 * content in a MaterialTheme that uses one of them.
 */
package selvenia.tool.com.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed here keep the lightColorScheme defaults; the chosen on-colors put dark text on
 * the light surfaces.
 */
private val LightColors = lightColorScheme(
    primary = md_theme_light_primary,
    onPrimary = Color.White,
    secondary = md_theme_light_secondary,
    tertiary = md_theme_light_tertiary,
    background = md_theme_light_background,
    onBackground = Color(0xFF111827),
    surface = md_theme_light_surface,
    onSurface = Color(0xFF111827),
    surfaceVariant = md_theme_light_surfaceVariant,
    onSurfaceVariant = Color(0xFF64748B),
    error = md_theme_light_error,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7F1D1D),
    outline = md_theme_light_outline,
)

/**
 * Mirrors the light scheme role by role, with light text and a near-black onPrimary over the
 * bright primary.
 */
private val DarkColors = darkColorScheme(
    primary = md_theme_dark_primary,
    onPrimary = Color(0xFF03131B),
    secondary = md_theme_dark_secondary,
    tertiary = md_theme_dark_tertiary,
    background = md_theme_dark_background,
    onBackground = Color(0xFFF4F7FB),
    surface = md_theme_dark_surface,
    onSurface = Color(0xFFF4F7FB),
    surfaceVariant = md_theme_dark_surfaceVariant,
    onSurfaceVariant = Color(0xFF8F98A8),
    error = md_theme_dark_error,
    errorContainer = Color(0xFF3F1117),
    onErrorContainer = Color(0xFFFFD5DA),
    outline = md_theme_dark_outline,
)

/**
 * darkTheme defaults to the system setting, but callers can override it; the PanelStyle helpers
 * then follow whichever scheme this picks, since they read its background color.
 */
@Composable
fun MinerToolTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = typography,
        content = content,
    )
}
