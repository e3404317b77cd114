/*
 * Lays out an album tile's caption as a column whose minimum height comes from the current detail
 * level, so tiles line up even when their text is short. When asked to, it also keeps room for a
 * quality tier line by stacking the real caption over an invisible copy of that line. A separate
 * helper builds the styled album title text from the album's name and version.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.Album
import app.renlevo.android.model.DetailLevel
import app.renlevo.android.model.LossyQuality
import app.renlevo.android.model.LyricsTitleFormatter
import app.renlevo.android.model.TrackColumns
import app.renlevo.android.model.TrackField
import app.renlevo.android.model.createAlbumTitleDrawing

import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.buildSongTitle
import app.renlevo.desktop.LocalSourceSort as localSourceSort
import app.renlevo.desktop.LocalSummaryStyle as localSummaryStyle
import app.renlevo.desktop.localTitleEnabled
import app.renlevo.desktop.scenes.LocalQualityBadgeEnabled as localLosslessEnabled

@Composable
fun AlbumTileCaption(
    modifier: Modifier = Modifier,
    style: DetailLevel = localSummaryStyle.current,
    baseTitleStyle: TextStyle = AppTypography.Typography.captionStyle,
    baseSubtitleStyle: TextStyle = AppTypography.Typography.subtitleStyle,
    spacing: Dp = Dimens.Spacing.gap,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    reserveTierLine: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // This is 0.dp unless the detail level is extended, so the height floor only applies in
    // extended mode.
    val reservedHeight = reservedCaptionHeight(style, baseTitleStyle, baseSubtitleStyle, spacing)
    // Both conditions must hold: the caller asks for the tier line, and the QUALITY column is
    // visible under the current quality badge setting.
    val showQualityLine = reserveTierLine && TrackColumns.getVisibleColumns(
        localLosslessEnabled.current
    ).contains(TrackField.QUALITY)
    // Without the tier line, a plain column with the height floor is enough and no overlay is
    // built.
    if (!showQualityLine) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = reservedHeight),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = horizontalAlignment,
            content = content
        )
        return
    }

    // The Box sizes itself to its taller child. For example, a 40dp reserved height, 4dp spacing
    // and a 16dp label give a caption at least 60dp tall, while the content decides its own
    // layout.
    Box(modifier = modifier.fillMaxWidth()) {
        // Invisible placeholder that reserves the caption height plus the quality line.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(0f)
                .clearAndSetSemantics { },
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = Alignment.Start
        ) {
            // Zero alpha hides this column and the cleared semantics keep screen readers from
            // announcing it, but it still takes up its full layout size.
            Spacer(Modifier.height(reservedHeight))
            QualityTierLabel(LossyQuality.LOSSLESS)
        }

        // This is declared last so it draws over the placeholder. It keeps the caller's alignment,
        // while the placeholder always starts at the left.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = horizontalAlignment,
            content = content
        )
    }
}

/**
 * Returns the caption's minimum height in Dp for the given detail level, text styles and spacing.
 */
@Composable
private fun reservedCaptionHeight(
    style: DetailLevel,
    baseTitleStyle: TextStyle,
    baseSubtitleStyle: TextStyle,
    spacing: Dp
): Dp {
    return if (!style.isExtended) {
        0.dp
    } else {
        // Each style is measured on a single line of sample text, so the result follows the font
        // size and line height rather than any real title.
        val textMeasurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // Height of a single line in each style.
        val titleHeight = textMeasurer.measure(
            text = "Ag",
            style = baseTitleStyle
        ).size.height.toFloat()
        val subtitleHeight = textMeasurer.measure(
            text = "Ag",
            style = baseSubtitleStyle
        ).size.height.toFloat()
        // The one-line heights in pixels and the spacing converted to pixels are passed in, and
        // the pixel result is converted back to Dp.
        ScoreCalculator.computeScore(
            h = style,
            widthWeight = titleHeight,
            heightWeight = subtitleHeight,
            offset = with(density) { spacing.toPx() }
        ).let { with(density) { it.toDp() } }
    }
}

@Composable
fun albumVersionTitle(
    album: Album,
    fontSize: TextUnit,
    color: Color,
    lineHeight: TextUnit,
    subtleColor: Color = DesktopThemeColors.current.mutedText
) : AnnotatedString {
    // The displayed title comes from the album's name plus its version suffix, arranged according
    // to the current source sort setting.
    val formattedTitle = LyricsTitleFormatter.resolveDisplayTitles(
        title = album.name,
        suffix = album.version,
        mode = localSourceSort.current
    )

    val drawing = createAlbumTitleDrawing(
        formattedTitle,
        localTitleEnabled.current
    )

    // The muted color defaults to the theme's muted text color.
    return buildSongTitle(
        drawing,
        color,
        lineHeight,
        fontSize,
        subtleColor
    )
}
