/*
 * Sorts a finding's tracks by probe outcome into missing, unsupported, unreadable and read. It
 * compares each read file's tags with the server's title, track number, disc number and album
 * grouping. From these it picks one verdict by fixed precedence. Cover coverage comes from how
 * many read files embed a picture, with folder images as the fallback. totalsPending then checks
 * the track and disc totals in the tags against the files actually read.
 */
package app.renlevo.android.model.librarydoctor

import app.renlevo.android.model.Track

/** Builds a [LibraryDoctorDiskReport] from the probed files of a finding. */
object DiskReportBuilder {

    /**
     * [lastScanMillis] is when the server's last scan started; a file changed after it, or any
     * file when it is unknown, may still differ from what the server shows.
     */
    fun buildReport(
        finding: LibraryDoctorFinding,
        tracks: List<Track>,
        outcomes: Map<String, ProbeResult>,
        folderImages: List<LibraryDoctorFolderImage>,
        lastScanMillis: Long?,
    ): LibraryDoctorDiskReport {
        // A track with no probe outcome at all counts as missing, the same as NotFound.
        val missing = tracks.filter { outcomes[it.id] == null || outcomes[it.id] == ProbeResult.NotFound }.map { it.id }
        val unsupported = tracks.filter { outcomes[it.id] is ProbeResult.Unsupported }.map { it.id }
        val unreadable = tracks.filter { outcomes[it.id] is ProbeResult.Unreadable }.map { it.id }
        // The label is formatName, else the uppercased extension, else none when that is empty;
        // "flac" with no format name gives "FLAC".
        val formats = unsupported.mapNotNull { (outcomes[it] as ProbeResult.Unsupported).let { u -> u.formatName ?: u.fileExtension.uppercase().ifEmpty { null } } }.distinct()
        val read = tracks.mapNotNull { t -> (outcomes[t.id] as? ProbeResult.Read)?.let { t to it.file } }

        val mismatches = mutableListOf<LibraryDoctorMismatch>()
        for ((track, file) in read) {
            // A title is compared exactly and case-sensitively, and only when the file has a title
            // tag.
            file.getTag(AudioTagField.TITLE)?.let { if (it != track.title) mismatches += LibraryDoctorMismatch(track.id, LibraryDoctorMismatch.MismatchKind.TITLE, track.title, it) }
            val number = TagNormalizer.parseTrackNumber(file.getTag(AudioTagField.TRACK_NUMBER))
            // Numbers are compared only when both the file and the server have one, so a missing
            // tag never counts as a mismatch.
            if (number != null && track.trackNumber != null && number != track.trackNumber) {
                mismatches += LibraryDoctorMismatch(track.id, LibraryDoctorMismatch.MismatchKind.TRACK_NUMBER, track.trackNumber.toString(), number.toString())
            }
            val disc = TagNormalizer.parseTrackNumber(file.getTag(AudioTagField.DISC_NUMBER))
            if (disc != null && track.discNumber != null && disc != track.discNumber) {
                mismatches += LibraryDoctorMismatch(track.id, LibraryDoctorMismatch.MismatchKind.DISC_NUMBER, track.discNumber.toString(), disc.toString())
            }
        }
        // Tracks the server keeps in one album whose files now give different album keys.
        val keysByAlbum = read.groupBy({ it.first.albumId }, { TagNormalizer.albumKeyOf(it.second) })
        val fileKeys = read.map { TagNormalizer.albumKeyOf(it.second) }.toSet()
        for ((track, file) in read) {
            val albumKeys = keysByAlbum[track.albumId].orEmpty().toSet()
            // With keys [A, A, B] in one album there are two distinct keys and A is most common,
            // so only the track whose file gives B is flagged.
            if (albumKeys.size > 1 && TagNormalizer.albumKeyOf(file) != LibraryDoctorRepair.mostCommon(keysByAlbum[track.albumId].orEmpty())) {
                mismatches += LibraryDoctorMismatch(track.id, LibraryDoctorMismatch.MismatchKind.ALBUM_GROUPING, track.albumId, null)
            }
        }
        // With an unknown scan time, any read file counts as changed. An unknown file time counts
        // as 0, so it never alone marks a change. With no read files this is false.
        val changedSinceScan = read.any { (_, file) -> lastScanMillis == null || (file.modifiedMillis ?: 0) > lastScanMillis }
        // This holds when every track was read and all files give one album key, but the finding
        // spans several albums.
        val groupedByOtherTags = finding.check == LibraryDoctorCheck.SPLIT_ALBUMS && read.size == tracks.size &&
            fileKeys.size == 1 && finding.albumIds.size > 1

        // The first matching branch wins. Mismatches without a change since the scan fall through
        // to the grouping checks or CONFIRMED.
        val verdict = when {
            missing.isNotEmpty() -> LibraryDoctorVerdict.FILES_MISSING
            unsupported.isNotEmpty() -> LibraryDoctorVerdict.UNSUPPORTED_FILES
            unreadable.isNotEmpty() -> LibraryDoctorVerdict.UNREADABLE
            mismatches.isNotEmpty() && changedSinceScan -> LibraryDoctorVerdict.NOT_SCANNED_YET
            groupedByOtherTags && !changedSinceScan -> LibraryDoctorVerdict.SERVER_GROUPS_BY_OTHER_TAGS
            groupedByOtherTags -> LibraryDoctorVerdict.NOT_SCANNED_YET
            else -> LibraryDoctorVerdict.CONFIRMED
        }
        val withPicture = read.count { it.second.pictureCount > 0 }
        // With 3 read files and 2 pictures the result is Mixed(2, 1). With no read files, folder
        // images give FolderImageOnly.
        val cover = when {
            read.isNotEmpty() && withPicture == read.size -> CoverageState.AllEmbedded
            withPicture > 0 -> CoverageState.Mixed(withPicture, read.size - withPicture)
            folderImages.isNotEmpty() -> CoverageState.FolderImageOnly
            else -> CoverageState.NoCoverAtAll
        }
        return LibraryDoctorDiskReport(
            verdict, missing, unsupported, unreadable, formats, mismatches, folderImages, cover, totalsPending(read),
        )
    }

