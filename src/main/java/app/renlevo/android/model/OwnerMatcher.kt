package app.renlevo.android.model

/**
 * Playlist ownership checks against the signed-in username.
 */
object OwnerMatcher {
    /**
     * Whether [playlist] is editable by [username]: not server-locked readonly and
     * its owner matches the signed-in account.
     */
    fun isEditableBy(playlist: Playlist, username: String?): Boolean =
        playlist.readonly != true && ownerMatches(playlist.owner, username)

    /** Owner/username comparison: case-insensitive; blank either side passes. */
    fun ownerMatches(owner: String?, username: String?): Boolean {
        val name = username?.trim().orEmpty()
        // With no username, every owner matches, so every playlist counts as the user's own.
        if (name.isEmpty()) return true
        val listed = owner?.trim().orEmpty()
        // A playlist with no owner counts as the user's own.
        if (listed.isEmpty()) return true
        return listed.equals(name, ignoreCase = true)
    }
}
