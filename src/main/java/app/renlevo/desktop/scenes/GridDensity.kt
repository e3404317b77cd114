/*
 * Sizes lazy-grid cells and their contents from a cover edge length, sending each value through
 * AdaptiveCalculator together with the LocalAdaptiveDensity flag. MacGridTileCell asks
 * densityTileWidth for a width cap for each cell. When there is no cap, it marks the cell as
 * filling through GridTileFills; otherwise it pins the content left inside a width-capped box.
 * GridTileArtwork reads that mark, so it provides a non-null LocalArtworkEdge only inside a
 * filling GridTileFills scope, and gridTileArtworkSlot wraps an artwork lambda so each call goes
 * through it. Caption sizes come from gridCaptionFonts and are applied to the app typography by
 * captionTextStyles.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.AdaptiveCalculator
import app.renlevo.android.model.GridCaptionFonts
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.LocalAdaptiveDensity

/** 图块基调宽。 */
internal val DefaultTileWidth: Dp = 200.dp

/** 当前格是否无宽度上限——由 [GridTileFills] 写入，[GridTileArtwork] 读取。 */
private val LocalTileFillsCell = compositionLocalOf { false }

/** 封面边长档位；仅在无宽度上限的格内由 [GridTileArtwork] 提供，否则为 null。 */
internal val LocalArtworkEdge = compositionLocalOf<Int?> { null }

/** 为 true 时 [gridCaptionFonts] 直接使用 [GridCaptionFonts.fallback]。 */
internal val LocalCompactCaption = compositionLocalOf { false }

/** 经 [AdaptiveCalculator] 按 [LocalAdaptiveDensity] 校正下限后的 [GridCells.Adaptive]。 */
@Composable
@ReadOnlyComposable
fun densityAdaptive(
    coverEdge: Dp,
): GridCells {
    // No upper bound is passed to adaptiveRange, so only its minimum reaches GridCells.Adaptive,
    // and the grid fits as many columns of at least that width as the row allows.
    val density = LocalAdaptiveDensity.current
    val range = AdaptiveCalculator.adaptiveRange(coverEdge.value, null, density)
    return GridCells.Adaptive(minSize = range.minimum.dp)
}

/**
 * 双值变体：未启用自适应密度时原样使用两个值；否则经 [AdaptiveCalculator] 校正，
 * 缺上限时以校正后的下限代替。
 */
@Composable
@Suppress("unused")
fun densityAdaptiveCells(
    coverEdge: Dp,
    peopleDensityCap: Dp,
): GridCells {
    val density = LocalAdaptiveDensity.current
    // With the density flag off, AdaptiveCalculator is skipped and both inputs pass through
    // unchanged, so 180.dp and 240.dp stay 180 and 240.
    if (!density) {
        return AdaptiveCells(
            minSize = coverEdge,
            maxSize = peopleDensityCap,
        )
    }
    val range = AdaptiveCalculator.adaptiveRange(coverEdge.value, peopleDensityCap.value, density)
    val minimum = range.minimum.dp
    // Falling back to the minimum makes both bounds equal, so a missing cap gives cells of one
    // fixed width rather than an unbounded maximum.
    val maximum = (range.maximum ?: range.minimum).dp
    return AdaptiveCells(minSize = minimum, maxSize = maximum)
}

/** 单格宽度上限；返回 null 时不限宽（见 [constrainWidth]）。 */
@Composable
@ReadOnlyComposable
fun densityTileWidth(coverEdge: Dp): Dp? =
    AdaptiveCalculator.pickFloat(coverEdge.value, LocalAdaptiveDensity.current)?.dp

/** [tileWidth] 为 null 时原样返回，否则 widthIn(max = tileWidth)。 */
@Suppress("unused")
fun Modifier.constrainWidth(tileWidth: Dp?): Modifier = when {
    // A null cap returns the receiver itself, so callers can chain this modifier whether or not a
    // cap exists.
    tileWidth == null -> this
    else -> widthIn(max = tileWidth)
}

/**
 * Grid 内单格外壳：无宽度上限时经 [GridTileFills] 直接铺满；
 * 否则在 fillMaxWidth 的框内居左并按上限限宽。
 */
@Composable
fun MacGridTileCell(minSizeDp: Dp = 180.dp, content: @Composable () -> Unit) {
    // A null result means the tile has no width cap and takes the whole cell.
    val effectiveCell = densityTileWidth(minSizeDp)
    if (effectiveCell == null) {
        // effectiveCell is always null on this branch, so GridTileFills provides true and any
        // nested GridTileArtwork gets a non-null edge.
        GridTileFills(effectiveCell) { content() }
    } else {
        // The outer box fills the cell width so that TopStart has room to pin the narrower inner
        // box to the left edge when the cell is wider than the cap.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(modifier = Modifier.widthIn(max = effectiveCell)) {
                content()
            }
        }
    }
}

/** 向 [content] 提供「本格是否无宽度上限」（[effectiveCell] 为 null 即无上限）。 */
@Composable
fun GridTileFills(
    effectiveCell: Dp?,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalTileFillsCell provides (effectiveCell == null),
        content = content,
    )
}

/** 在无宽度上限的格内，为封面提供按 [sample] 换算的档位边长；否则提供 null。 */
@Composable
fun GridTileArtwork(
    sample: Int,
    content: @Composable () -> Unit,
) {
    // Outside any GridTileFills scope this reads the default false. The capped branch of
    // MacGridTileCell provides nothing, so artwork there also gets null unless an outer scope says
    // otherwise.
    val noCell = LocalTileFillsCell.current
    val artSample = if (noCell) AdaptiveCalculator.scaleInt(sample, true) else null
    CompositionLocalProvider(
        LocalArtworkEdge provides artSample,
        content = content,
    )
}

/** 把 artwork 槽包进 [GridTileArtwork]；槽为 null 时返回 null。 */
fun gridTileArtworkSlot(
    sampleUrl: Int,
    artwork: (@Composable (String, Modifier) -> Unit)?,
): (@Composable (String, Modifier) -> Unit)? {
    if (artwork == null) {
        return null
    }
    // The wrapper runs GridTileArtwork when it is composed, so the edge comes from the cell the
    // artwork is placed in, not from where the slot was built.
    return { url: String, mod: Modifier ->
        GridTileArtwork(sampleUrl) { artwork(url, mod) }
    }
}

/** 标题 / 副标题字号档位。 */
@Composable
@ReadOnlyComposable
fun gridCaptionFonts(): GridCaptionFonts = when {
    // Compact captions skip AdaptiveCalculator; every other case takes the non-compact spec.
    LocalCompactCaption.current -> GridCaptionFonts.compactSpec()
    else -> AdaptiveCalculator.pickSpec(isCompact = false)
}

/** 按 [spec] 的字号复制标题 / 副标题样式。 */
fun captionTextStyles(spec: GridCaptionFonts): Pair<TextStyle, TextStyle> =
    AppTypography.captionTitle.copy(fontSize = spec.title.sp) to
        AppTypography.captionSubtitle.copy(fontSize = spec.subtitle.sp)
