/*
 * Compares duplicate copies of an album and plans which of them to trash, using only data the
 * caller has already read. buildFindingPlan turns each of the finding's tracks into a
 * DuplicateFile and groups the files into copies, either by album id or by folder. It then checks
 * that every copy holds the same track identities, lines the tracks up in rows, lists the tags
 * that differ and suggests the copy with the highest sortKey. planTrash takes that
 * DuplicateComparison and a chosen copy id and returns a trash plan. Each failure becomes a
 * DuplicateIssue: an empty comparison from buildFindingPlan, or a PlanResult.Failure from
 * planTrash.
 */
package app.renlevo.android.model.librarydoctor

import app.renlevo.android.model.Track
import java.text.Normalizer
import java.util.Locale

/** Comparison and trash planning for duplicate album copies. Works only on already-read data and returns a DuplicateIssue when there's nothing reliably comparable, never guessing. */
object DuplicateCopyPlanner {
    /**
     * The order of this list sets the order of tagDifferences.
     */
    private val tagsToCompare: List<AudioTagField> =
        listOf(
            AudioTagField.TITLE,
            AudioTagField.ARTIST,
            AudioTagField.ALBUM,
            AudioTagField.ALBUM_ARTIST,
            AudioTagField.TRACK_NUMBER,
            AudioTagField.DISC_NUMBER,
            AudioTagField.YEAR,
            AudioTagField.RELEASE_DATE,
            AudioTagField.MUSIC_BRAINZ_ALBUM_ID,
            AudioTagField.GENRE,
        )

    /**
     * Anchored to the whole folder name, so "CD 2", "disc3" and "Disk 10" match, but "CD 2 bonus"
     * does not.
     */
    private val discFolderPattern: Regex = Regex("^(cd|disc|disk)\\s*\\d+$", RegexOption.IGNORE_CASE)

