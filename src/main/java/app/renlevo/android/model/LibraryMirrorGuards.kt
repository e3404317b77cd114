package app.renlevo.android.model

/**
 * Limits that keep the mirror from filling the device or pulling too much in
 * one pass.
 */
data class LibraryMirrorGuards(
    /** Runs are skipped while on a metered network. */
    val wifiOnly: Boolean = true,
    /** Bytes kept free on the device. */
    val floorBytes: Long = 2L * 1000L * 1000L * 1000L,
    /** Conservative per-song cost before a first measurement exists. */
    val estimatedBytesPerTrack: Long = 10L * 1000L * 1000L,
    /** Even when space allows, never pull more than this many songs in a single run. */
    val maxTracksPerRun: Int = 300,
)