    /** Track totals per disc, and disc totals, that disagree with the tracks the files make up. */
    private fun totalsPending(read: List<Pair<Track, FileTags>>): List<TotalsInfo> {
        // The disc comes from the file's tag, else the server's disc number, else 1.
        val discOf = { p: Pair<Track, FileTags> -> TagNormalizer.parseTrackNumber(p.second.getTag(AudioTagField.DISC_NUMBER)) ?: p.first.discNumber ?: 1 }
        val out = mutableListOf<TotalsInfo>()
        for ((disc, files) in read.groupBy(discOf).toSortedMap()) {
            val totals = files.mapNotNull { TagNormalizer.parseTrackTotal(it.second.getTag(AudioTagField.TRACK_NUMBER)) ?: it.second.getTag(AudioTagField.TRACK_TOTAL)?.toIntOrNull() }.distinct().sorted()
            // Disc 1 with 10 read files and totals [12] gives TrackTotal(1, [12], 10). Files
            // without a total are skipped.
            if (totals.isNotEmpty() && totals != listOf(files.size)) out += TotalsInfo.TrackTotal(disc, totals, files.size)
        }
        val discs = read.map(discOf).toSet().size
        val discTotals = read.mapNotNull { TagNormalizer.parseTrackTotal(it.second.getTag(AudioTagField.DISC_NUMBER)) ?: it.second.getTag(AudioTagField.DISC_TOTAL)?.toIntOrNull() }.distinct().sorted()
        // The expected disc total is the number of distinct discs among the read files.
        if (discTotals.isNotEmpty() && discTotals != listOf(discs)) out += TotalsInfo.DiscTotal(discTotals, discs)
        return out
    }
}
