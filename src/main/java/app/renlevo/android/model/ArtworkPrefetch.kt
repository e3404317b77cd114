package app.renlevo.android.model

/** Prefetching covers to disk ahead of display. */
object ArtworkPrefetch {
    /** What one prefetch did: the cover is on disk, there is no cover to fetch, or the server has none at that size (or the disk cache is off). */
    enum class Outcome { STORED, MISSING, UNAVAILABLE }
}
