package app.renlevo.desktop.scenes

import app.renlevo.android.model.SourcePreference

/** What AutoMix seeds from, as the settings name it (`s.mixSeed`). */
fun seedSourceLabel(source: SourcePreference): String = when (source) {
    SourcePreference.LASTFM_ONLY -> "Last.fm"
    SourcePreference.LISTENBRAINZ -> "ListenBrainz"
    SourcePreference.SERVER -> "Your server"
    SourcePreference.BEST_AVAILABLE -> "Best available"
}

/** The same label under the name the enrichment-source references call. */
fun enrichmentSourceLabel(source: SourcePreference): String = seedSourceLabel(source)