    /**
     * Builds a comparison from a finding and the caller's already-read data.
     */
    fun buildFindingPlan(
        finding: LibraryDoctorFinding,
        tracks: List<Track>,
        probes: Map<String, ProbeResult>,
        stats: Map<String, FileStats>,
        folderImages: List<LibraryDoctorFolderImage>,
        folderListings: Map<String, List<String>>,
    ): DuplicateComparison {
        val albumIdSet = finding.albumIds.toSet()
        // A track with a null albumId is compared as "", so it is kept only if the finding lists
        // "".
        val findingTracks = AlbumIds.sortByAlbum(tracks).filter { (it.albumId ?: "") in albumIdSet }
        if (findingTracks.isEmpty()) return emptyResult(DuplicateIssue.FILES_NOT_READ)

        val entries =
            findingTracks.map { track ->
                val read = probes[track.id] as? ProbeResult.Read ?: return@buildFindingPlan emptyResult(DuplicateIssue.FILES_NOT_READ)
                toTrackEntry(track, read.file, stats[track.id])
            }

        // Refuses when two tracks share a path (compared after case folding and NFC) or a file
        // identity.
        if (!hasNoDuplicateKeys(entries)) return emptyResult(DuplicateIssue.SAME_FILE_FOR_TWO_TRACKS)

        // With several album ids each album is one copy; a single album id is split by folder,
        // ignoring a trailing disc folder. The COPIES_NOT_SEPARABLE check below makes ambiguous
        // cases refuse rather than guess.
        val isAlbumSplit = albumIdSet.size > 1
        val grouped = LinkedHashMap<String, MutableList<DuplicateFile>>()
        val albumIdByKey = HashMap<String, String>()
        for ((track, entry) in findingTracks.zip(entries)) {
            // Example: "Artist/Album/CD 1/01.flac" and "Artist/Album/CD 2/01.flac" both key to
            // "Artist/Album", while "Artist/Album (2)/01.flac" keys to "Artist/Album (2)".
            val key = if (isAlbumSplit) track.albumId ?: "" else stripDiscFolder(entry.relativePath)
            grouped.getOrPut(key) { ArrayList() }.add(entry)
            // Overwritten once per track, so the last track seen under a key decides that copy's
            // album id.
            albumIdByKey[key] = track.albumId ?: ""
        }
        // Fewer than two groups leaves nothing to compare.
        if (grouped.size < 2) return emptyResult(DuplicateIssue.COPIES_NOT_SEPARABLE)

        // Every copy must hold exactly the same tracks, each only once; otherwise the copies
        // can't be paired.
        val folderIds = grouped.keys.sorted()
        // The first key in sorted order supplies the reference identity set that every copy must
        // equal.
        val referenceSet: Set<String> = grouped[folderIds[0]]!!.map { it.identity }.toSet()
        for (folderId in folderIds) {
            val ids = grouped[folderId]!!.map { it.identity }
            // Example: if copy A holds {a, b}, a copy holding [a, a, b] fails the size check and a
            // copy holding [a, c] fails the set check.
            if (ids.toSet().size != ids.size || ids.toSet() != referenceSet) {
                return emptyResult(DuplicateIssue.COPIES_NOT_SEPARABLE)
            }
        }

        // Copies follow sorted key order, and files within a copy are ordered by disc, then track
        // number, then path.
        val copies: List<DuplicateCopy> =
            folderIds.map { folderKey ->
                val files = grouped[folderKey]!!.sortedWith(compareBy({ it.disc }, { it.number }, { it.relativePath }))
                val folders = files.map { it.folderPath }.toSet()
                // Disc-stripped folders, so a copy spread over "Album/CD 1" and "Album/CD 2" lists
                // "Album" once.
                val albumFolders = files.map { stripDiscFolder(it.relativePath) }.distinct().sorted()
                // An image belongs to a copy when its parent folder is one of the copy's real
                // folders or its album folder, so a cover in "Album/" attaches to files in
                // "Album/CD 1".
                DuplicateCopy(
                    id = folderKey,
                    albumId = albumIdByKey[folderKey] ?: "",
                    folders = albumFolders,
                    files = files,
                    coverFiles = folderImages.map { it.relativePath }.filter { it.parentPath() in folders || it.parentPath() in albumFolders }.sorted(),
                )
            }

        // Pair tracks by identity across the copies so rows line up.
        val pairRows: List<DuplicateRow> =
            copies[0].files.map { placeholder ->
                val pair = linkedMapOf<String, String>()
                // The identity sets were checked as equal, so every copy finds a match; pair maps
                // copy id to track id in copy order.
                copies.forEach { copy ->
                    copy.files.firstOrNull { it.identity == placeholder.identity }?.let { pair[copy.id] = it.trackId }
                }
                // Disc, number and title come from the first copy's file.
                DuplicateRow(placeholder.identity, placeholder.disc, placeholder.number, placeholder.title, pair)
            }

        // For each field, every copy gets its distinct non-blank values, sorted. A difference is
        // reported only when those lists are not all equal; a field missing everywhere gives equal
        // empty lists and is skipped.
        val tagDifferences: List<DuplicateTagDifference> =
            tagsToCompare.mapNotNull { field ->
                val values =
                    copies.associate { copy ->
                        copy.id to
                            copy.files
                                .map { TagText.trimToNull(it.tags[field]) }
                                .filterNotNull()
                                .distinct()
                                .sorted()
                    }
                if (values.values.toSet().size > 1) DuplicateTagDifference(field, values) else null
            }

        // isGreater needs a strictly greater key, so on a tie the earlier copy, whose key sorts
        // first, stays suggested.
        val keptCopyId =
            copies.drop(1).fold(copies[0]) { best, copy -> if (isGreater(sortKey(copy), sortKey(best))) copy else best }.id
        // Only listings for folders that actually hold entries are passed on to planTrash.
        val entryFolders = entries.map { it.folderPath }.toSet()
        val folderListingsForEntries = folderListings.filterKeys { dirPath -> dirPath in entryFolders }

        return DuplicateComparison(
            copies = copies,
            rows = pairRows,
            tagDifferences = tagDifferences,
            suggestedKeepId = keptCopyId,
            refusal = null,
            folderListings = folderListingsForEntries,
        )
    }

