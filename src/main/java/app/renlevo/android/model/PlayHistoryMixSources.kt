package app.renlevo.android.model

/**
 * The play-history backends a mix is built from, plus whether Last.fm and ListenBrainz are connected
 * and the resolver that turns (artist, title)-style pairs into library tracks.
 */
class PlayHistoryMixSources(
    val isLastFmConnected: Boolean,
    val isListenBrainzConnected: Boolean,
    val serverPlays: suspend (Long, Long) -> List<PlayHistoryMixPlay>,
    val lastFmTracks: suspend () -> List<Track>,
    val listenBrainzRows: suspend () -> List<Pair<String, String>>,
    val deviceTracks: suspend () -> List<Track>,
    val resolve: suspend (List<Pair<String, String>>, Int) -> List<Track>,
)
