package app.renlevo.android.model

/**
 * Apply the collection-scope exclusion rules to a queue-ordered track list at play time. The
 * filter excludes [ExclusionKind.COLLECTION] rules only.
 *
 * @param tracks the tracks in queue order (as the user currently sees them).
 * @param index the index of the track the user selected; that track is always kept, even when a
 *   rule would exclude it. `null` or an out-of-range index = no anchor (start at index 0).
 * @return the filtered [CollectionQueue]. When no [ExclusionKind.COLLECTION] rules exist, the
 *   original order is kept and [CollectionQueue.startIndex] is the valid anchor, else 0.
 */
fun filterTracks(
    tracks: List<Track>,
    index: Int?,
    rules: ExclusionRules,
): CollectionQueue {
    // An index outside the list counts as no anchor, so index 5 on a three-track list plays from
    // 0.
    @Suppress("NAME_SHADOWING") val index = index?.takeIf { it in tracks.indices }

    // Fast path: no collection-scope rules → queue unchanged; keep a valid anchor, else play from 0.
    if (rules.rulesOfKind(ExclusionKind.COLLECTION).isEmpty()) {
        return CollectionQueue(tracks, startIndex = index ?: 0)
    }

    val filtered = ArrayList<Track>(tracks.size)
    var resolvedStart = 0
    for ((i, track) in tracks.withIndex()) {
        // The anchor check comes before the exclusion check, so a selected track survives even
        // when a rule matches it.
        when {
            // The anchor is always kept → start there within the filtered queue.
            index != null && i == index -> {
                // The anchor's position after earlier drops. With tracks [a, b, c], a excluded and
                // c selected, playback starts at 1.
                resolvedStart = filtered.size
                filtered.add(track)
            }
            // Every other excluded track is dropped.
            rules.excludesTrack(track, ExclusionKind.COLLECTION) -> Unit
            else -> filtered.add(track)
        }
    }
    // With no anchor this is 0, even when every track was dropped and the list is empty.
    return CollectionQueue(filtered, startIndex = resolvedStart)
}