    /**
     * Pure trash planner: keeps [keptCopyId] and trashes every other copy, listing the other files
     * left behind in the trashed folders; produces a plan or a refusal. No jobs, no writes.
     */
    fun planTrash(
        comparison: DuplicateComparison,
        keptCopyId: String,
    ): PlanResult {
        // A refused comparison passes its own reason straight through.
        comparison.refusal?.let { return PlanResult.Failure(it) }
        val keptCopy = comparison.findCopyById(keptCopyId) ?: return PlanResult.Failure(DuplicateIssue.UNKNOWN_COPY)
        // Every file of every copy other than the kept one goes to the trash.
        val trashFiles = comparison.copies.filter { it.id != keptCopyId }.flatMap { it.files }
        if (trashFiles.isEmpty()) return PlanResult.Failure(DuplicateIssue.NOTHING_TO_TRASH)
        // Refuses if any trash file shares a normalized path or a file identity with any kept
        // file.
        if (trashFiles.any { file -> pathAndIdKeys(file).any { it in keptCopy.files.flatMap { k -> pathAndIdKeys(k) }.toSet() } }) {
            return PlanResult.Failure(DuplicateIssue.KEEP_AND_TRASH_OVERLAP)
        }
        // Also refuses when two trash files collapse to the same path or identity.
        if (!hasNoDuplicateKeys(trashFiles)) return PlanResult.Failure(DuplicateIssue.SAME_FILE_FOR_TWO_TRACKS)

        // Normalized trash paths, used to tell the listed folder entries that are being trashed
        // from those that stay.
        val trashPathKeys = trashFiles.map { normalizeText(it.relativePath) }.toSet()
        val copiesLeftBehind =
            sortedSetOf<String>().apply {
                // For each trash folder, listed names are joined to the folder path ("" means the
                // library root). Names not being trashed are reported as staying; the sorted set
                // removes repeats, and a folder without a listing adds nothing.
                trashFiles.map { it.folderPath }.toSet().forEach { folderPath ->
                    val contents = comparison.folderListings[folderPath] ?: emptyList()
                    contents.forEach { name ->
                        val fullPath = if (folderPath.isEmpty()) name else "$folderPath/$name"
                        if (normalizeText(fullPath) !in trashPathKeys) add(fullPath)
                    }
                }
            }.toList()

        // filesWithHistory holds only the trash files whose hasActivity is set.
        return PlanResult.Success(
            DuplicateTrashPlan(
                keptCopyId = keptCopyId,
                keptFiles = keptCopy.files,
                files = trashFiles,
                staying = copiesLeftBehind,
                filesWithHistory = trashFiles.filter { it.hasActivity },
            ),
        )
    }

    /** True when nothing is missing, unsupported or unreadable and every mismatch is an album grouping one. */
    fun isAlbumGroupingOnly(report: LibraryDoctorDiskReport): Boolean =
        report.missingTrackIds.isEmpty() && report.unsupportedTrackIds.isEmpty() &&
            report.unreadableTrackIds.isEmpty() &&
            report.mismatches.all { it.kind == LibraryDoctorMismatch.MismatchKind.ALBUM_GROUPING }

    /** The sort key: lossless yes > no > unknown; then bit depth; sample rate; bit rate; total bytes. */
    fun sortKey(copy: DuplicateCopy): List<Long> =
        listOf(
            when (copy.isAllLossless) { true -> 2L; false -> 1L; null -> 0L },
            (copy.minBitDepth ?: -1).toLong(),
            (copy.minSampleRate ?: -1).toLong(),
            (copy.minBitRate ?: -1).toLong(),
            copy.totalByteCount ?: -1L,
        )

    /**
     * Compares lexicographically: the first differing element decides, and equal lists give false.
     * Example: [2, 24, …] beats [2, 16, …] at the second element; the -1 used for missing values
     * ranks below any known value.
     */
    private fun isGreater(a: List<Long>, b: List<Long>): Boolean {
        for ((left, right) in a.zip(b)) {
            if (left != right) return left > right
        }
        return false
    }

