package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.CardDensity
import app.renlevo.android.model.GridCaptionFonts

/** The tile size Home's tiles are drawn at; defaults to [defaultTileScale]. */
val LocalTileScale: ProvidableCompositionLocal<CardDensity> = compositionLocalOf { defaultTileScale() }

/**
 * Reading LocalTileScale makes callers recompose when a different tile size is provided.
 */
@Composable
fun homeCoverSide(width: Dp = BaseCoverSide): Dp = LocalTileScale.current.scaledWidth(width.value).dp

/** A Home tile's width for a cover of [side] (already scaled to the tile size, [homeCoverSide]): the cover's side. */
fun scaledPrimary(side: Dp): Dp = side

@Composable
fun homeSmallSide(width: Dp): Dp = LocalTileScale.current.scaledHeight(width.value).dp

/**
 * The raw font size number is reused as sp, so an em size is read as sp and an unspecified size
 * stays NaN.
 */
@Composable
fun homeTitleStyle(style: TextStyle): TextStyle =
    style.copy(fontSize = LocalTileScale.current.scaledCaptionSize(style.fontSize.value).sp)

@Composable
fun homeSubtitleStyle(style: TextStyle): TextStyle =
    style.copy(fontSize = LocalTileScale.current.scaledLabelSize(style.fontSize.value).sp)

/** Display label for each tile size option. */
fun labelFor(density: CardDensity): String = when (density) {
    // No else branch, so a new CardDensity entry will not compile until it gets a label here.
    CardDensity.LARGE -> "Large"
    CardDensity.COMPACT -> "Compact"
}

/** The default caption fonts, scaled to the current tile size. */
@Composable
fun homeAlbumCaptionFonts(): GridCaptionFonts {
    val density = LocalTileScale.current
    val base = GridCaptionFonts.defaultSpec()
    // Title and subtitle use the same scaling as homeTitleStyle and homeSubtitleStyle, so grid
    // captions match Home's tiles.
    return GridCaptionFonts(
        title = density.scaledCaptionSize(base.title),
        subtitle = density.scaledLabelSize(base.subtitle),
    )
}

/** The tile size used when none has been provided. */
private fun defaultTileScale(): CardDensity = CardDensity.default
