/*
 * Shows a two-level sheet that lists other apps from the same developer and opens a detail page
 * for whichever one is picked, plus links for supporting the developer. The top composable keeps a
 * single nullable selection: null renders the catalog list and a non-null app renders its detail
 * page. Rows in the list report the picked app upward, and the detail page's back row clears the
 * selection, so the list and detail views never switch each other directly. Every outbound link
 * goes through the caller's openUrl callback: the support buttons on the list and the
 * call-to-action on each detail page. The file's shared text styles are built once from the base
 * typography and reused across all views.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

/**
 * The selection is held in remember, so it survives recomposition but starts again at the list
 * whenever the sheet leaves composition and comes back.
 */
@Composable
fun MoreFromDeveloperSheet(
    openUrl: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var selected by remember { mutableStateOf<DeveloperApp?>(null) }
    // A delegated property cannot be smart-cast, so the value is copied into a local val, which
    // lets the else branch pass it as a non-null DeveloperApp.
    val current = selected
    // Keyed by the selected app so the list and each detail page keep separate state.
    key(current?.name) {
        // The sheet title follows the selection: the picked app's name on a detail page, or the
        // fixed heading while the list is shown.
        SettingsSheet(
            title = current?.name ?: "More From Alex Rowan",
            onDismiss = onDismiss,
        ) {
            if (current == null) {
                DeveloperAppList(
                    onSelect = { selected = it },
                    openUrl = openUrl,
                )
            } else {
                DeveloperAppDetail(
                    app = current,
                    onBack = { selected = null },
                    openUrl = openUrl,
                )
            }
        }
    }
}

/**
 * Builds the list view: an intro line, one row per catalog entry in the order the catalog returns
 * them, then the support card; a tapped row only reports its app to the parent.
 */
@Composable
private fun DeveloperAppList(
    onSelect: (DeveloperApp) -> Unit,
    openUrl: (String) -> Unit,
) {
    val colors = DesktopThemeColors.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Other apps I have made, in the same spirit as RenleVo: native, private, and built with care.",
            color = colors.textSecondary,
            style = bodyStyle,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        // If the catalog returns no listings, only the intro text and the support card appear.
        ProductCatalog.listings().forEach { app ->
            DeveloperAppRow(app) { onSelect(app) }
        }
        SupportSection(openUrl = openUrl)
    }
}

/**
 * Rounded app icon with a soft shadow and a hairline border, tagged for UI tests.
 */
@Composable
private fun DeveloperAppIcon(app: DeveloperApp, size: Dp) {
    // Corner radius and shadow both scale with the icon size, so the list and detail icons keep
    // the same proportions: at 60dp the radius is about 13.4dp and the elevation 4.8dp, at 96dp
    // about 21.5dp and 7.68dp.
    val radius = RoundedCornerShape(size * 0.2237f)
    Image(
        painter = painterResource(app.iconResource),
        contentDescription = null,
        modifier = Modifier
            .size(size)
            .shadow(
                elevation = size * 0.08f,
                shape = radius,
                ambientColor = Color.Black.copy(alpha = 0.35f),
                spotColor = Color.Black.copy(alpha = 0.35f),
            )
            .clip(radius)
            .border(0.5.dp, Color.White.copy(alpha = 0.12f), radius)
            .testTag("desktop-developer-app-icon:${app.name}"),
    )
}

/**
 * Makes the whole row one press target that calls onClick, with icon, name and tagline, and a
 * trailing chevron.
 */
@Composable
private fun DeveloperAppRow(
    app: DeveloperApp,
    onClick: () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    // Clipping before the background gives the rounded fill, and onPress sits before padding so
    // the padded edge also responds; the fill uses 55 percent of the surface alpha, e.g. 1.0
    // becomes 0.55.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface.copy(alpha = colors.surface.alpha * 0.55f))
            .onPress(onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        DeveloperAppIcon(app = app, size = 60.dp)
        Spacer(modifier = Modifier.width(14.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.weight(1f),
        ) {
            Text(text = app.name, color = colors.textPrimary, style = subtitleStyle)
            Text(text = app.tagline, color = colors.textSecondary, style = bodyStyle)
        }
        Spacer(modifier = Modifier.width(8.dp))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = colors.textTertiary,
            modifier = Modifier.size(16.dp),
        )
    }
}

