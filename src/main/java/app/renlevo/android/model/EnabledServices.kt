package app.renlevo.android.model

/**
 * Produces the list of enabled external services for display.
 */
object EnabledServices {

    fun listEnabledServices(
        hasLastFm: Boolean,
        hasListenBrainz: Boolean,
        hasAudioMuse: Boolean,
    ): List<String> = buildList {
        // Output order is fixed as Last.fm, ListenBrainz, AudioMuse; it is an empty list when none
        // are enabled.
        if (hasLastFm) add("Last.fm")
        if (hasListenBrainz) add("ListenBrainz")
        if (hasAudioMuse) add("AudioMuse")
    }
}
