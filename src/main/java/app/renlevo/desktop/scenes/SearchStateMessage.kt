/*
 * Renders a centered, full-width status panel for search states, and adds helpers that put such
 * content into lazy grids and lists. showStateMessage stacks, inside a caller-sized column, an
 * icon or a spinner, a headline, an optional body and an action link. The link appears only when
 * both its label and its callback are given. addGridItem stretches its item across a whole grid
 * row, while addListItem adds a plain keyed item. Keys should be unique within each lazy
 * container.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

// Shows an icon (or a spinner when there is none), a headline, an optional body and an optional action.
@Composable
fun showStateMessage(
    status: ImageVector?,
    headline: String,
    body: String?,
    height: Dp,
    cta: String? = null,
    onCta: (() -> Unit)? = null,
) {
    val colors = DesktopThemeColors.current
    // The caller fixes the height, and spacedBy with CenterVertically both spaces the children and
    // centers the whole group within that height.
    Column(
        modifier = Modifier.fillMaxWidth().height(height),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.columnSpacing, Alignment.CenterVertically),
    ) {
        if (status != null) {
            Icon(status, null, Modifier.size(36.dp), tint = colors.iconTint)
        } else {
            CircularProgressIndicator(Modifier.size(28.dp), color = colors.accent)
        }
        Text(headline, color = colors.textPrimary, style = AppTypography.headline, textAlign = TextAlign.Center)
        // The body is skipped when it is null, empty or only whitespace; the check also
        // smart-casts body to a non-null String.
        if (!body.isNullOrBlank()) {
            Text(body, color = colors.textSecondary, style = AppTypography.body, textAlign = TextAlign.Center)
        }
        // A label without a callback, or a callback without a label, shows no action at all.
        if (cta != null && onCta != null) {
            // The clip comes before the padding, so the rounded press area includes the padded
            // space around the label.
            Text(
                text = cta,
                modifier = Modifier.clip(RoundedCornerShape(AppShapes.cornerRadius)).onPress(onCta).padding(horizontal = Dimens.horizontalPadding, vertical = Dimens.verticalPadding),
                color = colors.accent,
                style = AppTypography.action,
            )
        }
    }
}

fun LazyGridScope.addGridItem(key: String, content: @Composable () -> Unit) {
    // maxLineSpan makes the item fill the row, so in a 4-column grid the message takes all 4
    // cells.
    item(key = key, span = { androidx.compose.foundation.lazy.grid.GridItemSpan(maxLineSpan) }) { content() }
}

fun LazyListScope.addListItem(key: String, content: @Composable () -> Unit) {
    // The key keeps the item's identity stable when the list contents change.
    item(key = key) { content() }
}
