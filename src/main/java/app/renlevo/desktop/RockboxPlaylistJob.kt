package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.rockbox.RockboxSendJob

/** A playlist's send job: its songs under its name, so the player gets its `.m3u8` too; null when it fails to load or is empty. */
internal suspend fun fetchRockboxPlaylist(api: SubsonicApi, playlistId: String): RockboxSendJob? {
    val (playlist, tracks) = runCatching { api.fetchPlaylistWithTracks(playlistId) }.getOrNull() ?: return null
    return RockboxSendJob(tracks, playlistName = playlist.name, playlistId = playlist.id, sourceLabel = playlist.name).takeIf { tracks.isNotEmpty() }
}
