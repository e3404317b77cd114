package app.renlevo.android.model

/** Which tracks can be played: only those in [group] while it is active, the whole [list] when not. */
fun filterToAvailable(group: AlbumGroup<Track>, list: List<Track>): List<Track> {
    if (!group.isActive) return list
    // A hash set keeps the filter linear; duplicate ids in list all stay.
    val available = group.items.map { it.id }.toHashSet()
    return list.filter { it.id in available }
}

/** The same album with songCount/totalDuration rebuilt over only the tracks in [group] while it
 *  is active; the album is returned unchanged when it is not. */
fun albumWithTotalDuration(group: AlbumGroup<Track>, album: Album): Album {
    if (!group.isActive) return album
    val determined = group.items
    // Tracks with no duration add nothing to totalDuration but still count in songCount.
    return album.copy(
        songCount = determined.size,
        duration = determined.mapNotNull { it.duration }.sum(),
    )
}
