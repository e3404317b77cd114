package app.renlevo.android.model

/**
 * The user's playback settings.
 */
data class PlaybackPreferences(
    val gapless: Boolean = true,
    val continueWithNextAlbum: Boolean = false,
    val scrobble: Boolean = true,
    val scrobbleThresholdPercent: Int = 50,
    val scrobbleThresholdSeconds: Int = 240,
    val stopAtEndOfQueue: Boolean = false,
    val tapPlaysOneSongOnly: Boolean = false,
    val openNowPlayingOnPlay: Boolean = false,
    val keepAwake: Boolean = false,
    val preferDownloads: Boolean = true,
    val preferDownloadsAwayFromHome: Boolean = false,
    val showContinueCard: Boolean = true,
    val downloadedOnlyBrowsing: Boolean = false,
    val favouritesOnlyBrowsing: Boolean = false,
    val handoffPause: Boolean = true,
    val allowSendToHere: Boolean = true,
    val keepStreamedSongs: Boolean = false,
    val rememberPlaylistPosition: Boolean = true,
    val transcodeOnStream: Boolean = false,
    val directPlayback: Boolean = false,
    val sleepTimerMinutes: Int = 30,
    val openNowPlayingOnReturn: Boolean = false,
    val shuffleMixChoosesFirstSong: Boolean = false,
    val songPathStops: Int = 5,
    val playbackSpeed: Double = 1.0,
    val keepPitch: Boolean = true,
    /** Whether a queue restored at start keeps the position it was left at. */
    val resumePosition: Boolean = true,
    /** How far one volume step moves the volume, in percent. */
    val volumeStep: Int = 5,
    /** Whether playback is switched on (the settings flows of the playback switch read it). */
    val enabled: Boolean = true,
) {
    val isEnabled: Boolean get() = enabled

    /** Whether each song that starts is downloaded (Keep streamed songs). */
    fun isTrackChangeEnabled(): Boolean = keepStreamedSongs

    /** Whether an album or playlist keeps where it was left, to continue there (Remember position in playlists and albums). */
    fun isResumeEnabled(): Boolean = rememberPlaylistPosition

    /** Speed setting built from [playbackSpeed] and [keepPitch]. */
    val playbackParams: PlaybackSpeedSetting get() = PlaybackSpeedSetting.create(playbackSpeed, keepPitch)
    val scrobblingEnabled: Boolean get() = scrobble
}
