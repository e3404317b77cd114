/*
 * Shows the albums of one home shelf as a full-screen, keyboard-dismissible grid, or a pulsing
 * placeholder grid while no albums are present. AlbumGridSheet removes duplicate ids and asks for
 * focus whenever the shelf changes, so its preview key handler receives Escape. It then shows
 * either GridSkeleton or a lazy grid, and both take their column sizing from densityAdaptiveCells
 * with cardWidth. When the last cell is composed, onEndReached is called once for each list size,
 * so the caller can append more albums. The file also holds a graphicsLayer modifier that switches
 * alpha on a lambda.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.AdaptiveCalculator
import app.renlevo.android.model.Album
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.getIsCompactLocal
import app.renlevo.desktop.onPress

/**
 * Shared by the grid's column sizing, the tile width override and the skeleton's placeholder
 * squares, so the placeholders take the same size as the real tiles.
 */
private val cardWidth = 180.dp

/**
 * A full-screen overlay that renders [albums] in a [densityAdaptiveCells] poster grid.
 * Esc or the back arrow dismiss it.
 *
 * Tiles are drawn by [homeAlbumTile].
 */
@Composable
fun AlbumGridSheet(
    group: HomeShelf,
    albums: List<Album>,
    label: (Album) -> String,
    onAlbumClick: (Album) -> Unit,
    onAlbumLongClick: (Album) -> Unit,
    onDismiss: () -> Unit,
    onEndReached: (() -> Unit)? = null,
    onAction: ((String) -> Unit)? = null,
    indexedLabel: (Album, Int) -> String = { album, _ -> label(album) },
) {
    val colors = DesktopTheme.colors
    // defensive de-dup so no tile is duplicated on screen.
    val unique = remember(albums) { albums.distinctBy { it.id } }
    // Focus target so the sheet receives key events and Esc can dismiss it.
    val focusRequester = remember { FocusRequester() }
    // Keyed on group, so focus is asked for again when the sheet shows another shelf. runCatching
    // absorbs the exception requestFocus throws if the requester is not yet attached to a
    // focusable node.
    LaunchedEffect(group) { runCatching { focusRequester.requestFocus() } }
    // Order matters. focusRequester sits before focusable so it targets this node, and the key
    // handler sits outside the padding. Background comes before padding, so the canvas colour
    // fills the padded border too.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent {
                // Only the KeyDown of Escape is consumed. Returning false lets key-ups and all
                // other keys pass on to the grid and tiles.
                if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
                    onDismiss(); true
                } else false
            }
            .padding(horizontal = Dimens.pageHorizontal(), vertical = Dimens.pageVertical()),
        verticalArrangement = Arrangement.spacedBy(Dimens.gap()),
    ) {
        // ── Header: back arrow + group title
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.gap()),
        ) {
            // Gives a 32dp press target around the smaller 22dp icon. A press calls the same
            // onDismiss as Escape.
            Box(
                Modifier
                    .size(32.dp)
                    .onPress(onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.ArrowBack,
                    contentDescription = "Back",
                    modifier = Modifier.size(22.dp),
                    tint = colors.accentSolid,
                )
            }
            Text(
                group.displayTitle,
                style = AppTypography.title(),
                color = colors.textPrimary,
            )
            Spacer(Modifier.weight(1f))
        }

        // Checked after de-duplication, so an empty input list also shows the skeleton.
        if (unique.isEmpty()) {
            GridSkeleton()
        } else {
            // Uses the same columns, padding and spacing as GridSkeleton, so replacing the
            // skeleton with real tiles does not shift the layout.
            LazyVerticalGrid(
                columns = densityAdaptiveCells(cardWidth, DefaultTileWidth),
                contentPadding = PaddingValues(vertical = Dimens.gridPadding()),
                verticalArrangement = Arrangement.spacedBy(Dimens.pageVertical()),
                horizontalArrangement = Arrangement.spacedBy(Dimens.gap()),
            ) {
                // Lazy grids reject duplicate keys, which is why the list is de-duplicated by id
                // first. The Int given to indexedLabel is not the cell index i. It is the result
                // of AdaptiveCalculator.pickInt for 320, 400 and whether
                // densityTileWidth(cardWidth) is null. The default indexedLabel ignores it and
                // falls back to label.
                itemsIndexed(unique, key = { _, album -> album.id }) { i, album ->
                    val tileLabel = indexedLabel(
                        album,
                        AdaptiveCalculator.pickInt(320, 400, densityTileWidth(cardWidth) == null),
                    )
                    // widthOverride can be null, as the null check in the line above allows.
                    // gridMode and captionFonts are fixed for every cell of this sheet.
                    homeAlbumTile(
                        album = album,
                        label = tileLabel,
                        onOpen = { onAlbumClick(album) },
                        onLongPress = { onAlbumLongClick(album) },
                        onAction = onAction,
                        widthOverride = densityTileWidth(cardWidth),
                        captionFonts = gridCaptionFonts(),
                        gridMode = true,
                    )
                    // Only the current last cell starts the effect. With 40 albums, composing cell
                    // 39 calls onEndReached. If the caller then grows the list to 60, cell 39 is
                    // no longer last, and the call comes again only when cell 59 is composed.
                    // Scrolling the last cell out and back in restarts the effect with the same
                    // key, so onEndReached can be called again.
                    if (i == unique.lastIndex && onEndReached != null) {
                        LaunchedEffect(unique.size) { onEndReached() }
                    }
                }
            }
        }
    }
}

