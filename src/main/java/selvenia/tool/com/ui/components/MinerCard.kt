/*
 * Renders one miner as an expandable Compose card: a row of four tiles (status, error count,
 * temperature, hashrate), a header with a coloured dot and the miner's name, and, once tapped, a
 * detail panel with address, worker, power, an animated fan, three hashboard temperatures, up to
 * three error codes and action buttons. MinerCard maps the incoming status string to a few flags
 * once and derives the colour, label and whether the update action may fire. It passes plain
 * values down to private helpers that hold no state of their own. The only remembered state is the
 * expanded flag, plus the fan's animation clock. Every temperature shown goes through
 * temperatureColor, which shades from green through orange to red.
 */
package selvenia.tool.com.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import selvenia.tool.com.data.AppLanguage
import selvenia.tool.com.data.AppStrings
import selvenia.tool.com.model.MinerDevice
import selvenia.tool.com.model.SelveniaErrorCatalog
import selvenia.tool.com.ui.theme.panelCardAltColor
import selvenia.tool.com.ui.theme.panelCardColor
import selvenia.tool.com.ui.theme.panelMutedColor
import selvenia.tool.com.ui.theme.panelStrokeColor

/**
 * The recognised status values are "fixed", "ok", "checking", "error", "auth_required" and "need".
 * Null or any other string falls into the red colour and the generic "update" label.
 * onNoRejectClick is wired both to the status tile and to the red detail button, and both only
 * fire when canStartUpdate holds. onSecondaryClick is only reachable when showControlButton is
 * true.
 */
