/*
 * Shows a panel of audio settings and facts for the song now playing, drawn from a
 * BadgeStateHolder, and a popup that hosts that panel. AudioPathPanel builds an AudioCodec from
 * the holder's inputs and lays out four card sections: a badge-style picker, the path items, an
 * expandable list of details and a direct-playback switch. User actions go straight to the
 * holder's setters. The panel itself keeps only the expanded flag. FormSection, RowDivider and
 * AudioPathRow supply the shared card, divider and row layout, and AudioPathPopover wraps the
 * panel in a focusable popup clamped to the window height.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay

import app.renlevo.android.model.AudioCodec
import app.renlevo.android.model.BadgeStyle

import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

/**
 * Renders nothing while h.inputs() is null, because the elvis return leaves the composable before
 * any layout. The codec and the selected style are keyed on the latest value collected from
 * h.changes. They are rebuilt only when that stream emits a value unequal to the last one. Before
 * the first emission the key is null, and they are built once from whatever the holder holds then.
 */
@Composable
fun AudioPathPanel(h: BadgeStateHolder) {
    val colors = DesktopThemeColors.colors
    val badgeStyle by remember(h) { h.changes }.collectAsState(initial = null)
    val codec = remember(badgeStyle) { h.inputs()?.let { AudioCodec(it) } } ?: return

    // Refresh the output now and once more after 1.5 s.
    LaunchedEffect(h.songKey()) {
        // The effect is keyed on h.songKey(), so a song change cancels any pending delay and
        // starts the pair again for the new song. Recompositions with the same key leave the
        // running effect alone.
        h.refreshOutput()
        delay(1500)
        h.refreshOutput()
    }

    // Held in this composable, not in the holder, and it starts collapsed. It survives
    // recompositions but not the panel leaving composition, for example when the popup closes.
    var expanded by remember { mutableStateOf(false) }

    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(Dimens.Spacing.extraLarge()),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.large()),
        horizontalAlignment = Alignment.Start,
    ) {
        // Read from the holder rather than from badgeStyle itself, and re-read whenever badgeStyle
        // changes, so the highlight follows what the holder reports.
        val selectedStyle = remember(badgeStyle) { h.badgeStyle() }

        FormSection {
            Text(
                "Player badge style",
                style = AppTypography.Typography.caption(),
                color = colors.textSecondary,
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AppShapes.Shapes.cardRadius()))
                    .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.Shapes.cardRadius())),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // One cell per BadgeStyle entry, each with weight 1f, so the cells share the row
                // equally; with three entries each takes a third.
                for (style in BadgeStyle.entries) {
                    val selected = style == selectedStyle
                    // Remembered per holder and style, so each cell keeps the same click lambda
                    // across recompositions instead of getting a new one every frame.
                    val onSelect = remember(h, style) { { h.setBadgeStyle(style) } }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(if (selected) colors.focused else Color.Transparent)
                            .onPress(onSelect)
                            .padding(vertical = 4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            style.displayName,
                            style = AppTypography.Typography.caption(),
                            color = if (selected) colors.textPrimary else colors.textSecondary,
                        )
                    }
                }
            }
        }

        FormSection(title = "What comes in, what is applied and what goes out, for the song playing now.") {
            // A divider goes only between consecutive items: for three items, dividers are drawn
            // before index 1 and index 2, none above the first or below the last.
            codec.pathItems.forEachIndexed { index, item ->
                if (index > 0) RowDivider()
                AudioPathRow(item)
            }
        }

        // The whole details card, toggle header included, is left out when the codec has no
        // details.
        if (codec.details.isNotEmpty()) {
            FormSection {
                // Remembered without a key because it only flips the expanded state, which is the
                // same state object on every recomposition.
                val toggle = remember { { expanded = !expanded } }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .onPress(toggle)
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "All Details",
                        style = AppTypography.Typography.body(),
                        color = colors.textPrimary,
                    )
                    Spacer(Modifier.weight(1f))
                    Icon(
                        if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.textTertiary,
                    )
                }
                if (expanded) {
                    // Each detail gets a divider above it, so the first divider also separates the
                    // list from the header row. describeDetail yields a title and value pair; the
                    // weighted spacer pushes the value to the row's end.
                    for (detail in codec.details) {
                        val (title, value) = AudioInfoFormatter.describeDetail(detail)
                        RowDivider()
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                title,
                                style = AppTypography.Typography.body(),
                                color = colors.textPrimary,
                            )
                            Spacer(Modifier.weight(1f))
                            Text(
                                value,
                                style = AppTypography.Typography.body(),
                                color = colors.textSecondary,
                            )
                        }
                    }
                }
            }
        }

        FormSection {
            // checked comes from the codec's inputs, so the switch shows the value captured when
            // the codec was last built. Toggling hands the new value to the holder's setter
            // directly.
            SwitchRow(
                "Direct Playback",
                null,
                checked = codec.inputs.directPlayback,
                onCheckedChange = h.setDirectPlayback,
            )
            Text(
                "Play the file exactly as it is stored, with nothing from RenleVo in the way.",
                style = AppTypography.Typography.caption(),
                color = colors.textSecondary,
            )
        }
    }
}

