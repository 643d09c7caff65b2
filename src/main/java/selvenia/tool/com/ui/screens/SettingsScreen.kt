/*
 * Renders the settings page, which reads the app language from the view model's state and uses it
 * for every label and for the layout direction. Language buttons call `vm.setAppLanguage`. The
 * collected state then changes and the whole screen recomposes with new text. Theme switching, the
 * tutorial and back navigation are left to the caller's callbacks. A local `contactDialogOpen`
 * flag ties the Contact button to a dialog, which hands the phone and name to `vm.submitContact`.
 * The file also holds the private header, card and button pieces that build the page.
 */
package selvenia.tool.com.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import selvenia.tool.com.data.AppLanguage
import selvenia.tool.com.data.AppLanguageConfig
import selvenia.tool.com.data.AppStrings
import selvenia.tool.com.ui.components.PremiumBackButton
import selvenia.tool.com.ui.components.PremiumButton
import selvenia.tool.com.ui.theme.panelBackgroundBrush
import selvenia.tool.com.ui.theme.panelCardAltColor
import selvenia.tool.com.ui.theme.panelCardColor
import selvenia.tool.com.ui.theme.panelMutedColor
import selvenia.tool.com.ui.theme.panelStrokeColor
import selvenia.tool.com.viewmodel.ScanViewModel

/**
 * `isDark` only picks the label of the theme button; the caller owns the actual theme and flips it
 * through `onToggleTheme`.
 */
@Composable
fun SettingsScreen(
    vm: ScanViewModel,
    isDark: Boolean,
    onToggleTheme: () -> Unit,
    onTutorialClick: () -> Unit,
    onBack: () -> Unit
) {
    // `collectAsState` makes this composable recompose whenever the view model emits a new state,
    // so a language change redraws every label below.
    val state by vm.state.collectAsState()
    val appLanguage = state.appLanguage
    // Held with `remember`, not `rememberSaveable`, so the open dialog survives recomposition but
    // is closed again after the activity is recreated.
    var contactDialogOpen by remember { mutableStateOf(false) }

    // Looks up a string key for the language read at this composition, so each label follows the
    // latest `appLanguage` without extra state.
    fun t(code: String): String {
        return AppStrings.get(appLanguage, code)
    }

    // The dialog is composed outside the `CompositionLocalProvider` further down, so it takes the
    // surrounding layout direction, not the one derived from `appLanguage`.
    if (contactDialogOpen) {
        // These fields are remembered inside the `if`, so they leave the composition when the
        // dialog closes and start empty on the next open.
        var phone by remember { mutableStateOf("") }
        var name by remember { mutableStateOf("") }

        // Tapping outside, the back gesture and Cancel all just clear the flag and submit nothing;
        // both buttons sit in the confirm slot, which is why `dismissButton` is empty.
        AlertDialog(
            onDismissRequest = { contactDialogOpen = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    PremiumButton(
                        text = t("cancel"),
                        modifier = Modifier.weight(1f),
                        color = Color(0xFFFF5D6C),
                        height = 44.dp,
                        outlined = true,
                        onClick = { contactDialogOpen = false }
                    )
                    // Submits the values exactly as typed and then closes the dialog; the name may
                    // still be empty here.
                    PremiumButton(
                        text = t("save"),
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF22E6A6),
                        // Saving needs a complete 11-digit phone number.
                        enabled = phone.length == 11,
                        height = 44.dp,
                        onClick = {
                            vm.submitContact(phone, name)
                            contactDialogOpen = false
                        }
                    )
                }
            },
            dismissButton = {},
            title = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    Text(t("contact"), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.ExtraBold)
                    Text(t("contactInfo"), color = panelMutedColor(), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.End)
                }
            },
            text = {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = panelCardAltColor().copy(alpha = 0.74f),
                    border = BorderStroke(1.dp, panelStrokeColor()),
                    shape = RoundedCornerShape(22.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Pasting "+1 (555) 123-45678" keeps the digits "155512345678" and trims
                        // them to "15551234567", which enables Save.
                        OutlinedTextField(
                            value = phone,
                            // Keep digits only, at most 11 of them.
                            onValueChange = { phone = it.filter { char -> char.isDigit() }.take(11) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(t("phone")) },
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp)
                        )
                        // The name is only cut to 30 characters; any characters are accepted.
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it.take(30) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(t("name")) },
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp)
                        )
                    }
                }
            },
            containerColor = panelCardColor(),
            tonalElevation = 8.dp,
            shape = RoundedCornerShape(28.dp)
        )
    }

    // Mirrors the page for right-to-left languages, so `Start`/`End` alignments and the order of
    // Row children flip with the language.
    CompositionLocalProvider(
        LocalLayoutDirection provides if (appLanguage.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    ) {
        // The scaffold padding comes before the background, so the gradient stops at the insets.
        // The inner 14 dp padding comes after `verticalScroll`, so it scrolls with the content.
        Scaffold { pad ->
            Column(
                Modifier
                    .padding(pad)
                    .fillMaxSize()
                    .background(panelBackgroundBrush())
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Header labels come from the same lookup, so they change language along with the
                // rest of the page.
                SettingsHeader(
                    title = t("settings"),
                    subtitle = t("general"),
                    onBack = onBack,
                    backLabel = t("back")
                )

                // The chip on the card shows the current language's own name.
                PremiumSettingsCard(
                    title = t("language"),
                    subtitle = t("languageDesc"),
                    value = appLanguage.nativeName
                ) {
                    // Lays the languages out two per row; five languages give rows of 2, 2 and 1.
                    AppLanguageConfig.languages.chunked(2).forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            row.forEach { item ->
                                LanguageButton(
                                    modifier = Modifier.weight(1f),
                                    language = item,
                                    selected = item == appLanguage,
                                    onClick = { vm.setAppLanguage(item) }
                                )
                            }
                            // A lone button in the last row keeps half the width.
                            if (row.size == 1) {
                                // The 44 dp height matches `LanguageButton`, so the last row keeps
                                // the same height as full rows.
                                Spacer(Modifier.weight(1f).height(44.dp))
                            }
                        }
                    }
                }

                // The label names the theme a tap switches to: in dark mode it reads the "light"
                // string.
                MinimalActionButton(
                    modifier = Modifier.fillMaxWidth(),
                    text = t(if (isDark) "light" else "dark"),
                    color = MaterialTheme.colorScheme.primary,
                    onClick = onToggleTheme
                )
                MinimalActionButton(
                    modifier = Modifier.fillMaxWidth(),
                    text = t("tutorial"),
                    color = Color(0xFF22E6A6),
                    onClick = onTutorialClick
                )
                // Only opens the dialog; submitting happens inside it.
                MinimalActionButton(
                    modifier = Modifier.fillMaxWidth(),
                    text = t("contact"),
                    color = Color(0xFFFFB020),
                    onClick = { contactDialogOpen = true }
                )
            }
        }
    }
}

