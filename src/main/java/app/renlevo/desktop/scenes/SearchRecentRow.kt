/*
 * Draws a recent-search row and the heading used above search result sections. RecentRow tracks
 * hover through one remembered interaction source and lights its background from it. It then adds
 * the row's press handler and padding, and lays out a history icon, the query text and a separate
 * forget target. SceneSectionHeader is padded text in the primary text color.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

/**
 * A press anywhere else on the row calls onClick with no argument, so the caller binds the query,
 * as recentsSection does.
 */
@Composable
internal fun RecentRow(text: String, onClick: () -> Unit, onForget: () -> Unit) {
    val colors = DesktopThemeColors.getColors()
    // Remembered so the same source, and with it the hover state, survives recomposition. A new
    // source on each pass would reset hover to false.
    val source = remember { MutableInteractionSource() }
    // Reading the value here recomposes the row on each hover change, which swaps the background
    // between focused and transparent.
    val hovered = source.collectIsHoveredAsState().value
    // The background comes before the press handler and padding added below, so the highlight
    // fills the padded area too.
    val base = Modifier
        .fillMaxWidth()
        .background(if (hovered) colors.focused else Color.Transparent)
        .hoverable(interactionSource = source)
    Row(
        modifier = base.onPress(onClick)
            .padding(horizontal = Dimens.horizontalPadding(), vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(Dimens.gap()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.History,
            null,
            Modifier.size(16.dp),
            tint = colors.textTertiary
        )
        // Weight 1f gives the text the width left after both icons, keeping the forget target at
        // the row's end. No maxLines is set, so long queries wrap.
        Text(
            text,
            Modifier.weight(1f),
            color = colors.textPrimary,
            style = AppTypography.rowLabel()
        )
        // The forget action gets its own fixed 20dp target with its own handler, separate from the
        // row's onClick.
        Box(Modifier.size(20.dp).onPress(onForget), contentAlignment = Alignment.Center) {
            // Only this icon has a description; the history icon passes null as decoration.
            Icon(
                Icons.Filled.Clear,
                contentDescription = "Forget this search",
                Modifier.size(14.dp),
                tint = colors.textTertiary
            )
        }
    }
}

/**
 * SectionItem uses this for each search tab's title, with top and bottom padding from Dimens.
 */
@Composable
fun SceneSectionHeader(text: String) {
    Text(
        text,
        Modifier.padding(
            top = Dimens.topPadding(),
            bottom = Dimens.bottomPadding()
        ),
        color = DesktopThemeColors.getColors().textPrimary,
        style = AppTypography.sectionHeader()
    )
}
