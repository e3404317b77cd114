package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.rememberCursorPositionProvider

import app.renlevo.android.model.ArtistSelection
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.scenes.MenuEntry.MenuDivider
import app.renlevo.desktop.scenes.MenuEntry.MenuItem
import app.renlevo.desktop.scenes.MenuEntry.MenuSection
import app.renlevo.desktop.scenes.MenuEntry.Section
import app.renlevo.desktop.scenes.MenuEntry.ToggleMenuItem

/** Drops leading separators, repeated separators, and trailing separators and section headers so the menu has no dead rows. */
fun tidyEntries(entries: List<MenuEntry>): List<MenuEntry> {
    val out = mutableListOf<MenuEntry>()
    for (e in entries) {
        // Only dividers are skipped here, so a section header followed by a divider keeps both.
        if (e is MenuDivider && (out.isEmpty() || out.last() is MenuDivider)) continue
        out.add(e)
    }
    // Loops because removing a trailing divider can expose a section header and vice versa. For
    // example, [Divider, A, Divider, Divider, Section, Divider] becomes [A]. Empty input returns
    // an empty list.
    while (out.isNotEmpty() && (out.last() is MenuDivider || out.last() is Section)) {
        out.removeAt(out.lastIndex)
    }
    return out
}

/**
 * Wraps [content] so that a secondary (right) press opens a menu of [entries] at the cursor.
 */
@Composable
fun RenleVoContextMenuArea(
    entries: () -> List<MenuEntry>,
    /** Whether the opened popup takes focus. */
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // null means the menu is closed; a non-null list is the snapshot taken at the press, so the
    // rows stay fixed while the menu is open.
    var menuEntries by remember { mutableStateOf<List<MenuEntry>?>(null) }
    // pointerInput(Unit) never restarts its coroutine, so it reads the lambda through this state;
    // reading entries directly would keep calling the one captured on first composition.
    val latestEntries = rememberUpdatedState(entries)
    Box(
        modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // Events are observed but not consumed, so content still receives them. Only a
                    // press with the secondary button opens the menu, and a second right press
                    // while open replaces the entries.
                    if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                        menuEntries = latestEntries.value()
                    }
                }
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // Dismissing resets the state to null, which removes the popup from composition.
        menuEntries?.let { MenuPopup(it, onDismiss = { menuEntries = null }, focusable = enabled) }
    }
}

/**
 * Opens a menu of [entries] at the cursor when [content] is pressed. [trailing] composes
 * after [content] inside the same box.
 */
@Composable
fun RenleVoMenuButton(
    entries: () -> List<MenuEntry>,
    trailing: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    var menuEntries by remember { mutableStateOf<List<MenuEntry>?>(null) }
    Box(
        onPress(Modifier) {
            // entries() runs once per press; later changes do not reach an open menu.
            menuEntries = entries()
        },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        menuEntries?.let {
            MenuPopup(
                it,
                onDismiss = { menuEntries = null },
            )
        }
        trailing()
    }
}

/** Popup at the cursor listing the tidied [entries]. */
@Composable
internal fun MenuPopup(
    entries: List<MenuEntry>,
    onDismiss: () -> Unit,
    /** Whether the popup takes focus; an outside press dismisses it either way. */
    focusable: Boolean = true,
) {
    Popup(
        popupPositionProvider = rememberCursorPositionProvider(),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = focusable),
    ) {
        MenuPanel {
            // Tidying happens at display time, so callers may build lists with stray dividers
            // or empty trailing sections.
            tidyEntries(entries).forEach { entry ->
                MenuRow(entry, onDismiss)
            }
        }
    }
}

/**
 * The shared menu panel chrome: shadowed, rounded, opaque surface with an outline. The panel
 * sizes to its widest row and never below [width].
 */
@Composable
private fun MenuPanel(
    // Minimum panel width.
    width: Dp = 180.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = DesktopThemeColors.getColors()
    // width(IntrinsicSize.Max) measures the widest row so fillMaxWidth rows all match it; widthIn
    // then raises that to at least width. elevated is painted over canvasOpaque, so any
    // transparency in elevated shows that base instead of the content beneath.
    Column(
        modifier =
            Modifier
                .shadow(8.dp, RoundedCornerShape(AppShapes.Shapes.medium()))
                .clip(RoundedCornerShape(AppShapes.Shapes.medium()))
                .background(colors.canvasOpaque)
                .background(colors.elevated)
                .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.Shapes.medium()))
                .width(IntrinsicSize.Max)
                .widthIn(min = width)
                .padding(horizontal = 0.dp, vertical = Dimens.Spacing.vertical),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) { content() }
}