@Composable
fun MinerCard(
    language: AppLanguage = AppLanguage.FA,
    miner: MinerDevice,
    onNoRejectClick: () -> Unit,
    updating: Boolean = false,
    status: String? = null,
    errorMessage: String? = null,
    showControlButton: Boolean = false,
    linkBusy: Boolean = false,
    onSecondaryClick: (() -> Unit)? = null
) {
    // Read here because the browser button's lambda runs outside composition and needs a Context
    // to start the activity.
    val context = LocalContext.current
    val green = Color(0xFF22E6A6)
    val red = Color(0xFFFF5D6C)
    val orange = Color(0xFFF7B955)
    val blue = Color(0xFF5A7CFF)

    // Exact, case-sensitive string comparisons; "OK" or "Fixed" would not match and would be
    // treated as an unknown status.
    val isFixed = status == "fixed"
    val isOk = status == "ok"
    val isChecking = status == "checking"
    val isError = status == "error"
    val isAuthRequired = status == "auth_required"
    val isNeedUpdate = status == "need"

    // Online means the status is either "ok" or "fixed". This one flag also drives the fan
    // animation and hides the red update button, so the fan reflects the status rather than any
    // fan reading on the device.
    val isOnline = isOk || isFixed
    // Online is checked first, so it wins over updating. For example, updating=true with status
    // "ok" gives green here, while statusText below still says "updating" because that branch
    // checks updating first.
    val statusColor = when {
        isOnline -> green
        updating || isChecking || isAuthRequired -> orange
        else -> red
    }

    // The order matters: updating overrides every status, and "error", null and unknown values all
    // land on the "update" label. "need" gets its own needsUpdate label even though its colour
    // stays red.
    val statusText = when {
        updating -> AppStrings.get(language, "updating")
        isChecking -> AppStrings.get(language, "checking")
        isFixed || isOk -> AppStrings.get(language, "updated")
        isAuthRequired -> AppStrings.get(language, "wrongMinerPassword")
        isNeedUpdate -> AppStrings.get(language, "needsUpdate")
        else -> AppStrings.get(language, "update")
    }

    // This is true for "error", "auth_required", "need", null and unknown statuses, as long as no
    // update is running. It is false while updating, while checking, and whenever the miner is
    // online.
    val canStartUpdate = !updating && !isChecking && !isOnline
    // The state is keyed on miner.ip. If a different miner is shown in this slot, the card starts
    // collapsed again, while recompositions for the same IP keep it open.
    var expanded by remember(miner.ip) { mutableStateOf(false) }

    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth()
    ) {
        // Narrow layouts tighten spacing. At 360dp wide, padding is 10dp and the gap is 7dp; at
        // 400dp they are 12dp and 9dp.
        val compact = maxWidth < 370.dp
        val cardPadding = if (compact) 10.dp else 12.dp
        val buttonGap = if (compact) 7.dp else 9.dp
        val cardShape = RoundedCornerShape(22.dp)

        // A tap anywhere on the card toggles expanded, and animateContentSize animates the height
        // change when the detail panel appears or disappears. The border comes after clickable in
        // the chain, so it is drawn over the clickable area with the same shape as the card.
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .animateContentSize()
                .clickable { expanded = !expanded }
                .border(1.dp, panelStrokeColor(), cardShape),
            shape = cardShape,
            colors = CardDefaults.elevatedCardColors(containerColor = panelCardColor()),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 8.dp)
        ) {
            // The background comes before padding in the chain, so the gradient fills the padded
            // area too. It fades from the card colour into the alternate colour at 58% alpha.
            Column(
                modifier = Modifier
                    .background(
                        Brush.linearGradient(
                            listOf(
                                panelCardColor(),
                                panelCardAltColor().copy(alpha = 0.58f)
                            )
                        )
                    )
                    .padding(cardPadding),
                verticalArrangement = Arrangement.spacedBy(buttonGap)
            ) {
                // The weights 1.12, 0.78, 0.88 and 1.00 sum to 3.78. After the three 8dp gaps, the
                // status tile takes about 30% of the remaining width and the error-count tile
                // about 21%.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // When the miner is not online, solid raises the border alpha to draw
                    // attention. The tile is only tappable while canStartUpdate holds.
                    PremiumActionBox(
                        modifier = Modifier.weight(1.12f),
                        title = AppStrings.get(language, "status"),
                        value = statusText,
                        borderColor = statusColor,
                        solid = !isOnline,
                        clickable = canStartUpdate,
                        onClick = onNoRejectClick
                    )

                    // Counts all errors on the device, not just the three listed in the detail
                    // panel. The tile is green only when that count is zero.
                    PremiumMetricBox(
                        modifier = Modifier.weight(0.78f),
                        title = AppStrings.get(language, "minerErrorCodes"),
                        value = miner.errors.size.toString(),
                        borderColor = if (miner.errors.isEmpty()) green else orange
                    )

                    // Locale.US keeps a dot as the decimal separator whatever the device locale.
                    // For example, 72.46 becomes "72.5°C", and a null reading shows "-" with the
                    // green colour that temperatureColor gives for null.
                    PremiumMetricBox(
                        modifier = Modifier.weight(0.88f),
                        title = AppStrings.get(language, "temperature"),
                        value = miner.tempC?.let { String.format(Locale.US, "%.1f°C", it) } ?: "-",
                        borderColor = miner.tempC.temperatureColor()
                    )

                    // %.0f rounds to a whole number, so 95.6 shows as "96TH/s".
                    PremiumMetricBox(
                        modifier = Modifier.weight(1.00f),
                        title = AppStrings.get(language, "hashrate"),
                        value = miner.hashrateThs5s?.let { String.format(Locale.US, "%.0fTH/s", it) } ?: "-",
                        borderColor = blue
                    )
                }

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = panelCardAltColor().copy(alpha = 0.74f),
                    border = BorderStroke(1.dp, panelStrokeColor())
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        StatusDot(statusColor)

                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // A blank or null worker name falls back to the IP, so the title is
                            // never empty as long as the IP is not.
                            Text(
                                text = miner.workerName?.takeIf { it.isNotBlank() } ?: miner.ip,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.ExtraBold,
                                color = MaterialTheme.colorScheme.onSurface,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The IP is repeated here even when it is already the title, followed
                            // by the tap hint, on one line that is truncated if it runs long.
                            Text(
                                text = "${miner.ip}  •  ${AppStrings.get(language, "tapMinerDetails")}",
                                style = MaterialTheme.typography.bodySmall,
                                color = panelMutedColor(),
                                fontSize = 10.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }

                        // The chevron only mirrors the expanded flag; the tap itself is handled by
                        // the whole card.
                        Text(
                            text = if (expanded) "⌃" else "⌄",
                            color = panelMutedColor(),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }

                // The detail panel is only composed while expanded, so its helpers and the fan's
                // animation only run when the panel is open.
                if (expanded) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        color = panelCardAltColor().copy(alpha = 0.68f),
                        border = BorderStroke(1.dp, panelStrokeColor())
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                DetailChip(
                                    modifier = Modifier.weight(1f),
                                    title = AppStrings.get(language, "ipAddress"),
                                    value = miner.ip
                                )
                                // Uses the same blank check as the title, but falls back to "-"
                                // here instead of the IP.
                                DetailChip(
                                    modifier = Modifier.weight(1f),
                                    title = AppStrings.get(language, "worker"),
                                    value = miner.workerName?.takeIf { it.isNotBlank() } ?: "-"
                                )
                            }

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Power is printed with the value's own string form plus " W", so
                                // no rounding or locale formatting is applied.
                                DetailChip(
                                    modifier = Modifier.weight(1f),
                                    title = AppStrings.get(language, "power"),
                                    value = miner.powerW?.let { "$it W" } ?: "-"
                                )
                                // Both the running flag and its label come from isOnline. Statuses
                                // such as "checking" or "need" therefore show a stopped fan.
                                FanStatusCard(
                                    modifier = Modifier.weight(1f),
                                    title = AppStrings.get(language, "coolingFan"),
                                    running = isOnline,
                                    text = AppStrings.get(language, if (isOnline) "fanRunning" else "fanStopped")
                                )
                            }

                            // Always draws three tiles, whatever the length of boardTempsC.
                            HashboardTempsRow(language, miner.boardTempsC)

                            // Draws nothing when the device has no errors, so it adds no space in
                            // that case.
                            MinerErrors(language, miner)

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Opens an https URL on port 443 at the miner's IP, with a fixed
                                // path, through an ACTION_VIEW intent. The outlined style keeps it
                                // visually secondary to the red update button.
                                PremiumButton(
                                    text = AppStrings.get(language, "browser"),
                                    modifier = Modifier.weight(1f),
                                    color = blue,
                                    height = 46.dp,
                                    outlined = true,
                                    onClick = {
                                        val intent = Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://${miner.ip}:443/cgi-bin/luci")
                                        )
                                        context.startActivity(intent)
                                    }
                                )

                                // Shown only when offline, with the same label as the status tile.
                                // It is disabled while checking or updating, which matches the
                                // status tile's own tap rule.
                                if (!isOnline) {
                                    PremiumButton(
                                        text = statusText,
                                        modifier = Modifier.weight(1f),
                                        color = red,
                                        enabled = canStartUpdate,
                                        height = 46.dp,
                                        onClick = onNoRejectClick
                                    )
                                }
                            }

                            // The label and the enabled state both follow linkBusy, so a second
                            // tap cannot start another link while one is being made. A null
                            // onSecondaryClick makes the tap do nothing.
                            if (showControlButton) {
                                PremiumWideActionButton(
                                    text = AppStrings.get(language, if (linkBusy) "creatingLink" else "controlMiner"),
                                    modifier = Modifier.fillMaxWidth(),
                                    color = blue,
                                    enabled = !linkBusy,
                                    height = 50.dp,
                                    onClick = { onSecondaryClick?.invoke() }
                                )
                            }

                            // Only "error" and "auth_required" show the message. The isNullOrBlank
                            // contract lets the compiler treat errorMessage as a non-null String
                            // inside this block.
                            if ((isError || isAuthRequired) && !errorMessage.isNullOrBlank()) {
                                Text(
                                    text = errorMessage,
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Same layout as PremiumMetricBox, but it can take taps and has a variable border strength. The
 * value may wrap to two centred lines, so longer status labels fit.
 */
@Composable
private fun PremiumActionBox(
    modifier: Modifier = Modifier,
    title: String,
    value: String,
    borderColor: Color,
    solid: Boolean,
    clickable: Boolean,
    onClick: () -> Unit
) {
    val h = 58.dp
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier = modifier
            .height(h)
            .then(if (clickable) Modifier.clickable(onClick = onClick) else Modifier),
        shape = shape,
        color = panelCardAltColor().copy(alpha = 0.72f),
        border = BorderStroke(1.dp, borderColor.copy(alpha = if (solid) 0.62f else 0.36f)),
        shadowElevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = title,
                color = panelMutedColor(),
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = value,
                color = borderColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 2,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Its fixed 58dp height matches PremiumActionBox, so the four top tiles line up. The value is
 * limited to one truncated line.
 */
@Composable
private fun PremiumMetricBox(
    modifier: Modifier = Modifier,
    title: String,
    value: String,
    borderColor: Color
) {
    val buttonHeight = 58.dp
    Surface(
        modifier = modifier.height(buttonHeight),
        shape = RoundedCornerShape(16.dp),
        color = panelCardAltColor().copy(alpha = 0.72f),
        border = BorderStroke(1.dp, borderColor.copy(alpha = 0.36f)),
        shadowElevation = 0.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = title,
                color = panelMutedColor(),
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = value,
                color = borderColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Shows exactly three tiles, titled 1 to 3, and entries past the third are ignored. A missing
 * entry shows "0.0°C" and is coloured green, because 0.0 falls in the lowest band of
 * temperatureColor.
 */
@Composable
private fun HashboardTempsRow(
    language: AppLanguage,
    temps: List<Double>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Text(
            text = AppStrings.get(language, "hashboard"),
            color = panelMutedColor(),
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            repeat(3) { index ->
                val t = temps.getOrNull(index)
                PremiumMetricBox(
                    modifier = Modifier.weight(1f),
                    title = (index + 1).toString(),
                    value = t?.let { String.format(Locale.US, "%.1f°C", it) } ?: "0.0°C",
                    borderColor = (t ?: 0.0).temperatureColor()
                )
            }
        }
    }
}

/**
 * Lists up to three errors as tinted rows, then a count of the ones not shown.
 */
@Composable
private fun MinerErrors(
    language: AppLanguage,
    device: MinerDevice
) {
    if (device.errors.isEmpty()) return

    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Text(
            text = AppStrings.get(language, "minerErrorCodes"),
            color = panelMutedColor(),
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp
        )

        // Each row is looked up by its code, or by its message when the code is null. If the
        // catalogue returns a blank label, the row shows the localised "code" word followed by the
        // raw code, or "-" when there is none.
        device.errors.take(3).forEach { err ->
            val label = SelveniaErrorCatalog.label(err.code ?: err.message, language)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.error.copy(alpha = 0.10f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.30f))
            ) {
                Text(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    text = label.ifBlank { AppStrings.get(language, "code") + " " + (err.code ?: "-") },
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // Five errors give three rows plus "+2" and the localised "more errors" text.
        if (device.errors.size > 3) {
            Text(
                text = "+${device.errors.size - 3} ${AppStrings.get(language, "moreErrors")}",
                color = panelMutedColor(),
                fontSize = 11.sp
            )
        }
    }
}

/**
 * The colours match MinerCard's green and red. Both the fill, at 10% alpha, and the border, at
 * 38%, are tinted with the same colour as the label text.
 */
@Composable
private fun FanStatusCard(
    modifier: Modifier = Modifier,
    title: String,
    running: Boolean,
    text: String
) {
    val color = if (running) Color(0xFF22E6A6) else Color(0xFFFF5D6C)
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = color.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.38f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RotatingFan(
                running = running,
                modifier = Modifier.size(38.dp)
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    text = title,
                    color = panelMutedColor(),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = text,
                    color = color,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Draws a four-blade fan that spins while running and sits still at a fixed pose when stopped. All
 * geometry scales with the smaller side of the canvas.
 */
@Composable
private fun RotatingFan(
    running: Boolean,
    modifier: Modifier = Modifier
) {
    // The infinite transition keeps ticking even when the fan is stopped; only the displayed angle
    // is held at zero. One full turn takes 850ms, and linear easing with Restart makes the spin
    // continuous with no visible pause at 360°.
    val transition = rememberInfiniteTransition(label = "fan_rotation")
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 850, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "fan_angle"
    )

    // When stopped, each blade rests at its base offset, index*90+10 degrees.
    val displayedAngle = if (running) angle else 0f

    // Sizing from the smaller side keeps the fan round inside any rectangular modifier. At the
    // 38dp size used by FanStatusCard, the hub radius is about 4dp.
    Canvas(modifier = modifier) {
        val c = center
        val minSize = minOf(size.width, size.height)
        val hubRadius = minSize * 0.105f
        val bladeColor = Color(0xFF06080C)
        val bladeShadow = Color(0xFF111827).copy(alpha = 0.40f)

        // One blade pointing up from the hub, scaled by [scale].
        fun bladePath(
            minSize: Float,
            c: Offset,
            scale: Float = 1f
        ): Path {
            // For a 100px canvas at scale 1, the inner radius is 11px, the blade length 43px and
            // the blade width 16.5px. Scale 1.04 enlarges all three for the shadow pass.
            val innerRadius = 0.11f * minSize * scale
            val bladeLength = 0.43f * minSize * scale
            val bladeWidth = minSize * 0.165f * scale

            return Path().apply {
                // The outline starts just left of centre at the inner radius. It curves out and up
                // to the tip, back down the trailing edge to the inner radius, and then through a
                // short inward curve back to the start. close() seals that last gap.
                moveTo(c.x - bladeWidth * 0.32f, c.y - innerRadius)
                cubicTo(
                    c.x - bladeWidth * 1.25f,
                    c.y - bladeLength * 0.46f,
                    c.x - bladeWidth * 0.54f,
                    c.y - bladeLength * 0.98f,
                    c.x + bladeWidth * 0.20f,
                    c.y - bladeLength
                )
                cubicTo(
                    c.x + bladeWidth * 0.95f,
                    c.y - bladeLength * 0.78f,
                    c.x + bladeWidth * 0.82f,
                    c.y - bladeLength * 0.28f,
                    c.x + bladeWidth * 0.25f,
                    c.y - innerRadius
                )
                cubicTo(
                    c.x + bladeWidth * 0.10f,
                    c.y - innerRadius * 0.72f,
                    c.x - bladeWidth * 0.05f,
                    c.y - innerRadius * 0.70f,
                    c.x - bladeWidth * 0.32f,
                    c.y - innerRadius
                )
                close()
            }
        }

        // Four blades, 90° apart, with a 10° offset. The larger shadow is drawn before each blade
        // so it shows as a thin halo behind it.
        for (index in 0 until 4) {
            rotate(degrees = displayedAngle + index * 90f + 10f, pivot = c) {
                drawPath(
                    path = bladePath(minSize, c, 1.04f),
                    color = bladeShadow
                )
                drawPath(
                    path = bladePath(minSize, c),
                    color = bladeColor
                )
            }
        }

        // The hub discs are drawn after the blades, so they cover where the blade roots meet. The
        // outer disc is 1.25 times the hub radius and the inner one 0.62 times.
        drawCircle(
            color = Color(0xFF05070A),
            radius = hubRadius * 1.25f,
            center = c
        )
        drawCircle(
            color = Color(0xFF1F2937),
            radius = hubRadius * 0.62f,
            center = c
        )

        // The ring is drawn only while running, at 0.48 of the smaller side, so it sits just
        // inside the canvas edge. Its 1.2dp stroke is converted to pixels for the current density.
        if (running) {
            drawCircle(
                color = Color(0xFF22E6A6).copy(alpha = 0.25f),
                radius = minSize * 0.48f,
                center = c,
                style = Stroke(width = 1.2.dp.toPx())
            )
        }
    }
}

/**
 * A small titled value tile. Both lines are single and truncated, and the value is centred.
 */
@Composable
private fun DetailChip(
    modifier: Modifier = Modifier,
    title: String,
    value: String
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = panelCardAltColor().copy(alpha = 0.68f),
        border = BorderStroke(1.dp, panelStrokeColor())
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = title,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                color = panelMutedColor(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = value,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Shrinks the font as text gets longer, allows two lines, and clips any overflow without an
 * ellipsis.
 */
@Composable
private fun CompactButtonText(
    text: String
) {
    // A 14-character text falls in the over-12 band and gets 10sp; a 21-character text gets 8sp; 8
    // characters or fewer get 13sp.
    val fontSize = when {
        text.length > 20 -> 8.sp
        text.length > 16 -> 9.sp
        text.length > 12 -> 10.sp
        text.length > 8 -> 11.sp
        else -> 13.sp
    }

    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        fontWeight = FontWeight.ExtraBold,
        fontSize = fontSize,
        maxLines = 2,
        softWrap = true,
        overflow = TextOverflow.Clip,
        textAlign = TextAlign.Center
    )
}

/**
 * The shadow comes before the size and background in the chain. It is drawn with a circle shape
 * around the 14dp dot, so the glow follows the round outline.
 */
@Composable
private fun StatusDot(color: Color) {
    Spacer(
        modifier = Modifier
            .shadow(10.dp, CircleShape)
            .width(14.dp)
            .height(14.dp)
            .background(color, CircleShape)
    )
}

/**
 * A null reading returns green. Readings up to 75.0 are green, readings from 85.0 up are deep red,
 * and readings in between are interpolated.
 */
private fun Double?.temperatureColor(): Color {
    if (this == null) return Color(0xFF22E6A6)

    val green = Color(0xFF22E6A6)
    val orange = Color(0xFFF7B955)
    val red = Color(0xFFFF5D6C)
    val deepRed = Color(0xFFFF2D45)

    return when {
        this <= 75.0 -> green
        this < 85.0 -> {
            // A reading of 80.0 gives t = 0.5, a colour halfway between orange and red. Just above
            // 75 the colour jumps from green to nearly pure orange. coerceIn guards t against
            // leaving 0..1.
            val t = ((this - 75.0) / 10.0).toFloat().coerceIn(0f, 1f)
            lerp(orange, red, t)
        }
        else -> deepRed
    }
}
