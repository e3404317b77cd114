/*
 * Renders a mix card's two text lines, the playlist name and then the subtitle, each cut to one
 * line with an ellipsis.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.android.api.MixPlaylist
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors

internal class MixCardLabels(
    private val mix: MixPlaylist,
    private val colors: DesktopColors,
    private val subtitle: String?,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        Text(
            mix.playlist.name,
            style = homeTitleStyle(AppTypography.title()),
            color = colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A null subtitle still emits an empty Text, so the card keeps its second line. The colour
        // is the accent unless the mix tag is learning, in which case it is tertiary.
        Text(
            subtitle ?: "",
            style = homeSubtitleStyle(AppTypography.subtitle()),
            color = if (!mix.tag.learning) colors.accentSolid else colors.textTertiary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
