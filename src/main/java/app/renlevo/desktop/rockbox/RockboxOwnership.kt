package app.renlevo.desktop.rockbox

/** Whose music a player holds, read off its sync record against the server signed in now. */
object RockboxOwnership {
    /** Why the record names another server or account than this one ("synced from HOST"), or null when the player is ours. */
    fun mismatchReason(config: RockboxSyncConfig, serverUrl: String?, serverUsername: String?, serverAliases: Collection<String>): String? =
        DeviceOwnership.holderName(config, serverUrl, serverUsername, serverAliases, null)?.let { "synced from $it" }
}

/** The holder of a player's music when it is not this server and account. */
object DeviceOwnership {
    /** The host that filled the player, by its [marker] or its sync record; null when it is this server's. */
    fun holderName(config: RockboxSyncConfig, serverUrl: String?, username: String?, knownIds: Collection<String>, marker: RockboxMarker.Info?): String? =
        marker?.holder ?: AutoSyncPolicy.matchingServerHost(config, serverUrl, username, knownIds)
}

/** What a player says of the library that filled it. */
object RockboxMarker {
    data class Info(val holder: String)
}
