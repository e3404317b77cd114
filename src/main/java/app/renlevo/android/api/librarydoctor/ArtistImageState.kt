package app.renlevo.android.api.librarydoctor

/**
 * The state of one artist-image run: the artists, the artists left as
 * found, and the counters.
 */
class ArtistImageState {

    /** The artists, in display order. */
    var items: List<LibraryDoctorArtistImageCandidate> = emptyList()

    /** Artists left as found, with the reason. */
    val unfixable: MutableList<LibraryDoctorArtistImageUnfixable> = ArrayList()

    /**
     * Artists handled so far in this run.
     */
    var processed: Int = 0

    var fixed: Int = 0

    var skipped: Int = 0

    var failed: Int = 0

    /**
     * True while the run is in progress.
     */
    var running: Boolean = false

    /**
     * True once the run has ended.
     */
    var done: Boolean = false

    var total: Int = 0
}
