package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/**
 * The song menus' "neverReport" entry ([app.renlevo.android.model.MenuScreen]): the song kept from scrobbling, or let
 * scrobble again. The view model hands its toggle in at its start; without one there is no entry.
 */
object NeverReportMenu {
    @Volatile var onToggle: ((Track) -> Unit)? = null
    @Volatile var isExcluded: (Track) -> Boolean = { false }

    fun createItem(track: Track): MenuEntry.Item? {
        val toggle = onToggle ?: return null
        return MenuEntry.Item(if (isExcluded(track)) "Include in Scrobbling" else "Exclude from Scrobbling") { toggle(track) }
    }
}