/** Coffee and PayPal support links. */
@Composable
private fun SupportSection(openUrl: (String) -> Unit) {
    val colors = DesktopThemeColors.colors
    // Uses the same translucent rounded fill as the app rows so the support card matches them
    // visually.
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface.copy(alpha = colors.surface.alpha * 0.55f))
            .padding(18.dp),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Filled.LocalCafe,
                contentDescription = null,
                tint = colors.accent,
                modifier = Modifier.size(20.dp),
            )
            Text(
                text = "Boost my late-night coding sessions with coffee",
                color = colors.textPrimary,
                style = labelStyle,
                textAlign = TextAlign.Center,
            )
        }
        // Each button has weight 1f, so the two split the row equally after the 12dp gap.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            ActionButton(
                text = "Buy Me a Coffee",
                icon = Icons.Filled.LocalCafe,
                containerColor = Color(0xFFFFDD00),
                contentColor = Color.Black,
                onClick = { openUrl("https://buymeacoffee.com/alexrowan") },
                modifier = Modifier.weight(1f),
            )
            ActionButton(
                text = "PayPal",
                icon = Icons.Filled.Favorite,
                containerColor = Color(0xFF0070BA),
                contentColor = Color.White,
                onClick = { openUrl("https://paypal.me/alexrowan") },
                modifier = Modifier.weight(1f),
            )
        }
        Text(
            text = "RenleVo has no ads, no tracking and no subscription. Every coffee genuinely helps, and means a lot. Thank you.",
            color = colors.textTertiary,
            style = captionStyle,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Lays out one app's page from top to bottom: back row, header, description paragraphs,
 * highlights, a facts card and a full-width call-to-action that opens the app's url.
 */
@Composable
private fun DeveloperAppDetail(
    app: DeveloperApp,
    onBack: () -> Unit,
    openUrl: (String) -> Unit,
) {
    val colors = DesktopThemeColors.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Pressing this row calls onBack, which clears the parent's selection; that changes the
        // key and brings back the list with fresh state.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .onPress(onBack)
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                tint = colors.link,
                modifier = Modifier.size(18.dp),
            )
            Text(text = "More From Alex Rowan", color = colors.link, style = AppTypography.base)
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            DeveloperAppIcon(app = app, size = 96.dp)
            Spacer(modifier = Modifier.width(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(text = app.name, color = colors.textPrimary, style = titleStyle)
                Text(
                    text = app.tagline,
                    color = colors.textSecondary,
                    style = subtitleStyle.copy(fontWeight = FontWeight.Normal),
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // With no paragraphs this column has no height, but the outer 22dp spacing still
            // surrounds it.
            app.paragraphs.forEach { paragraph ->
                Text(text = paragraph, color = colors.textSecondary, style = AppTypography.base)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(text = "Highlights", color = colors.textPrimary, style = labelStyle)
            app.highlights.forEach { highlight ->
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        tint = colors.accent,
                        modifier = Modifier.size(14.dp),
                    )
                    Text(text = highlight, color = colors.textSecondary, style = bodyStyle)
                }
            }
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surface.copy(alpha = colors.surface.alpha * 0.55f))
                .padding(14.dp),
        ) {
            FactRow(label = "Platforms", value = app.platforms)
            FactRow(label = "Price", value = app.price)
        }

        // The call-to-action is a Text styled as a pill: a 50 percent corner shape rounds both
        // ends fully, and padding comes after onPress so the whole pill is pressable.
        Text(
            text = app.ctaTitle,
            color = colors.quaternary,
            style = labelStyle,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(50))
                .background(colors.accent)
                .onPress { openUrl(app.url) }
                .padding(horizontal = 14.dp, vertical = 9.dp)
                .testTag("desktop-developer-app-cta"),
        )
    }
}

/**
 * The label keeps its natural width while the weighted value takes the rest and aligns to the end,
 * so a long value wraps on the right instead of squeezing the label.
 */
@Composable
private fun FactRow(label: String, value: String) {
    val colors = DesktopThemeColors.colors
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            text = label,
            color = colors.textPrimary,
            style = bodyStyle.copy(fontWeight = FontWeight.SemiBold),
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = value,
            color = colors.textSecondary,
            style = bodyStyle,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}

// Text styles derived from the base typography, one fixed size per role.
private val titleStyle = AppTypography.base.copy(fontSize = 26.sp, fontWeight = FontWeight.Bold)
/**
 * Used for app names in the list and, with its weight reset to normal, for the tagline on a detail
 * page.
 */
private val subtitleStyle = AppTypography.base.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
private val labelStyle = AppTypography.base.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold)
/**
 * Shared by the intro line, list taglines, highlights and fact rows, so changing it resizes all of
 * them at once.
 */
private val bodyStyle = AppTypography.base.copy(fontSize = 11.sp)
private val captionStyle = AppTypography.base.copy(fontSize = 10.sp)
