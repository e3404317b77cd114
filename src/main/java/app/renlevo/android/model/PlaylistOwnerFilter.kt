package app.renlevo.android.model

/**
 * Playlist-owner filtering and the owner names offered in the Owner picker.
 */
object PlaylistOwnerFilter {
    /**
     * The Owner picker data, or `null` when there is nothing worth choosing.
     */
    fun ownerMenu(playlists: List<Playlist>, selection: PlaylistOwnerSelection, username: String?): PlaylistOwnerMenu? {
        // Returns null with fewer than two options, e.g. only the user's own playlists.
        if (!hasMultipleOwners(playlists, username)) return null
        return PlaylistOwnerMenu(ownerNames(playlists, username), resolveSelection(selection, playlists, username))
    }

    /**
     * Whether [playlist]'s owner matches [username].
     */
    fun matchesOwner(playlist: Playlist, username: String?): Boolean = OwnerMatcher.ownerMatches(playlist.owner, username)

    /**
     * Distinct foreign owner names, sorted naturally. Playlists with a missing owner
     * create no entry.
     */
    fun ownerNames(playlists: List<Playlist>, username: String?): List<String> {
        val seen = mutableSetOf<String>() // lowercased, for case-insensitive de-dup
        val out = mutableListOf<String>()
        for (p in playlists) {
            // A blank owner or a blank username counts as a match and is skipped. With no
            // username, every playlist is skipped and the list is empty.
            if (matchesOwner(p, username)) continue
            val owner = p.owner ?: continue
            // The first spelling seen wins among case-variants, e.g. "Ann" then "ANN" keeps "Ann".
            if (seen.add(owner.lowercase())) out += owner
        }
        // Sort the names naturally so "Owner 2" sorts before "Owner 10".
        return out.sortedWith { a, b -> NaturalOrder.naturalCompare(a, b) }
    }

    /**
     * Whether the Owner picker is worth showing at all: more than one selectable
     * option, counting the user's own playlists as one option and each distinct
     * foreign owner as another.
     */
    fun hasMultipleOwners(playlists: List<Playlist>, username: String?): Boolean {
        val ownMine = playlists.any { matchesOwner(it, username) }
        // Own playlists plus one foreign owner give 2 options, so the picker shows. A single
        // foreign owner with no own playlists gives 1, so it does not.
        val options = (if (ownMine) 1 else 0) + ownerNames(playlists, username).size
        return options > 1
    }

    /**
     * Resolve a stored selection against the options the playlists actually offer.
     * - Mine/All always survive as written
     * - an Owner naming no current foreign owner falls back to All
     * - Everything collapses to All once there's nothing worth choosing (no picker shown)
     */
    fun resolveSelection(selection: PlaylistOwnerSelection, playlists: List<Playlist>, username: String?): PlaylistOwnerSelection =
        if (!hasMultipleOwners(playlists, username)) {
            // A stored Mine or Owner also becomes All here.
            PlaylistOwnerSelection.AllSelection
        } else when (selection) {
            is PlaylistOwnerSelection.AllSelection, is PlaylistOwnerSelection.MineSelection -> selection
            is PlaylistOwnerSelection.OwnerSelection -> {
                // The spelling now in the playlists replaces the stored one, e.g. a stored "bob"
                // becomes "Bob".
                val name = ownerNames(playlists, username)
                    .firstOrNull { it.equals(selection.name, ignoreCase = true) }
                if (name != null) PlaylistOwnerSelection.OwnerSelection(name) else PlaylistOwnerSelection.AllSelection
            }
        }

    /**
     * The playlists belonging to the selected owner group, in the caller's order.
     */
    fun selectPlaylists(selection: PlaylistOwnerSelection, playlists: List<Playlist>, username: String?): List<Playlist> =
        filterByOwner(selection, playlists, playlists, username)

    /**
     * The playlists from [playlists] belonging to the selected owner group, with the
     * selection resolved against [theoretical].
     */
    fun filterByOwner(selection: PlaylistOwnerSelection, playlists: List<Playlist>, theoretical: List<Playlist>, username: String?): List<Playlist> =
        when (val resolved = resolveSelection(selection, theoretical, username)) {
            is PlaylistOwnerSelection.AllSelection -> playlists
            is PlaylistOwnerSelection.MineSelection -> playlists.filter { matchesOwner(it, username) }
            is PlaylistOwnerSelection.OwnerSelection -> playlists.filter { !matchesOwner(it, username) && it.owner.equals(resolved.name, ignoreCase = true) }
        }
}