/**
 * Placeholder tiles laid out in the same [densityAdaptiveCells] grid as [AlbumGridSheet],
 * with a pulsing ([rememberInfiniteTransition]) alpha, or a fixed one when compact.
 * Shown while the album list is empty.
 */
@Composable
private fun GridSkeleton() {
    val c = DesktopTheme.colors
    val compact = getIsCompactLocal().current
    // Moves linearly between 0.35 and 0.75 over 900 ms each way, so one full pulse takes 1.8 s.
    val pulse by rememberInfiniteTransition().animateFloat(
        initialValue = 0.35f,
        targetValue = 0.75f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
    )
    // The compact value 0.55 is the midpoint of the pulse range. The transition still runs in
    // compact mode, but its value is not used.
    val skeletonAlpha = if (compact) 0.55f else pulse
    val placeholder = c.focused
    // The alpha is set on the whole grid, so all placeholders fade together instead of each one
    // separately.
    LazyVerticalGrid(
        columns = densityAdaptiveCells(cardWidth, DefaultTileWidth),
        modifier = Modifier.alpha(skeletonAlpha),
        contentPadding = PaddingValues(vertical = Dimens.gridPadding()),
        verticalArrangement = Arrangement.spacedBy(Dimens.pageVertical()),
        horizontalArrangement = Arrangement.spacedBy(Dimens.gap()),
    ) {
        // Always eight placeholder cells, keyed 0 to 7.
        itemsIndexed(List(8) { it }, key = { _, item -> item }) { _, _ ->
            Column(
                verticalArrangement = Arrangement.spacedBy(Dimens.gridPadding()),
            ) {
                Box(
                    Modifier
                        .size(cardWidth)
                        .clip(RoundedCornerShape(AppShapes.large()))
                        .background(placeholder),
                )
                // The caption bar is 70% of cardWidth, which is 126dp at 180dp, and 12dp tall.
                Box(
                    Modifier
                        .width(cardWidth * 0.7f)
                        .height(12.dp)
                        .clip(RoundedCornerShape(AppShapes.small()))
                        .background(placeholder),
                )
            }
        }
    }
}

// Fully transparent while [drawing] returns true, opaque otherwise.
fun Modifier.applyConditionalAlpha(drawing: () -> Boolean): Modifier = this.graphicsLayer {
    // drawing() is called inside the graphicsLayer block, so a change in state it reads updates
    // only the layer and does not recompose the caller.
    alpha = if (drawing()) 0f else 1f
}