    /**
     * Disc defaults to 1 and track number to 0. Stream values from stats win over track metadata,
     * with zero or negative values treated as absent; size and modified time also prefer stats,
     * and tags with null values are dropped.
     */
    fun toTrackEntry(track: Track, fileTags: FileTags, stats: FileStats?): DuplicateFile =
        DuplicateFile(
            trackId = track.id,
            identity = AlbumIds.identityOf(track),
            title = track.title,
            disc = track.discNumber ?: 1,
            number = track.trackNumber ?: 0,
            relativePath = fileTags.relativePath,
            format = fileTags.format,
            suffix = AlbumIds.trimToNull(track.suffix)?.lowercase(),
            bitRate = track.bitRate.positiveOrNull(),
            bitDepth = stats?.streamInfo?.bitsPerSample.positiveOrNull() ?: track.bitDepth.positiveOrNull(),
            sampleRate = stats?.streamInfo?.sampleRate.positiveOrNull() ?: track.samplingRate.positiveOrNull(),
            channels = stats?.streamInfo?.channels.positiveOrNull() ?: track.channelCount.positiveOrNull(),
            byteCount = stats?.size ?: track.size,
            modified = stats?.modified ?: fileTags.modifiedMillis,
            fileIdentity = stats?.fileIdentity,
            pictureCount = fileTags.pictureCount,
            playCount = track.playCount,
            userRating = track.userRating.positiveOrNull(),
            starredAt = track.starredAt,
            played = track.playedAt,
            year = track.year.positiveOrNull(),
            recordingMbid = AlbumIds.trimToNull(track.musicBrainzId),
            tags = fileTags.tags.mapNotNull { (k, v) -> v?.let { k to it } }.toMap(),
        )

    /** Case-fold and NFC-normalize paths before comparing them. */
    fun normalizeText(value: String): String {
        // NFC runs first so composed and decomposed accents compare equal; lowercasing with
        // Locale.ROOT avoids locale-specific rules such as the Turkish dotless i.
        val nfc = Normalizer.normalize(value, Normalizer.Form.NFC)
        return nfc.lowercase(Locale.ROOT)
    }

    /** Duplicate keys must never merge two files: keyed by path and (when present) file identity. */
    fun pathAndIdKeys(file: DuplicateFile): List<String> =
        buildList {
            // The "path:" and "id:" prefixes stop a path from ever colliding with a file identity.
            add("path:" + normalizeText(file.relativePath))
            file.fileIdentity?.let { add("id:$it") }
        }

    /**
     * Returns false at the first repeated key, path or identity; an empty list gives true.
     */
    fun hasNoDuplicateKeys(files: List<DuplicateFile>): Boolean {
        val keys = HashSet<String>()
        for (file in files) {
            for (key in pathAndIdKeys(file)) {
                if (!keys.add(key)) return false
            }
        }
        return true
    }

    /**
     * Example: "a/b/c.flac" gives "a/b", and a bare name gives ""; empty segments from doubled or
     * leading slashes are dropped.
     */
    fun String.parentPath(): String = split('/').filter { it.isNotEmpty() }.dropLast(1).joinToString("/")

    /** A trailing `CD 2` / `Disc 3` style folder counts as the same album. */
    fun stripDiscFolder(relativePath: String): String {
        // The file name is dropped first. Example: "A/Album/Disc 2/03.flac" gives "A/Album", while
        // a bare "03.flac" gives "".
        val parts = relativePath.split('/').filter { it.isNotEmpty() }.dropLast(1)
        val base = if (parts.lastOrNull()?.matches(discFolderPattern) == true) parts.dropLast(1) else parts
        return base.joinToString("/")
    }

    /**
     * Only refusal carries information; suggestedKeepId is null and every collection is empty.
     */
    private fun emptyResult(reason: DuplicateIssue): DuplicateComparison =
        DuplicateComparison(
            copies = emptyList(),
            rows = emptyList(),
            tagDifferences = emptyList(),
            suggestedKeepId = null,
            refusal = reason,
            folderListings = emptyMap(),
        )

    /**
     * Zero and negative values become null, so they count as unknown.
     */
    private fun Int?.positiveOrNull(): Int? = this?.takeIf { it > 0 }
}
