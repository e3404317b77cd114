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

/** [content] with [list] as its context menu ([RenleVoContextMenuArea]). */
@androidx.compose.runtime.Composable
fun ContextMenuForContainer(list: List<MenuEntry>, content: @androidx.compose.runtime.Composable () -> Unit) =
    RenleVoContextMenuArea({ list }, content = content)
