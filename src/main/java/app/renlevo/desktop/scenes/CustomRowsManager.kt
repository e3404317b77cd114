package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.CustomHomeRowUtils
import app.renlevo.android.model.CustomHomeRow
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

@Composable
private fun MatchesNow(row: CustomHomeRow, list: List<Playlist>, query: String) {
    val colors = DesktopThemeColors.getColors()
    GroupLabel("In this row now")
    val matches = CustomHomeRowUtils.filterRows(row, list, query)
    // When nothing matches, only this placeholder shows and the loop below draws nothing.
    if (matches.isEmpty()) {
        Text(
            "No playlist matches yet.",
            color = colors.textTertiary,
            style = AppTypography.body()
        )
    }
    for (playlist in matches) {
        Text(
            playlist.name,
            color = colors.textPrimary,
            style = AppTypography.body()
        )
    }
}

@Composable
private fun SheetScrim(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val colors = DesktopThemeColors.getColors()
    // A press anywhere on the dimmed backdrop outside the sheet calls onDismiss.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .onPress(onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters here. The vertical padding comes before the shadow and
        // background, so it leaves a gap between the sheet and the window edge, and the heightIn
        // bounds include that gap. The shadow is applied before clip so it is not cut off. The
        // last padding insets the content inside the border.
        Column(
            verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall()),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .width(460.dp)
                .heightIn(min = 460.dp, max = 640.dp)
                .padding(vertical = Dimens.spacingExtraLarge())
                .shadow(24.dp, RoundedCornerShape(AppShapes.rounded()))
                .clip(RoundedCornerShape(AppShapes.rounded()))
                .background(colors.chrome)
                .border(1.dp, colors.accentPickedHex, RoundedCornerShape(AppShapes.rounded()))
                // No-op handler so presses on the sheet itself don't reach the scrim
                .onPress {}
                .padding(Dimens.spacingLarge())
        ) { content() }
    }
}

@Composable
private fun GroupLabel(text: String) {
    Text(
        text,
        color = DesktopThemeColors.getColors().textSecondary,
        style = AppTypography.label()
    )
}
