package app.renlevo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// A titled block that is either plain or expandable; in the expandable form its header toggles the content.
@Composable
private fun DisclosureSection(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    plain: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    // Plain sections return early with no header row, so expanded and onToggle are ignored and
    // content is always shown.
    if (plain) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = colors.textSecondary,
                style = AppTypography.Typography.label(),
            )
            content()
        }
        return
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // Clipping comes before onPress, so anything onPress draws stays inside the rounded
        // corners.
        val headerModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.Shapes.medium))
            .onPress(onToggle)

        // Merging descendants lets the whole header be announced once, with its title and expanded
        // state.
        Row(
            modifier = headerModifier
                .padding(vertical = 4.dp)
                .semantics(mergeDescendants = true) {
                    expandableSemantics(title, expanded)
                },
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow glyph is cleared from semantics so screen readers don't read it; the state
            // comes from the row instead.
            Text(
                text = if (expanded) "▾" else "▸",
                modifier = Modifier.clearAndSetSemantics(::emptySemantics),
                color = colors.textSecondary,
                style = AppTypography.Typography.label(),
            )
            Text(
                text = title,
                color = colors.textSecondary,
                style = AppTypography.Typography.label(),
            )
        }

        // Collapsing removes content from composition, so any state it remembers is lost and
        // starts fresh on the next expand.
        if (expanded) content()
    }
}
