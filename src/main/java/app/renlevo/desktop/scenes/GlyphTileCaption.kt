package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.android.model.Album
import app.renlevo.android.model.DetailLevel
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.LocalSummaryStyle

/**
 * The caption under a glyph tile ([SceneGlyphTile]): [AlbumTileCaption], holding
 * [fullTitle]'s lines at [alignment] and the height that [detailLevel] (else [LocalSummaryStyle]) reserves
 * for a title in [titleStyle] and a line in [taglineStyle].
 */
@Composable
fun AlbumText(
    detailLevel: DetailLevel?,
    titleStyle: TextStyle,
    taglineStyle: TextStyle,
    alignment: Alignment.Horizontal,
    reserveTierLine: Boolean = false,
    fullTitle: @Composable ColumnScope.() -> Unit,
) = AlbumTileCaption(
    style = detailLevel ?: LocalSummaryStyle.current,
    baseTitleStyle = titleStyle,
    baseSubtitleStyle = taglineStyle,
    horizontalAlignment = alignment,
    reserveTierLine = reserveTierLine,
    content = fullTitle,
)

/**
 * A glyph tile's caption lines: [album]'s title with its year ([annotate]), or [title] without an album,
 * then [secondaryText] when it is not blank; centred under a [round] tile.
 */
@Composable
fun sceneGlyphTile(
    album: Album?,
    title: String,
    theme: DesktopColors,
    detailLevel: DetailLevel?,
    round: Boolean,
    titleStyle: TextStyle,
    secondaryText: String?,
    taglineStyle: TextStyle,
) {
    val align = if (round) TextAlign.Center else TextAlign.Start
    val lines = detailLevel?.height ?: 1
    Text(
        album?.let { annotate(it, taglineStyle.fontSize, theme.textPrimary, titleStyle.fontSize) } ?: AnnotatedString(title),
        Modifier.fillMaxWidth(), theme.textPrimary, maxLines = lines, overflow = TextOverflow.Ellipsis, textAlign = align, style = titleStyle,
    )
    secondaryText?.takeIf { it.isNotBlank() }?.let {
        Text(it, Modifier.fillMaxWidth(), theme.textSecondary, maxLines = lines, overflow = TextOverflow.Ellipsis, textAlign = align, style = taglineStyle)
    }
}
