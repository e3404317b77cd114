/*
 * Draws the Up Next panel's pill-shaped toggles and its collapsible section headers. AutoMixPill
 * only picks the text, icon and selected flag for the AutoMix toggle and hands them to the
 * labelled ActionPill, which draws them. DisclosureHeader is a separate full-width row with a
 * chevron that turns with the expanded flag and an optional count. Each composable reads
 * AppTheme.colors itself, and all of them keep no state of their own.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress

private val defaultRowPadding = Dimens.spacing.rowPadding

@Composable
fun AutoMixPill(
    isOn: Boolean,
    mixName: String,
    onToggle: () -> Unit,
    modifier: Modifier,
    compact: Boolean,
) {
    // The named arguments label, selected, description and compact exist only on the labelled
    // ActionPill below, so this call picks that overload and not the icon-only ActionPill in
    // UpNextPanelParts.kt. mixName is joined straight after the word AutoMix with nothing added
    // between them.
    ActionPill(
        icon = Icons.Filled.AllInclusive,
        label = "AutoMix",
        onClick = onToggle,
        selected = isOn,
        description =
            if (isOn) {
                "AutoMix$mixName is ON. Queue auto-refills with similar tracks. Click to turn off."
            } else {
                "AutoMix$mixName is OFF. Click to enable: queue will auto-refill with similar tracks."
            },
        modifier = modifier,
        compact = compact,
    )
}

/**
 * The pill only reacts to presses when both enabled and clickable are true. If either is false it
 * keeps the same fill and border but has no press handler. Unlike the icon-only overload, the
 * border here always uses the focused colour.
 */
@Composable
fun ActionPill(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    selected: Boolean,
    enabled: Boolean = true,
    description: String,
    modifier: Modifier,
    clickable: Boolean = true,
    compact: Boolean,
) {
    val colors = AppTheme.colors
    // One tint serves both icon and label, so that onAccent sits on the accentSolid fill when
    // selected.
    val tint = if (selected) colors.onAccent else colors.textSecondary
    // clip comes before background so the fill is drawn round. onPress comes before padding, so
    // the padded edge of the pill also takes the press.
    Row(
        modifier =
            modifier
                .clip(CircleShape)
                .background(if (selected) colors.accentSolid else colors.elevated)
                .border(1.dp, colors.focused, CircleShape)
                .then(if (enabled && clickable) Modifier.onPress(onClick) else Modifier)
                .padding(horizontal = 10.dp, vertical = if (compact) 8.dp else 5.dp),
        horizontalArrangement =
            if (compact) {
                // In compact mode the icon and label are centered within whatever width the
                // caller's modifier gives the row.
                Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally)
            } else {
                // Outside compact mode the icon and label are packed at the start of the row with
                // 5 dp between them.
                Arrangement.spacedBy(5.dp)
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Null content description: the label text beside the icon already names the action.
        Icon(icon, null, Modifier.size(13.dp), tint)
        Text(
            label,
            color = tint,
            maxLines = 1,
            style = AppTypography.label.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * The whole full-width row is the press target, and a press only calls onClick. The caller holds
 * the expanded flag and flips it.
 */
@Composable
fun DisclosureHeader(
    horizontalPadding: Dp,
    title: String,
    count: Int?,
    expanded: Boolean,
    onClick: () -> Unit,
    description: String,
) {
    val colors = AppTheme.colors
    // onPress sits before padding, so a press on the header's padding also toggles the section.
    Row(
        Modifier
            .fillMaxWidth()
            .onPress(onClick)
            .padding(horizontal = horizontalPadding, vertical = Dimens.spacing.headerPadding),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector =
                if (expanded) {
                    Icons.Filled.KeyboardArrowDown
                } else {
                    // The auto-mirrored arrow flips to point left in right-to-left layouts.
                    Icons.AutoMirrored.Filled.KeyboardArrowRight
                },
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.textSecondary,
        )
        // The title uses the same secondary colour as the chevron, so the two read as one control.
        Text(
            title,
            color = colors.textSecondary,
            style = AppTypography.label.copy(fontWeight = FontWeight.SemiBold),
        )
        // A null count hides the suffix entirely, while zero still shows "(0)".
        if (count != null) {
            // A count of 3 shows as "(3)" in smaller tertiary text after the title.
            Text(
                "($count)",
                color = colors.textTertiary,
                style = AppTypography.label.copy(fontSize = 10.sp),
            )
        }
    }
}
