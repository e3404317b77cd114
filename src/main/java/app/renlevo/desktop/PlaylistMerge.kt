package app.renlevo.desktop

import app.renlevo.android.api.MixPlaylistFinder
import app.renlevo.android.model.PlaylistSelectionFilter
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.DesktopSettings

/** Filters the [subsonic] and [smart] playlists by the owner settings for [server]. */
internal fun mergePlaylists(
    subsonic: List<Playlist>,
    smart: List<Playlist>,
    settings: DesktopSettings,
    server: ServerConfig?,
): List<Playlist> = PlaylistSelectionFilter.filterForOwnerMap(
    subsonic,
    smart,
    settings.playlistOwnerFilters,
    server?.baseUrl,
    server?.username,
    settings.library.hideMixesInPlaylists,
) { probe -> MixPlaylistFinder.filterRemaining(probe, server?.username) }
