package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** One grid cell holding a tile no wider than [maxWidth]; null lets the tile fill the cell. */
@Composable
fun GridTile(maxWidth: Dp?, content: @Composable () -> Unit) {
    if (maxWidth == null) GridTileFills(null, content) else MacGridTileCell(maxWidth, content)
}

/** The tile width for a cover edge of [edge] under the adaptive density setting; null when tiles fill their cells. */
@Composable
fun rememberGridTileSize(edge: Dp): Dp? = densityTileWidth(edge)

/** Keeps a tile within [size] (see [rememberGridTileSize]). */
fun Modifier.gridTile(size: Dp?): Modifier = constrainWidth(size)
