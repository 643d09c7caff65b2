/*
 * Themed pill buttons built on a Material 3 Surface with a single BasicText label. Each button
 * treats the theme as light when the background luminance is above 0.5. Ordered when-branches then
 * pick the fill, border and text colors, and the shadow depends on theme and enabled state. Longer
 * labels get smaller font sizes so they stay on one line, and text that still overflows is
 * ellipsized. PremiumBackButton delegates to PremiumButton, while PremiumWideActionButton repeats
 * the pattern with its own palette and a full-width centered row.
 */
package selvenia.tool.com.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import selvenia.tool.com.ui.theme.panelCardAltColor
import selvenia.tool.com.ui.theme.panelMutedColor
import selvenia.tool.com.ui.theme.panelStrokeColor
import selvenia.tool.com.ui.theme.peydaFontFamily

/**
 * Pill button whose fill, border and text colors depend on theme, enabled state, outlined and
 * tonal. A tonal button has a light tint of color as its fill.
 */
@Composable
fun PremiumButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    enabled: Boolean = true,
    height: Dp = 46.dp,
    outlined: Boolean = false,
    tonal: Boolean = false,
    onClick: () -> Unit
) {
    // A white background has luminance 1.0 and counts as light, while a near-black background
    // stays under 0.5 and counts as dark.
    val lightTheme = MaterialTheme.colorScheme.background.luminance() > 0.5f
    val shape = RoundedCornerShape(16.dp)
    // Branch order decides ties. Disabled beats every style. In a light theme outlined beats
    // tonal, so an outlined tonal button gets a transparent fill. In a dark theme tonal comes
    // first, so the same button gets an 18% tint.
    val containerColor = when {
        !enabled && lightTheme -> Color(0xFFE9EFF5)
        !enabled -> panelCardAltColor().copy(alpha = 0.55f)
        lightTheme && outlined -> Color.Transparent
        tonal -> color.copy(alpha = if (lightTheme) 0.12f else 0.18f)
        lightTheme -> color
        outlined -> panelCardAltColor().copy(alpha = 0.78f)
        else -> color.copy(alpha = 0.88f)
    }
    // The border is always 1dp, and a disabled button uses the panel stroke color whatever its
    // style.
    val borderColor = when {
        !enabled -> panelStrokeColor()
        outlined -> color.copy(alpha = if (lightTheme) 0.42f else 0.40f)
        else -> color.copy(alpha = if (lightTheme) 0.70f else 0.55f)
    }
    // This follows the fill's branch order so the text contrasts with the chosen fill. A solid
    // light-theme fill gets white text, and a transparent outlined fill takes the accent color.
    val contentColor = when {
        !enabled && lightTheme -> Color(0xFF94A3B8)
        !enabled -> panelMutedColor()
        lightTheme && outlined -> color
        tonal -> if (lightTheme) color else MaterialTheme.colorScheme.onSurface
        lightTheme -> Color.White
        outlined -> MaterialTheme.colorScheme.onSurface
        else -> Color.White
    }

    // A shadow appears only in a dark theme on an enabled button. A disabled Surface does not call
    // onClick.
    Surface(
        onClick = onClick,
        modifier = modifier.height(height),
        enabled = enabled,
        shape = shape,
        color = containerColor,
        tonalElevation = 0.dp,
        shadowElevation = if (lightTheme || !enabled) 0.dp else 4.dp,
        border = BorderStroke(1.dp, borderColor)
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            BasicText(
                text = text,
                style = TextStyle(
                    color = contentColor,
                    fontSize = when {
                        // Length counts UTF-16 chars. A 20-char label gets 11sp, 23 or more gets
                        // 10sp, and 15 or fewer gets 12sp.
                        text.length > 22 -> 10.sp
                        text.length > 15 -> 11.sp
                        else -> 12.sp
                    },
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = peydaFontFamily,
                    background = Color.Transparent,
                    textAlign = TextAlign.Center
                ),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Always enabled, outlined and non-tonal in the primary color, 4dp shorter than the default.
 */
@Composable
fun PremiumBackButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    PremiumButton(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.primary,
        height = 42.dp,
        outlined = true,
        onClick = onClick
    )
}

@Composable
fun PremiumWideActionButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    enabled: Boolean = true,
    height: Dp = 50.dp,
    onClick: () -> Unit
) {
    // The same luminance rule as PremiumButton, so both button kinds agree on the theme.
    val lightTheme = MaterialTheme.colorScheme.background.luminance() > 0.5f
    val shape = RoundedCornerShape(18.dp)
    // The enabled fill is never the solid accent: a 12% tint in a light theme or the alt card
    // color at 90% in a dark one.
    val containerColor = when {
        !enabled && lightTheme -> Color(0xFFE9EFF5)
        !enabled -> panelCardAltColor().copy(alpha = 0.55f)
        lightTheme -> color.copy(alpha = 0.12f)
        else -> panelCardAltColor().copy(alpha = 0.90f)
    }
    // Unlike PremiumButton, the border alpha is the same in both themes.
    val borderColor = if (enabled) color.copy(alpha = 0.45f) else panelStrokeColor()

    // The 6dp shadow shows only when the theme is dark and the button is enabled.
    Surface(
        onClick = onClick,
        modifier = modifier.height(height),
        enabled = enabled,
        shape = shape,
        color = containerColor,
        tonalElevation = 0.dp,
        shadowElevation = if (lightTheme) 0.dp else if (enabled) 6.dp else 0.dp,
        border = BorderStroke(1.dp, borderColor)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            // The Row fills the padded Box so the single label centers across the whole button
            // width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Enabled text uses onSurface, since the fill is never solid enough to need white.
                BasicText(
                    text = text,
                    style = TextStyle(
                        color = if (enabled) MaterialTheme.colorScheme.onSurface else panelMutedColor(),
                        fontSize = when {
                            // These thresholds sit two chars above PremiumButton's. A 20-char
                            // label gets 12sp, 25 or more gets 11sp, and 16 or fewer gets 13sp.
                            text.length > 24 -> 11.sp
                            text.length > 16 -> 12.sp
                            else -> 13.sp
                        },
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = peydaFontFamily,
                        background = Color.Transparent,
                        textAlign = TextAlign.Center
                    ),
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