/**
 * Places the back button first, with a weighted column taking the remaining width. The column's
 * `End` alignment puts the title and subtitle at the edge opposite the back button.
 */
@Composable
private fun SettingsHeader(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    backLabel: String
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = panelCardColor(),
        border = BorderStroke(1.dp, panelStrokeColor()),
        shadowElevation = 8.dp
    ) {
        // The gradient is applied before the padding, so it also fills the 14 dp margin inside the
        // rounded surface.
        Row(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        listOf(panelCardColor(), panelCardAltColor().copy(alpha = 0.62f))
                    )
                )
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            PremiumBackButton(
                text = backLabel,
                modifier = Modifier.height(42.dp),
                onClick = onBack
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.End
            ) {
                // The title is held to one line but has no ellipsis, so a long title is simply
                // clipped.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = panelMutedColor(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Draws a card with a title row and an optional value chip, then runs `content` in the same
 * Column. Caller content therefore gets the same 12 dp spacing and `ColumnScope` modifiers.
 */
@Composable
private fun PremiumSettingsCard(
    title: String,
    subtitle: String,
    value: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = panelCardColor()),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 8.dp)
    ) {
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        listOf(panelCardColor(), panelCardAltColor().copy(alpha = 0.58f))
                    )
                )
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The weight lets the text column take all space left beside the chip, so long
                // subtitles wrap rather than pushing the chip off the card.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = title,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = panelMutedColor(),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // A null, empty or whitespace-only value hides the chip entirely.
                if (!value.isNullOrBlank()) {
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = Color(0xFF22E6A6).copy(alpha = 0.14f),
                        border = BorderStroke(1.dp, Color(0xFF22E6A6).copy(alpha = 0.36f))
                    ) {
                        Text(
                            text = value,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF22E6A6),
                            maxLines = 1
                        )
                    }
                }
            }
            // Content is drawn after the title row, inside the gradient and padding of this card.
            content()
        }
    }
}

/**
 * The selected language is drawn filled in the green accent. The others are outlined in the
 * theme's primary colour.
 */
@Composable
private fun LanguageButton(
    modifier: Modifier,
    language: AppLanguage,
    selected: Boolean,
    onClick: () -> Unit
) {
    val accent = if (selected) Color(0xFF22E6A6) else MaterialTheme.colorScheme.primary
    // `enabled` stays true even for the selected button, so it keeps its full colour rather than
    // looking disabled.
    PremiumButton(
        text = language.nativeName,
        modifier = modifier,
        color = accent,
        enabled = true,
        height = 44.dp,
        outlined = !selected,
        // The current language ignores clicks.
        onClick = { if (!selected) onClick() }
    )
}

/**
 * Always draws an outlined 48 dp button; `enabled` defaults to true, and no call in this screen
 * overrides it.
 */
@Composable
private fun MinimalActionButton(
    modifier: Modifier = Modifier,
    text: String,
    color: Color,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    PremiumButton(
        text = text,
        modifier = modifier,
        color = color,
        enabled = enabled,
        height = 48.dp,
        outlined = true,
        onClick = onClick
    )
}
