/*
 * Renders the about page: a top bar with a back action, then a centered lazy column with the logo,
 * the app name, a localized description card, a version badge and a card of tappable link rows.
 * The available width and height are each compared once against fixed thresholds. The two compact
 * flags that result choose every padding, size and text style below. From the RemoteFooter passed
 * in, one telegram-like entry and one website-like entry are picked, with built-in fallbacks, and
 * each row hands its URL to openUrl. aboutIconRes and aboutAccent map the same icon keys to a
 * drawable and a tint, so a row's image and action label match.
 */
package selvenia.tool.com.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import selvenia.tool.com.BuildConfig
import selvenia.tool.com.R
import selvenia.tool.com.data.AppLanguage
import selvenia.tool.com.data.AppStrings
import selvenia.tool.com.data.RemoteFooter
import selvenia.tool.com.data.RemoteFooterLink
import selvenia.tool.com.ui.components.PremiumBackButton
import selvenia.tool.com.ui.theme.panelBackgroundBrush
import selvenia.tool.com.ui.theme.panelCardAltColor
import selvenia.tool.com.ui.theme.panelCardColor
import selvenia.tool.com.ui.theme.panelStrokeColor

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(language: AppLanguage, footer: RemoteFooter, onBack: () -> Unit) {
    val context = LocalContext.current
    Scaffold(topBar = {
        CenterAlignedTopAppBar(title = { Text(aboutString(language, "aboutUs"), fontWeight = FontWeight.Bold) }, navigationIcon = {
            PremiumBackButton(aboutString(language, "back"), Modifier.padding(start = 8.dp), onBack)
        })
    }) { padding ->
        BoxWithConstraints(modifier = Modifier.padding(padding).fillMaxSize().background(panelBackgroundBrush())) {
            // The two flags are independent. For example, a 360×700 dp box gives compactWidth true
            // and compactHeight false, so screenPadding is 10.dp, gap is 14.dp and logoSize is
            // 74.dp.
            val compactWidth = maxWidth < 370.dp
            val compactHeight = maxHeight < 620.dp
            val screenPadding = if (compactWidth) 10.dp else 16.dp
            val gap = if (compactHeight) 8.dp else 14.dp
            // Three tiers: 62.dp when both dimensions are tight, 74.dp when exactly one is, and
            // 88.dp otherwise.
            val logoSize = if (compactWidth && compactHeight) 62.dp else if (compactWidth || compactHeight) 74.dp else 88.dp
            val logoPadding = if (compactWidth || compactHeight) 10.dp else 14.dp
            val cardPadding = if (compactWidth) 10.dp else 14.dp
            val rowGap = if (compactHeight) 8.dp else 12.dp
            // The item builder is cached and rebuilt only when one of these keys changes. A new
            // captured value that is not added as a key would leave the list showing a stale value
            // after recomposition.
            val content: LazyListScope.() -> Unit = remember(language, footer, context, compactWidth, compactHeight, screenPadding, logoSize, logoPadding, cardPadding, rowGap) {
                {
                    // The list's spacedBy gap is also added after this spacer, so the space above
                    // the logo is the spacer height plus gap.
                    item { Spacer(Modifier.height(if (compactHeight) 2.dp else 6.dp)) }
                    item {
                        Surface(shape = RoundedCornerShape(if (compactWidth) 24.dp else 30.dp), color = MaterialTheme.colorScheme.primaryContainer, tonalElevation = 2.dp) {
                            Image(painter = painterResource(R.drawable.minerpool_logo), contentDescription = "SelveNia Tools", modifier = Modifier.padding(logoPadding).size(logoSize))
                        }
                    }
                    item { Text("SelveNia Tools", style = (if (compactWidth) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall).copy(fontWeight = FontWeight.Bold)) }
                    item {
                        ElevatedCard(modifier = Modifier.fillMaxWidth().border(1.dp, panelStrokeColor(), RoundedCornerShape(24.dp)), shape = RoundedCornerShape(24.dp), colors = CardDefaults.elevatedCardColors(containerColor = panelCardColor()), elevation = CardDefaults.elevatedCardElevation(defaultElevation = 8.dp)) {
                            // Only the description body switches layout direction for
                            // right-to-left languages. The absolute Right/Left alignment below
                            // matches that direction.
                            CompositionLocalProvider(LocalLayoutDirection provides if (language.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr) {
                                Text(aboutString(language, "aboutAppBody"), modifier = Modifier.fillMaxWidth().padding(cardPadding), color = MaterialTheme.colorScheme.onSurface, style = if (compactWidth) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium, textAlign = if (language.rtl) TextAlign.Right else TextAlign.Left)
                            }
                        }
                    }
                    item {
                        // A 999.dp corner radius is larger than half the badge height, so the
                        // corners fully round into a pill.
                        Surface(shape = RoundedCornerShape(999.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = .12f), border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = .28f))) {
                            // The version comes from the generated BuildConfig of this build, not
                            // from a runtime package lookup.
                            Text("${aboutString(language, "version")}: ${BuildConfig.VERSION_NAME}", modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        }
                    }
                    item {
                        // Disabled entries and entries with blank URLs are dropped before
                        // matching, so neither search can pick them.
                        val footerLinks = footer.links.filter { it.enabled && it.url.isNotBlank() }
                        // Matching ignores case, and the first hit in footer order wins. If
                        // nothing matches, a hard-coded enabled entry with a localized title takes
                        // its place, so this slot is always filled.
                        val telegramLink = footerLinks.firstOrNull { it.icon.equals("telegram", true) || it.icon.equals("tg", true) || it.title.contains("telegram", true) || it.url.contains("t.me", true) }
                            ?: RemoteFooterLink("telegram", aboutString(language, "telegram"), "https://t.me/example_channel", "telegram", true)
                        // The title test also accepts a non-Latin substring as well as "website".
                        // The same fallback rule applies here.
                        val websiteLink = footerLinks.firstOrNull { it.icon.equals("website", true) || it.title.contains("website", true) || it.title.contains("وب", true) }
                            ?: RemoteFooterLink("website", aboutString(language, "website"), "https://tools-site.example", "website", true)

                        val socialLinks = listOf(telegramLink, websiteLink).filter { it.enabled && it.url.isNotBlank() }

                        if (socialLinks.isNotEmpty()) {
                            // The corner radius is computed twice with the same condition, so the
                            // border and the card shape line up. Changing only one would draw the
                            // stroke away from the card edge.
                            ElevatedCard(modifier = Modifier.fillMaxWidth().border(1.dp, panelStrokeColor(), RoundedCornerShape(if (compactWidth) 22.dp else 28.dp)), shape = RoundedCornerShape(if (compactWidth) 22.dp else 28.dp), colors = CardDefaults.elevatedCardColors(containerColor = panelCardColor()), elevation = CardDefaults.elevatedCardElevation(defaultElevation = 10.dp)) {
                                Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(rowGap)) {
                                    // Telegram first, then website.
                                    socialLinks.forEach { link ->
                                        SocialLogoRow(title = link.title.ifBlank { aboutString(language, "website") }, subtitle = link.url.removePrefix("https://").removePrefix("http://"), iconRes = aboutIconRes(link.icon), accent = aboutAccent(link.icon), actionLabel = aboutString(language, "open"), compact = compactWidth || compactHeight) { openUrl(context, link.url) }
                                    }
                                }
                            }
                        }
                    }
                    // The trailing spacer equals the horizontal screen padding, which leaves the
                    // same margin below the last card.
                    item { Spacer(Modifier.height(screenPadding)) }
                }
            }
            // The column gets only horizontal padding; vertical breathing room comes from the
            // first and last spacer items.
            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = screenPadding), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.CenterHorizontally, content = content)
        }
    }
}

