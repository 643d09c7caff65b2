/*
 * Holds the fixed light and dark palette colors that Theme.kt plugs into the Material color
 * schemes; each literal is written as 0xAARRGGBB.
 */
package selvenia.tool.com.ui.theme

import androidx.compose.ui.graphics.Color

val md_theme_light_primary = Color(0xFF0284C7)
val md_theme_light_secondary = Color(0xFF64748B)
val md_theme_light_tertiary = Color(0xFF059669)
val md_theme_light_background = Color(0xFFEEF3F8)
val md_theme_light_surface = Color(0xFFF8FAFC)
val md_theme_light_surfaceVariant = Color(0xFFFFFFFF)
/**
 * Outline colors carry a low alpha byte, so borders stay translucent over any surface.
 */
val md_theme_light_outline = Color(0x1F0F172A)
val md_theme_light_error = Color(0xFFDC2626)
val md_theme_dark_primary = Color(0xFF20B7FF)
val md_theme_dark_secondary = Color(0xFF8F98A8)
val md_theme_dark_tertiary = Color(0xFF22E6A6)
val md_theme_dark_background = Color(0xFF0A0B0D)
val md_theme_dark_surface = Color(0xFF121417)
val md_theme_dark_surfaceVariant = Color(0xFF16181C)
val md_theme_dark_outline = Color(0x18FFFFFF)
val md_theme_dark_error = Color(0xFFFF5D6C)
