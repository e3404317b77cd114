/*
 * Builds the desktop home shelf that lists fresh finds and wishlist entries. It reads three things
 * as Compose state: the default refreshable list of finds, that list's refreshing flag, and the
 * current wishlist store from WishlistSession. It then picks one of four outcomes: nothing, a
 * spinner, a finds row, or a wishlist row under the finds. Every tile sits inside a capsule button
 * whose menu comes from tileActions. Menu items call back through ActionCallbacks for loading and
 * opening links, and through the nullable WishlistStore for wishlist changes, so those items do
 * nothing while no store is present.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.FreshFind
import app.renlevo.android.model.FreshFindKind
import app.renlevo.android.model.RefreshableListStore
import app.renlevo.android.model.Track
import app.renlevo.android.model.WishlistItem
import app.renlevo.android.model.WishlistSession
import app.renlevo.android.model.WishlistStore
import app.renlevo.android.model.MusicService
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors

/**
 * One width sets both the square artwork box and the text column of every tile, so changing it
 * resizes all the icons in proportion.
 */
private val freshFindTileWidth: Dp = 140.dp

/**
 * Recomposes whenever the finds, the refreshing flag, the session's store or that store's items
 * change, because each is read through collectAsState.
 */
@Composable
fun FreshFindsHomeShelf(
    config: ActionCallbacks,
    onTrack: (Track) -> Unit,
) {
    val freshStore = RefreshableListStore.Default
    // The session may hold no store. In that case the wishlist is empty and every wishlist menu
    // action has no effect.
    val storeState = WishlistSession.state.collectAsState()
    val itemsState = freshStore.items.collectAsState()
    val refreshingState = freshStore.refreshing.collectAsState()
    // Read once per composition. The later checks read the same State again and get the same list
    // within this pass.
    val songs = currentFreshFinds(itemsState)
    // With no store the effect key is null, so config.load still runs once on first composition
    // and runs again each time a store with a different key appears.
    val currentController = currentController(storeState)
    // Reloads whenever the wishlist store's key changes.
    LaunchedEffect(currentController?.key) { config.load.invoke() }
    // Subscribes to the items of whichever store is current and falls back to an empty list when
    // there is none.
    val wishlist = (currentController?.items?.collectAsState()?.value ?: emptyList())

    // Hide the shelf when there is nothing to show and nothing loading.
    if (currentFreshFinds(itemsState).isEmpty() && wishlist.isEmpty() && !currentFlag(refreshingState)
    ) return

    val c = DesktopThemeColors.current
    Column(
        verticalArrangement = Arrangement.spacedBy(Dimens.shelfSectionSpacing),
        horizontalAlignment = Alignment.Start
    ) {
        // Section header.
        Column(
            modifier = Modifier.padding(horizontal = Dimens.shelfHeaderInset),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Fresh Finds", color = c.textPrimary, style = AppTypography.horizontalShelfTitle)
            Text("Not on your server yet", color = c.textSecondary, fontSize = 11.sp)
        }
        // The spinner shows only on a first load. While refreshing with finds already present, the
        // old finds stay on screen instead.
        if (currentFlag(refreshingState) && currentFreshFinds(itemsState).isEmpty()) {
            CircularProgressIndicator(
                modifier = Modifier.padding(horizontal = Dimens.shelfHeaderInset).size(16.dp),
                color = c.textSecondary,
                strokeWidth = 2.dp
            )
        } else if (currentFreshFinds(itemsState).isNotEmpty()) {
            // Fresh finds are paired with null, so their menus offer add or remove by toggle, and
            // their wishlisted badge comes from an id match against the wishlist.
            FreshFindsRow(songs.map { it to null }, currentController, wishlist, config, onTrack)
        }
        // Wishlist row below the fresh finds.
        if (wishlist.isNotEmpty()) {
            // For example, three saved items give the heading "Wishlist · 3".
            Text(
                "Wishlist · ${wishlist.size}",
                modifier = Modifier.padding(horizontal = Dimens.shelfHeaderInset).padding(top = Dimens.shelfSubheaderSpacing),
                color = c.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
            )
            // Each saved item is turned into a FreshFind for display and kept alongside it, so its
            // menu can remove it by id.
            FreshFindsRow(wishlist.map { it.asFind to it }, currentController, wishlist, config, onTrack)
        }
    }
}

/**
 * Lays out one horizontally paged row, and every tile in it gets the same padding, spacing and
 * width.
 */
@Composable
private fun FreshFindsRow(
    entries: List<Pair<FreshFind, WishlistItem?>>,
    controller: WishlistStore?,
    wishlist: List<WishlistItem>,
    config: ActionCallbacks,
    onTrack: (Track) -> Unit,
) {
    val padding = PaddingValues(horizontal = Dimens.shelfHeaderInset)
    val spacing = Arrangement.spacedBy(Dimens.shelfTileSpacing)
    PagedShelfRow(
        horizontalArrangement = spacing,
        contentPadding = padding
    ) {
        // Tiles are keyed by label, so a tile keeps its identity across recompositions as long as
        // its label stays the same.
        items(count = entries.size, key = { "fresh-${entries[it].first.label}" }) { index ->
            val (entry, wishItem) = entries[index]
            // A tile counts as wishlisted when it is a wishlist row or its id is on the wishlist.
            val isWishlisted = wishItem != null || wishlist.any { it.id == entry.label }
            // The menu lambda is passed as-is, so tileActions is evaluated only when the button
            // asks for its entries.
            ActionableContainer.CapsuleButton(
                menuEntries = { tileActions(entry, wishItem, isWishlisted, controller, config, onTrack) }
            ) {
                FreshFindTile(entry, isWishlisted, freshFindTileWidth)
            }
        }
    }
}