/** One row for a menu entry; an activated entry runs its action, then [onDismiss]. */
@Composable
private fun MenuRow(
    entry: MenuEntry,
    onDismiss: () -> Unit,
) {
    val colors = DesktopThemeColors.getColors()
    when (entry) {
        is MenuDivider ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.Spacing.gap, vertical = Dimens.Spacing.vertical)
                    .height(1.dp)
                    .background(colors.focused),
            )
        is ToggleMenuItem -> {
            Row(
                onPress(Modifier.fillMaxWidth()) { entry.onClick(); onDismiss() }
                    .padding(horizontal = Dimens.Spacing.horizontal, vertical = Dimens.Spacing.vertical),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Fixed 16dp leading slot keeps labels aligned whether or not the row is checked.
                Box(Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                    if (entry.checked) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = colors.textPrimary,
                        )
                    }
                }
                Spacer(Modifier.width(Dimens.Spacing.gap))
                Text(entry.label, color = colors.textPrimary, style = AppTypography.Typography.body())
                // Fills the rest of the row so the whole width stays pressable and labels stay
                // left-aligned.
                Spacer(Modifier.weight(1f))
            }
        }
        is MenuItem -> {
            // A disabled item has no press handler, so pressing it neither runs its action nor
            // closes the menu; it is only dimmed.
            val press = if (entry.enabled) onPress(Modifier) { entry.onClick(); onDismiss() } else Modifier
            Text(
                entry.label,
                Modifier.fillMaxWidth().then(press)
                    .padding(horizontal = Dimens.Spacing.horizontal, vertical = Dimens.Spacing.vertical),
                color = if (entry.enabled) colors.textPrimary else colors.textTertiary,
                style = AppTypography.Typography.body(),
            )
        }
        // Non-interactive section heading.
        is Section ->
            Text(
                entry.label,
                Modifier.fillMaxWidth()
                    .padding(start = Dimens.Spacing.horizontal, top = Dimens.Spacing.gap, end = Dimens.Spacing.horizontal, bottom = Dimens.Spacing.vertical),
                color = colors.textTertiary,
                style = AppTypography.Typography.heading(),
            )
        // Submenu: pressing the row toggles a popup listing the nested entries.
        is MenuSection -> {
            // Expansion state is per row, and each section row opens its own submenu
            // independently.
            var expanded by remember { mutableStateOf(false) }
            Box {
                Row(
                    onPress(Modifier.fillMaxWidth()) { expanded = !expanded }
                        .padding(horizontal = Dimens.Spacing.horizontal, vertical = Dimens.Spacing.vertical),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(entry.label, color = colors.textPrimary, style = AppTypography.Typography.body())
                    // trailingGap keeps a minimum space between label and arrow when the panel is
                    // at its intrinsic width; the weighted spacer then pushes the arrow to the
                    // right edge.
                    Spacer(Modifier.width(Dimens.Spacing.trailingGap))
                    Spacer(Modifier.weight(1f))
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.textTertiary,
                    )
                }
                if (expanded) {
                    Popup(
                        popupPositionProvider = SubmenuPositionProvider,
                        onDismissRequest = { expanded = false },
                        properties = PopupProperties(focusable = true),
                    ) {
                        // A zero minimum lets the submenu size to its own widest row instead of
                        // the 180dp default.
                        MenuPanel(0.dp) {
                            // Children receive the outer onDismiss, so activating a nested item
                            // closes the whole menu, not just this submenu.
                            tidyEntries(entry.entries).forEach { child -> MenuRow(child, onDismiss) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Star-rating toggle entries from 5 stars down to 0, the current rating checked.
 * [onSelect] receives 0..5.
 */
fun starRatingEntries(
    current: Int,
    onSelect: (Int) -> Unit,
): List<MenuEntry> =
    (5 downTo 0).map { n ->
        ToggleMenuItem(if (n == 1) "1 star" else "$n stars", checked = n == current) { onSelect(n) }
    }

/**
 * The track's "Show Artist" entry: a single item for one artist, a section of names for
 * several, and null when the track has no artist.
 */
fun artistEntry(
    track: Track,
    onOpenArtist: (artistId: String) -> Unit,
): MenuEntry? =
    when (val selection = ArtistSelection.forTrack(track)) {
        // No entry at all, so callers can drop it from the list.
        ArtistSelection.None -> null
        is ArtistSelection.One ->
            MenuItem("Show Artist") { onOpenArtist(selection.artistId) }
        is ArtistSelection.Several ->
            MenuSection(
                label = "Show Artist",
                entries =
                    selection.artists.map { artist ->
                        MenuItem(artist.name) { onOpenArtist(artist.id) }
                    },
            )
    }

/** Places a submenu beside the row that opens it: to its right, or to its left where the window has no room. */
private object SubmenuPositionProvider : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        val x = if (anchorBounds.right + popupContentSize.width <= windowSize.width) anchorBounds.right else anchorBounds.left - popupContentSize.width
        val y = anchorBounds.top.coerceAtMost(windowSize.height - popupContentSize.height)
        return IntOffset(x.coerceAtLeast(0), y.coerceAtLeast(0))
    }
}

/** The context-menu area ([RenleVoContextMenuArea]) under the name the rows and cells call. */
object ActionableContainer {
    /** [content] with [menuEntries], built at each right press, as its menu. */
    @Composable
    fun CapsuleButton(menuEntries: () -> List<MenuEntry>, content: @Composable () -> Unit) =
        RenleVoContextMenuArea(menuEntries, content = content)
}