/**
 * Every string on this screen goes through AppStrings with the current language, so each key used
 * here must exist there.
 */
private fun aboutString(language: AppLanguage, key: String): String = AppStrings.get(language, key)
/**
 * Hands the URL to whichever app handles ACTION_VIEW for its scheme; where none does, nothing opens.
 */
internal fun openUrl(context: Context, url: String) = try {
    // The intent has no chooser, so whatever activity the system resolves for the scheme starts
    // directly. Only ActivityNotFoundException is caught; any other exception reaches the row's
    // click handler.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
} catch (e: ActivityNotFoundException) {
}

/**
 * The key is lowercased and trimmed before matching, so " TG " selects the telegram drawable. Any
 * unknown or blank key falls through to the website drawable.
 */
private fun aboutIconRes(iconName: String): Int {
    return when (iconName.lowercase().trim()) {
        "whatsapp", "wa" -> R.drawable.whatsapp_logo
        "telegram", "tg" -> R.drawable.telegram_logo
        "bale" -> R.drawable.bale_logo
        "rubika" -> R.drawable.rubika_logo
        "call", "phone", "contact" -> R.drawable.phone_logo
        else -> R.drawable.website_logo
    }
}

/**
 * The key sets mirror aboutIconRes. Adding a key to only one of the two functions gives a row
 * whose icon and tint disagree, and unknown keys get the default tint.
 */
private fun aboutAccent(iconName: String): Color {
    return when (iconName.lowercase().trim()) {
        "whatsapp", "wa" -> Color(0xFF22C55E)
        "telegram", "tg" -> Color(0xFF229ED9)
        "bale" -> Color(0xFF06B6D4)
        "rubika" -> Color(0xFF8B5CF6)
        "call", "phone", "contact" -> Color(0xFFF59E0B)
        else -> Color(0xFF1D4ED8)
    }
}

/**
 * Draws one tappable row with a tinted circular badge holding the icon, a title over a subtitle,
 * and a trailing action label in the accent color. The whole row calls onClick.
 */
@Composable
private fun SocialLogoRow(title: String, subtitle: String, @DrawableRes iconRes: Int, accent: Color, actionLabel: String, compact: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(22.dp)
    // The clip with the same shape sits before clickable, which keeps the press ripple inside the
    // rounded corners. The Surface's own shape is applied after this modifier and would not bound
    // it.
    Surface(
        modifier = Modifier.fillMaxWidth().clip(shape).clickable(onClick = onClick),
        shape = shape,
        color = panelCardAltColor().copy(alpha = .82f),
        tonalElevation = 1.dp,
        border = BorderStroke(1.dp, panelStrokeColor())
    ) {
        Row(
            modifier = Modifier.padding(horizontal = if (compact) 10.dp else 14.dp, vertical = if (compact) 8.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp)
        ) {
            // The badge fill is the accent at 14% alpha in a circle. The 34/42 dp icon leaves a
            // margin inside the 44/54 dp badge.
            Box(
                modifier = Modifier.size(if (compact) 44.dp else 54.dp).background(accent.copy(alpha = .14f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The title doubles as the image's content description for accessibility.
                Image(painter = painterResource(iconRes), contentDescription = title, modifier = Modifier.size(if (compact) 34.dp else 42.dp))
            }
            // weight(1f) gives the text column all leftover width, so the action label always sits
            // at the row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, style = (if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium).copy(fontWeight = FontWeight.Bold))
                Text(subtitle, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            }
            // Tinting the label with the accent ties it to the badge color chosen for the same
            // icon key.
            Text(actionLabel, color = accent, style = (if (compact) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge).copy(fontWeight = FontWeight.Bold))
        }
    }
}
