/*
 * Helpers for the Rockbox sync options screen: the format and artwork-size choices, filtering and
 * toggling the sync selection, summary and warning text, and bitrate rules. performSync hands
 * RockboxSyncer callbacks that put transfers and removals on the shared queue and then await it.
 * clampBitrate takes its options from bitratesFor, so changing a format's bitrate list also
 * changes what clampBitrate snaps to.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.rockbox.DeviceOwnership
import app.renlevo.desktop.rockbox.FolderMode
import app.renlevo.desktop.rockbox.RockboxConnection
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxMarker
import app.renlevo.desktop.rockbox.RockboxQueue
import app.renlevo.desktop.rockbox.RockboxSendSettings
import app.renlevo.desktop.rockbox.RockboxSyncActivity
import app.renlevo.desktop.rockbox.RockboxSyncConfig
import app.renlevo.desktop.rockbox.RockboxSyncSelection
import app.renlevo.desktop.rockbox.RockboxSyncer
import app.renlevo.desktop.rockbox.summarize
import java.net.URI
import java.util.Locale

/**
 * The "raw" entry gets an empty list from bitratesFor, so clampBitrate leaves its bitrate
 * unchanged.
 */
val formats = listOf("mp3", "aac", "ogg", "opus", "raw")

val artworkSizes = listOf(0, 64, 128, 256, 512)

/* Runs one sync through the shared syncer; transfers and removals go through the queue. */
private suspend fun performSync(
    connection: RockboxConnection,
    device: RockboxDevice,
    api: SubsonicApi,
    queue: RockboxQueue,
    selection: RockboxSyncSelection,
    serverUrl: String,
    username: String,
    targetPath: String,
    settings: RockboxSendSettings,
    onActivity: (RockboxSyncActivity) -> Unit,
) {
    // Each lambda passes its two arguments straight to enqueueTransfers or enqueueRemovals, adding
    // the queue, settings and device it closes over; the last one lets the syncer wait on the
    // queue.
    RockboxSyncer.sync(
        connection, device, settings, selection, serverUrl, username, targetPath,
        { first, second -> enqueueTransfers(queue, settings, api, device, first, second) },
        { first, second -> enqueueRemovals(queue, device, settings, first, second) },
        onActivity,
        { awaitQueue(queue) },
    )
}

/* Keeps the (id, name) pairs whose name contains the trimmed query, ignoring case. */
fun filterByName(items: List<Pair<String, String>>, query: String): List<Pair<String, String>> {
    val q = query.trim()
    // A blank or whitespace-only query returns the input list itself, not a filtered copy.
    if (q.isEmpty()) return items
    return items.filter { it.second.contains(q, ignoreCase = true) }
}

/**
 * Adds the id if it is absent and removes it if present, changing only the list for the given
 * profile. For example, with albumIDs [a], toggling a gives [] and toggling b gives [a, b].
 */
fun toggleSelection(selection: RockboxSyncSelection, profile: SyncProfile, id: String): RockboxSyncSelection =
    when (profile) {
        SyncProfile.ARTISTS -> selection.copy(
            artistIDs = if (selection.artistIDs.contains(id)) selection.artistIDs - id else selection.artistIDs + id)
        SyncProfile.ALBUMS -> selection.copy(
            albumIDs = if (selection.albumIDs.contains(id)) selection.albumIDs - id else selection.albumIDs + id)
        SyncProfile.PLAYLISTS -> selection.copy(
            playlistIDs = if (selection.playlistIDs.contains(id)) selection.playlistIDs - id else selection.playlistIDs + id)
    }

/* One-line summary: selection, track count, format and bitrate, source host. */
fun configSummary(config: RockboxSyncConfig): String {
    val parts = ArrayList<String>()
    parts.add(summarize(config.selection))
    // A null track count is left out; %,d groups digits by the default locale, for example 1234
    // becomes "1,234 tracks".
    config.trackCount?.let { parts.add("%,d tracks".format(it)) }
    config.format?.let { format ->
        parts.add(formatLabel(format) + (config.bitrate?.let { " $it" } ?: ""))
    }
    // runCatching turns an unparsable URL into null, and a URI without a host also gives null, so
    // the source part is then dropped.
    val host = config.serverURL?.let { runCatching { URI(it).host }.getOrNull() }
    if (host != null) {
        parts.add("synced from $host")
    }
    return parts.joinToString(" \u00b7 ")
}

/* Warning shown when the device already holds another library's music; null when it doesn't. */
fun foreignMusicWarning(
    config: RockboxSyncConfig,
    serverUrl: String?,
    username: String?,
    knownIds: Collection<String>,
    marker: RockboxMarker.Info?,
): String? {
    // No holder name means no warning.
    val holder = DeviceOwnership.holderName(config, serverUrl, username, knownIds, marker) ?: return null
    val owner = config.serverUsername
    return if (owner != null)
        "It holds music from $holder ($owner). Syncing will replace it with yours, and Remove out of scope would delete it."
    else
        "It holds music from $holder. Syncing will replace it with yours, and Remove out of scope would delete it."
}

fun formatLabel(format: String): String = when (format) {
    "aac" -> "AAC"
    "mp3" -> "MP3"
    "ogg" -> "Vorbis"
    "raw" -> "Original (no transcode)"
    "opus" -> "Opus"
    else -> format.uppercase(Locale.ROOT)
}

/* Snaps a bitrate to one the format offers, preferring 192. */
fun clampBitrate(bitrate: Int, format: String): Int {
    val options = bitratesFor(format)
    return when {
        // For example, 320 with "opus" is not in 96–192, so it snaps to 192; 100 with "mp3" also
        // gives 192.
        options.isEmpty() -> bitrate
        options.contains(bitrate) -> bitrate
        options.contains(192) -> 192
        else -> options.first()
    }
}

fun bitratesFor(format: String): List<Int> = when (format) {
    "ogg", "opus" -> listOf(96, 128, 160, 192)
    "raw" -> emptyList()
    else -> listOf(128, 192, 256, 320)
}