/// Rounded card section with an optional caption below it.
@Composable
private fun FormSection(
    title: String? = null,
    content: @Composable () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    // The outer column stacks the card and its caption 6 dp apart, and the inner column is the
    // card itself, which also spaces its children 6 dp apart. The caption sits outside the card's
    // clip and background and uses the tertiary text color.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppShapes.Shapes.cardRadius()))
                .background(colors.elevated)
                .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.Shapes.cardRadius()))
                .padding(horizontal = Dimens.Spacing.medium(), vertical = Dimens.Spacing.small()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            content()
        }
        if (title != null) {
            Text(
                title,
                modifier = Modifier.padding(horizontal = Dimens.Spacing.small()),
                style = AppTypography.Typography.caption(),
                color = colors.textTertiary,
            )
        }
    }
}

@Composable
private fun RowDivider() {
    // A full-width 1 dp line in the focused color, the same color used for the card borders.
    Box(Modifier.fillMaxWidth().height(1.dp).background(DesktopThemeColors.colors.focused))
}

/**
 * Lays out one path item as an icon beside a title, a value and an optional detail line, all taken
 * from AudioInfoFormatter.describeEffect. When item.isEffective() is false, the icon turns
 * tertiary and the value secondary, so steps that have no effect look muted next to effective
 * ones.
 */
@Composable
private fun AudioPathRow(item: AudioCodec.AudioPathItem) {
    val colors = DesktopThemeColors.colors
    val info = AudioInfoFormatter.describeEffect(item)
    Row(
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium()),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            AudioInfoFormatter.effectIcon(item),
            contentDescription = null,
            modifier = Modifier.width(24.dp).size(20.dp),
            tint = if (item.isEffective()) colors.resolvedAccentSolid else colors.textTertiary,
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                info.title,
                style = AppTypography.Typography.body().copy(fontWeight = FontWeight.SemiBold),
                color = colors.textSecondary,
            )
            Text(
                info.value,
                style = AppTypography.Typography.body(),
                color = if (item.isEffective()) colors.textPrimary else colors.textSecondary,
            )
            // This third line appears only when describeEffect supplies a detail.
            info.detail?.let {
                Text(
                    it,
                    style = AppTypography.Typography.caption(),
                    color = colors.textTertiary,
                )
            }
        }
    }
}

/// The audio-path panel shown in a floating popup.
@Composable
fun AudioPathPopover(
    h: BadgeStateHolder,
    onDismiss: () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    // Never taller than the window, so the panel's own scroll reaches its last rows.
    val windowHeight = with(androidx.compose.ui.platform.LocalDensity.current) {
        // containerSize is in pixels, and toDp divides by the density: a window 1200 px tall at
        // density 2 gives 600 dp.
        androidx.compose.ui.platform.LocalWindowInfo.current.containerSize.height.toDp()
    }
    // focusable = true lets the popup take key focus, and dismiss requests, such as a click
    // outside it, are passed to onDismiss.
    Popup(
        popupPositionProvider = AnchorPopupPosition,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // The box is 400 × 560 dp, or the window's height where that is less, so taller content
        // scrolls inside the panel's own verticalScroll.
        Box(
            Modifier
                .width(popupWidth)
                .height(popupHeight.coerceAtMost(windowHeight))
                .shadow(12.dp, RoundedCornerShape(AppShapes.Shapes.popupRadius()))
                .clip(RoundedCornerShape(AppShapes.Shapes.popupRadius()))
                .background(colors.chrome)
                .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.Shapes.popupRadius())),
            contentAlignment = Alignment.TopStart,
        ) {
            AudioPathPanel(h)
        }
    }
}

/**
 * Fixed popup size: with a 600 dp window the box is 400 × 560 dp, and with a 480 dp window it
 * shrinks to 400 × 480 dp.
 */
private val popupWidth = 400.dp
private val popupHeight = 560.dp
