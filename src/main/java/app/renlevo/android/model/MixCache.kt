package app.renlevo.android.model

/** The Sonic Mixes built from the seeds: one per seed that finds similar tracks. */
object MixCache {
    data class SonicMix(val name: String, val label: String, val tracks: List<Track>)

    /** Drops a mix that holds the same tracks as an earlier one, keeping the order. */
    fun distinctMixes(mixes: List<SonicMix>): List<SonicMix> =
        mixes.distinctBy { mix -> mix.tracks.map { it.id }.toSet() }
}