/**
 * Draws a placeholder tile with a dashed outline in place of artwork, plus two text lines. The
 * caller supplies the wishlisted state.
 */
@Composable
private fun FreshFindTile(
    entry: FreshFind,
    isWishlisted: Boolean,
    size: Dp,
) {
    val c = DesktopThemeColors.current
    // The same size value sets both the column width and the square box, so the tile is as wide as
    // its artwork area.
    Column(modifier = Modifier.width(size), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // The icons scale with the tile. At a freshFindTileWidth of 140dp, the centre glyph is 30.8dp and
        // the corner badge is 19.6dp.
        Box(
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(10.dp))
                .background(c.elevated.copy(alpha = 0.5f))
                .drawBehind {
                    // 1.5dp stroke, 6dp dash / 4dp gap.
                    drawDashedBorder(c.textTertiary)
                }
        ) {
            // Album or song glyph.
            Icon(
                if (entry.kind == FreshFindKind.ALBUM) {
                    // Only the ALBUM kind gets the library glyph.
                    Icons.Filled.LibraryMusic
                } else {
                    // Every other kind falls through to the single-note glyph.
                    Icons.Filled.MusicNote
                },
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).size(size * 0.22f),
                tint = c.textTertiary
            )
            // A top-right badge shows a check in the accent colour when the tile is wishlisted,
            // and an outlined plus in the secondary colour otherwise.
            Icon(
                if (isWishlisted) Icons.Filled.CheckCircle else Icons.Filled.AddCircleOutline,
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(size * 0.14f),
                tint = if (isWishlisted) c.accentSolid else c.textSecondary
            )
        }
        // Title and subtitle, one line each.
        Text(
            entry.title,
            color = c.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The subtitle is whatever formatWithSeed returns, cut to one line with an ellipsis.
        Text(
            entry.formatWithSeed(),
            color = c.textTertiary,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Builds the menu in a fixed order: an optional Play item with a divider, then the "Open in"
 * service links, another divider, and the wishlist actions.
 */
fun tileActions(
    entry: FreshFind,
    wishItem: WishlistItem?,
    isWishlisted: Boolean,
    controller: WishlistStore?,
    config: ActionCallbacks,
    onTrack: (Track) -> Unit,
): List<MenuEntry> = buildList {
    // Play entry when the find resolves to a track.
    entry.toTrack()?.let { track ->
        add(MenuEntry.MenuItem(entry.coverArt?.let { "Play from ${it.displayName}" } ?: "Play", onClick = { onTrack(track) }))
        // This divider is added only when Play is, so a find with no track starts directly at
        // "Open in".
        add(MenuEntry.MenuDivider)
    }
    // Search links on the streaming services.
    add(MenuEntry.Section("Open in"))
    // Services are ordered using the find's coverArt, which may be null.
    for (svc in MusicService.orderedServices(entry.coverArt)) {
        // A service with no search URL is skipped, yet the "Open in" heading is always added, even
        // if no link follows it.
        val url = svc.buildSearchUrl(artist = entry.artist, title = entry.title) ?: continue
        add(MenuEntry.MenuItem(svc.displayName, onClick = { config.openUrl(url) }))
    }
    // Always present, splitting the links from the wishlist actions.
    add(MenuEntry.MenuDivider)
    // Rows from the wishlist row carry their WishlistItem, so removal uses the item's own id
    // rather than a toggle.
    if (wishItem != null) {
        // Wishlist rows can only be removed.
        add(MenuEntry.MenuItem("Remove from Wishlist", onClick = { controller?.removeById(wishItem.id) }))
    } else {
        // The label follows isWishlisted, but the click always calls toggle on the find, leaving
        // the store to decide whether to add or remove.
        add(MenuEntry.MenuItem(
            if (isWishlisted) "Remove from Wishlist" else "Add to Wishlist",
            onClick = { controller?.toggle(entry) }
        ))
        // Album-wide save, only when the find has an album.
        if (!entry.album.isNullOrEmpty()) {
            // Shown only when album is non-null and not empty.
            add(MenuEntry.MenuItem("Add Album to Wishlist", onClick = { controller?.addAlbum(entry) }))
        }
    }
}

// MARK: - Helpers

private fun DrawScope.drawDashedBorder(color: Color) {
    // The stroke is centred on the path, so the rectangle is inset by half the stroke and shrunk
    // by the full stroke. At density 2 the stroke is 3px, the inset is 1.5px, and a 280px box
    // draws a 277px rectangle that stays inside the clip.
    val strokeWidthPx = 1.5.dp.toPx()
    val inset = strokeWidthPx / 2
    drawRoundRect(
        color = color,
        topLeft = Offset(inset, inset),
        size = Size(size.width - strokeWidthPx, size.height - strokeWidthPx),
        cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx()),
        style = Stroke(
            width = strokeWidthPx,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
        )
    )
}

/**
 * Reading State.value during composition subscribes the caller to recompose when the value
 * changes. The same holds for the two helpers below.
 */
private fun currentController(state: State<WishlistStore?>): WishlistStore? = state.value

private fun currentFreshFinds(state: State<List<FreshFind>>): List<FreshFind> = state.value

private fun currentFlag(state: State<Boolean>): Boolean = state.value
