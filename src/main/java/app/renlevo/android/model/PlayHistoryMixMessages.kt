package app.renlevo.android.model

/**
 * User-facing failure text for the play-history mix builders.
 */
object PlayHistoryMixMessages {

    /**
     * Failure text when the yearly fan-out returns no tracks, worded per failing source.
     */
    fun mixFailureMessage(source: ScrobbleSource?): String = when (source ?: ScrobbleSource.NO_PLAYS) {
        ScrobbleSource.LAST_FM -> {
            "Last.fm is offline or none of your top tracks are in this server's library. " +
                "Check your connection and your server, then try again."
        }
        ScrobbleSource.LISTEN_BRAINZ -> {
            "ListenBrainz has no top tracks for this year yet, or none of them are in this server's " +
                "library. Check your connection and your server, then try again."
        }
        ScrobbleSource.LAST_FM_AND_LISTEN_BRAINZ -> {
            "Neither Last.fm nor ListenBrainz has top tracks for this year that are in this server's " +
                "library. Check your connection and your server, then try again."
        }
        // A null source lands here too, through the elvis above, so an unknown reason reads as "no
        // plays".
        ScrobbleSource.NO_PLAYS -> {
            "No plays from this year were found. Play a few songs, then try again."
        }
    }

    /**
     * Failure text for the custom-range fan-out. Last.fm failures get the Last.fm wording; everything
     * else gets the generic date-range wording.
     */
    fun rangeFailureMessage(source: ScrobbleSource?): String = when (source ?: ScrobbleSource.NO_PLAYS) {
        // The combined source gets the Last.fm wording here, unlike mixFailureMessage, which has
        // its own text for it.
        ScrobbleSource.LAST_FM,
        ScrobbleSource.LAST_FM_AND_LISTEN_BRAINZ -> {
            "Last.fm is offline or didn't have any scrobbles in that range that match this server's " +
                "library. Check your connection or pick a different date range."
        }
        // ListenBrainz failures share the generic date-range wording with the no-plays case.
        ScrobbleSource.LISTEN_BRAINZ,
        ScrobbleSource.NO_PLAYS -> {
            "No plays were found in that date range. Pick a different date range and try again."
        }
    }
}
