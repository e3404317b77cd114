package app.renlevo.desktop

import app.renlevo.android.model.MyPlayCountSource

/**
 * The playing song's Last.fm listeners ([count], from [source]) and the user's own plays of it ([userPlays], from where
 * [DesktopSettings.myPlayCountSource] says; [userPlaysPending] while they are still asked for).
 */
data class ListenerStats(
    val count: Long?,
    val source: MyPlayCountSource,
    val userPlays: Long?,
    val userPlaysSource: MyPlayCountSource,
    val userPlaysPending: Boolean = false,
)

/** [ListenerStats] under the names the now-playing bar's middle (scenes/NowPlayingBar.kt, .2) hands it on by. */
typealias StringResource = ListenerStats
typealias ReplayGainBadge = ListenerStats
