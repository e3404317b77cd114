package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/** The Rate submenu: no rating, then one to five stars; [onRate] gets 0 to 5. */
fun ratingItemsFor(onRate: (Int) -> Unit): List<MenuEntry> =
    (0..5).map { stars ->
        MenuEntry.Item(if (stars == 0) "No Rating" else "★".repeat(stars)) { onRate(stars) }
    }

/**
 * Show Artist for [track]: one entry for a single artist, a submenu naming each credited artist
 * when there are several; [onArtist] gets the chosen artist's id.
 */
fun artistMenuEntry(track: Track, onArtist: (String) -> Unit): MenuEntry? {
    val credited = track.credits.filter { it.id != null }
    if (credited.size > 1) {
        return MenuEntry.Submenu("Show Artist", credited.map { credit -> MenuEntry.Item(credit.name) { onArtist(credit.id!!) } })
    }
    val id = credited.singleOrNull()?.id ?: track.artistId ?: return null
    return MenuEntry.Item("Show Artist") { onArtist(id) }
}

/**
 * These entries as a desktop context menu: items as they are, a submenu's entries under its
 * label ("Rate: ★★"), checkable items marked when checked; dividers, headings and disabled items
 * are left out.
 */
fun List<MenuEntry>.toContextMenuItems(prefix: String = ""): List<androidx.compose.foundation.ContextMenuItem> = flatMap { entry ->
    when (entry) {
        is MenuEntry.Item -> if (entry.enabled) listOf(androidx.compose.foundation.ContextMenuItem(prefix + entry.label, entry.onClick)) else emptyList()
        is MenuEntry.Checkable -> listOf(androidx.compose.foundation.ContextMenuItem(prefix + (if (entry.checked) "✓ " else "") + entry.label, entry.onClick))
        is MenuEntry.Submenu -> entry.entries.toContextMenuItems("$prefix${entry.label}: ")
        MenuEntry.Divider, is MenuEntry.Section -> emptyList()
    }
}

/** [content] with [list] as its context menu (see [toContextMenuItems]). */
@androidx.compose.runtime.Composable
fun ContextMenuForContainer(list: List<MenuEntry>, content: @androidx.compose.runtime.Composable () -> Unit) =
    androidx.compose.foundation.ContextMenuArea(items = { list.toContextMenuItems() }, content = content)
