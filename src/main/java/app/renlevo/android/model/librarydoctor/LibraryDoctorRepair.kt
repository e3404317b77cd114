/*
 * Decides, for one library-doctor finding, whether its tracks' tags can be fixed and, if so, which
 * tag edits and cover copies each file needs. planFix first refuses report-only checks, any disk
 * verdict but CONFIRMED, album ids no longer found among the tracks, and any unread file. It then
 * wraps each track in a TrackEntry whose editable tag copy the check-specific helpers change in
 * place. The split, compilation, track-number, cover and damaged-text branches call
 * applyAlbumProposals, syncGroupFields, checkTrackNumbers, pickCover and repairDamagedText, then
 * check that the edited album keys still form one group where that matters. Every entry whose
 * edited tags differ from the tags read from disk, or that got a cover, becomes a FilePlan; each
 * refusal instead returns a report-only plan with no files.
 */
package app.renlevo.android.model.librarydoctor

import app.renlevo.android.model.NaturalOrder
import app.renlevo.android.model.Track
import java.util.Locale

/**
 * Turns a finding into a fix plan, or into the reason why it can't be fixed.
 */
internal object LibraryDoctorRepair {

    /**
     * Pairs a track with the tags read from its file; info stays as read while tags is an editable
     * copy the fix helpers write into, so comparing the two gives the file's changes.
     */
    internal class TrackEntry(
        val track: Track,
        val info: FileTags,
    ) {
        /**
         * toMutableMap builds a new map, so edits here never alter info.tags, which stays the
         * baseline for pendingChanges and normalizedAlbum.
         */
        val tags: MutableMap<AudioTagField, String?> = info.tags.toMutableMap()
        /**
         * Set only by the missing-cover branch, and only for files with no embedded picture; a
         * non-null value alone is enough to produce a FilePlan.
         */
        var cover: CoverSource? = null
        /**
         * Album key of the file as read, unaffected by edits; compared with albumKey() to tell
         * whether a plan moves the file to another album key.
         */
        val normalizedAlbum: String? get() = TagNormalizer.albumKeyOf(info)
        /**
         * Album key recomputed from the edited tags, so it reflects every change made so far.
         */
        fun albumKey(): String? = TagNormalizer.albumKey(tags, info.format, info.releaseDateAtom)

        /**
         * Compares each AudioTagField between read and edited tags; a field absent from both
         * compares null to null, and writing a tag back to the value it already had adds no
         * change.
         */
        val pendingChanges: List<FileChange>
            get() = AudioTagField.entries.mapNotNull { f ->
                val oldValue = info.tags[f]
                val newValue = tags[f]
                if (oldValue == newValue) null else FileChange(f, oldValue, newValue)
            }
    }

    fun planFix(
        finding: LibraryDoctorFinding,
        tracks: List<Track>,
        files: Map<String, ProbeResult>,
        disk: LibraryDoctorDiskReport,
    ): LibraryDoctorFixPlan {
        // Duplicate and partial-album findings are refused before anything else, even when the
        // disk verdict or album ids would refuse them too.
        if (finding.check == LibraryDoctorCheck.DUPLICATE_IMPORTS) {
            return finding.notFixWith(LibraryDoctorSkipReason.DUPLICATES_ARE_REPORT_ONLY)
        }
        if (finding.check == LibraryDoctorCheck.PARTIAL_ALBUMS) {
            return finding.notFixWith(LibraryDoctorSkipReason.PARTIAL_ALBUM_IS_INFORMATIONAL)
        }

        // Any verdict other than CONFIRMED maps to a skip reason, and that reason becomes the
        // plan's status.
        toFixReason(disk.verdict)?.let { return finding.notFixWith(it) }

        // Album ids the tracks currently carry; tracks without an album id add nothing.
        val scanned = tracks.mapNotNull { it.albumId }.toSet()
        // Passes only when tracks is non-empty and every album id of the finding still appears
        // among them; an empty tracks list is refused even if the finding lists no album ids.
        val groupWasTouchedSinceScan = tracks.isNotEmpty() &&
            finding.albumIds.all { it in scanned }
        if (!groupWasTouchedSinceScan) {
            return finding.notFixWith(LibraryDoctorSkipReason.ALBUM_CHANGED_ON_SERVER)
        }

        // Every track needs a probe result that was read; one missing or unread file makes the
        // whole finding report-only through the return inside the map lambda.
        val entries = tracks.map { track ->
            val read = files[track.id] as? ProbeResult.Read
                ?: return finding.notFixWith(LibraryDoctorSkipReason.UNREADABLE)
            TrackEntry(track, read.file)
        }
        // Distinct album keys before any edit, used by the damaged-text branch to make sure
        // repairs do not raise the number of groups.
        val beforeFix = entries.map { it.normalizedAlbum }.toSet()

        // Only the split branch sets this; it is handed on as the plan's keeper.
        var keptFolderAlbum: String? = null
        when (finding.check) {
            LibraryDoctorCheck.SPLIT_ALBUMS -> {
                val split = finding.detail as? LibraryDoctorDetail.Split
                    ?: return finding.notFixWith(LibraryDoctorSkipReason.NOTHING_TO_CHANGE)
                // With no differing key fields the split cannot be traced to a tag this code can
                // change.
                if (split.differing.isEmpty()) {
                    return finding.notFixWith(LibraryDoctorSkipReason.SERVER_SPLITS_BY_SOMETHING_ELSE)
                }
                val proposal = AlbumIds.proposeSplit(split.parts, split.differing)
                keptFolderAlbum = proposal.folderAlbumId
                // Proposals are applied first; any reason the helper returns ends planning.
                applyAlbumProposals(entries, split.parts, proposal.proposals, proposal.folderAlbumId)
                    ?.let { return finding.notFixWith(it) }
                // Only when the proposals alone did not bring all tracks to one album key are
                // album, album artist, version and date synced toward the folder album, after
                // which the key is checked again.
                if (entries.map { it.albumKey() }.toSet().size != 1) {
                    syncGroupFields(entries, proposal.folderAlbumId)
                }
                if (entries.map { it.albumKey() }.toSet().size != 1) {
                    return finding.notFixWith(LibraryDoctorSkipReason.FIX_WOULD_NOT_JOIN)
                }
                // A plan that would clear a field is refused.
                val broken = entries.any { entry ->
                    entry.pendingChanges.any { TagNormalizer.trimToNull(it.newValue) == null }
                }
                // A change to null or to blank or whitespace-only text counts as clearing, since
                // trimToNull turns both into null.
                if (broken) {
                    return finding.notFixWith(LibraryDoctorSkipReason.FIX_WOULD_NOT_JOIN)
                }
            }

            LibraryDoctorCheck.COMPILATION_NOT_MARKED -> {
                // Needs either all tracks in one folder, or isCompilationCandidate: same album,
                // same four-digit year and every track already flagged as a compilation.
                val oneFolder = AlbumIds.singleFolder(entries.map { it.info.relativePath })
                if (!oneFolder && !isCompilationCandidate(entries)) {
                    return finding.notFixWith(LibraryDoctorSkipReason.NOT_ONE_FOLDER)
                }
                // A compilation flag that isTruthy already accepts, such as "yes", is kept as
                // written rather than replaced by "1".
                for (entry in entries) {
                    if (entry.tags[AudioTagField.ALBUM_ARTIST] != "Various Artists") {
                        entry.tags[AudioTagField.ALBUM_ARTIST] = "Various Artists"
                    }
                    if (!TagNormalizer.isTruthy(entry.tags[AudioTagField.COMPILATION])) {
                        entry.tags[AudioTagField.COMPILATION] = "1"
                    }
                }
                // Same sync as in the split branch but with no folder album, so each field's
                // target is the most common value over all tracks.
                if (entries.map { it.albumKey() }.toSet().size != 1) {
                    syncGroupFields(entries, folderAlbum = null)
                }
                if (entries.map { it.albumKey() }.toSet().size != 1) {
                    return finding.notFixWith(LibraryDoctorSkipReason.FIX_WOULD_NOT_JOIN)
                }
            }

            LibraryDoctorCheck.TRACK_NUMBERS -> {
                // A skip reason refuses the plan only when no track received any edit; if one disc
                // was renumbered and another skipped, the plan goes ahead with the edits made.
                checkTrackNumbers(entries)?.let { reason ->
                    if (entries.all { it.pendingChanges.isEmpty() }) {
                        return finding.notFixWith(reason)
                    }
                }
            }

            LibraryDoctorCheck.MISSING_COVER -> {
                // pickCover names exactly one source or gives the reason no cover can be copied.
                val source = when (val outcome = pickCover(entries, disk.folderImages)) {
                    is FixOutcome.Failure -> return finding.notFixWith(outcome.reason)
                    is FixOutcome.Success -> outcome.source
                }
                for (entry in entries) {
                    // Tracks that already embed at least one picture keep it; only those with none
                    // get the chosen source.
                    if (entry.info.pictureCount == 0) entry.cover = source
                }
            }

            LibraryDoctorCheck.DAMAGED_TEXT -> {
                for (entry in entries) {
                    // Only these four text fields are examined; values that are absent, not
                    // damaged, or not repairable stay as they are.
                    for (field in listOf(
                        AudioTagField.TITLE,
                        AudioTagField.ARTIST,
                        AudioTagField.ALBUM,
                        AudioTagField.ALBUM_ARTIST,
                    )) {
                        val value = entry.tags[field] ?: continue
                        if (AlbumIds.damagedTextKind(value) == null) continue
                        val repaired = repairDamagedText(value) ?: continue
                        entry.tags[field] = repaired
                    }
                }
                // Reached when every damaged value was of a kind repairDamagedText leaves alone,
                // or its repair came out blank or still damaged.
                if (entries.all { it.pendingChanges.isEmpty() }) {
                    return finding.notFixWith(LibraryDoctorSkipReason.NOTHING_RECOVERABLE)
                }
                // A repair is forbidden from making the group fall apart.
                if (entries.map { it.albumKey() }.toSet().size > beforeFix.size) {
                    // For example, two tracks sharing one key as read but holding two different
                    // keys after repair are refused, while a repair that merges keys passes.
                    return finding.notFixWith(LibraryDoctorSkipReason.FIX_WOULD_NOT_JOIN)
                }
            }

            LibraryDoctorCheck.DUPLICATE_IMPORTS ->
                return finding.notFixWith(LibraryDoctorSkipReason.DUPLICATES_ARE_REPORT_ONLY)

            LibraryDoctorCheck.PARTIAL_ALBUMS ->
                return finding.notFixWith(LibraryDoctorSkipReason.PARTIAL_ALBUM_IS_INFORMATIONAL)
        }

        // A file is planned only when its tags changed or it was given a cover; changesAlbumKey
        // tells whether its album key as read differs from the key after the edits.
        val files = entries.mapNotNull { entry ->
            val changes = entry.pendingChanges
            if (changes.isEmpty() && entry.cover == null) return@mapNotNull null
            FilePlan(
                trackId = entry.track.id,
                relativePath = entry.info.relativePath,
                title = entry.track.title,
                format = entry.info.format,
                changes = changes,
                cover = entry.cover,
                changesAlbumKey = entry.normalizedAlbum != entry.albumKey(),
            )
        }
        // Reached when the branch checks passed but no file needs anything, for example track
        // numbers that were already complete.
        if (files.isEmpty()) return finding.notFixWith(LibraryDoctorSkipReason.NOTHING_TO_CHANGE)

        // Ready plans carry the per-file edits and, for splits only, the folder album chosen to
        // keep.
        return LibraryDoctorFixPlan(
            check = finding.check,
            status = LibraryDoctorFixPlan.FixStatus.Ready,
            files = files,
            keeper = keptFolderAlbum,
        )
    }

    /**
     * Only CONFIRMED lets a fix proceed; every other verdict maps to the skip reason of the same
     * meaning.
     */
    fun toFixReason(verdict: LibraryDoctorVerdict): LibraryDoctorSkipReason? = when (verdict) {
        LibraryDoctorVerdict.CONFIRMED -> null
        LibraryDoctorVerdict.FILES_MISSING -> LibraryDoctorSkipReason.FILES_MISSING
        LibraryDoctorVerdict.UNSUPPORTED_FILES -> LibraryDoctorSkipReason.UNSUPPORTED_FORMAT
        LibraryDoctorVerdict.UNREADABLE -> LibraryDoctorSkipReason.UNREADABLE
        LibraryDoctorVerdict.NOT_SCANNED_YET -> LibraryDoctorSkipReason.NOT_SCANNED_YET
        LibraryDoctorVerdict.SERVER_GROUPS_BY_OTHER_TAGS ->
            LibraryDoctorSkipReason.SERVER_GROUPS_BY_OTHER_TAGS
    }

    /**
     * Builds a report-only plan for the finding's check with no files and no keeper, so every
     * refusal has the same shape.
     */
    private fun LibraryDoctorFinding.notFixWith(
        reason: LibraryDoctorSkipReason,
    ): LibraryDoctorFixPlan = LibraryDoctorFixPlan(
        check = check,
        status = LibraryDoctorFixPlan.FixStatus.ReportOnly(reason),
        files = emptyList(),
        keeper = null,
    )

    fun isCompilationCandidate(entries: List<TrackEntry>): Boolean {
        // An empty list is never a candidate, which also keeps first() below from throwing.
        if (entries.isEmpty()) return false
        val albums = entries.map { TagNormalizer.trimToNull(it.info.tags[AudioTagField.ALBUM]) }
        // Albums are compared as trimmed raw text, so a blank album on the first track fails the
        // test.
        val sameAlbum = albums.first() != null && albums.all { it == albums.first() }
        if (!sameAlbum) return false
        val years = entries.map { e ->
            val raw = TagNormalizer.trimToNull(e.info.tags[AudioTagField.RELEASE_DATE])
                ?: TagNormalizer.trimToNull(e.info.tags[AudioTagField.YEAR_TAG])
                ?: TagNormalizer.trimToNull(e.info.tags[AudioTagField.YEAR])
            // Keeps the first four characters only when they parse as a number; "2019-05-01" gives
            // "2019", while "19" or "n/a" gives null and makes the tracks fail the same-year test.
            raw?.takeIf { it.length >= 4 && it.take(4).toIntOrNull() != null }?.take(4)
        }
        val sameYear = years.first() != null && years.all { it == years.first() }
        if (!sameYear) return false
        // Besides sharing album and year, every track must already carry a truthy compilation
        // flag.
        return entries.all { TagNormalizer.isTruthy(it.info.tags[AudioTagField.COMPILATION]) }
    }

    fun isArtistIdSplit(finding: LibraryDoctorFinding): Boolean {
        val split = finding.detail as? LibraryDoctorDetail.Split ?: return false
        // True only when the differing fields are exactly the single ARTIST_ID field, compared as
        // a list.
        return split.differing == listOf(AlbumKeyField.ARTIST_ID)
    }

    fun applyAlbumProposals(
        entries: List<TrackEntry>,
        parts: List<LibraryDoctorAlbumPart>,
        proposals: List<AlbumKeyProposal>,
        folderAlbum: String,
    ): LibraryDoctorSkipReason? {
        // The part that belongs to the folder album, or null when no part has that id.
        val folder = parts.firstOrNull { it.albumId == folderAlbum }
        // Whether a usable MusicBrainz id is among the proposals.
        val mbid = proposals.any { p ->
            p.field == AlbumKeyField.MUSIC_BRAINZ_ID &&
                TagNormalizer.normalizeMbid(p.value) != null
        }
        for (proposal in proposals) {
            // Target album is the folder album if its part already holds the proposed value, else
            // the part holding it with the most tracks, else the folder album when no part holds
            // it.
            val wantedId = when {
                folder != null && folder.valueOf(proposal.field) == proposal.value -> folderAlbum
                else -> parts
                    .filter { it.valueOf(proposal.field) == proposal.value }
                    .maxWithOrNull { a, b -> comparePartsByTrackCount(a, b) }
                    ?.albumId
                    ?: folderAlbum
            }
            // Tracks currently filed under the target album; none means the server no longer
            // matches the finding.
            val inGroup = entries.filter { it.track.albumId == wantedId }
            if (inGroup.isEmpty()) return LibraryDoctorSkipReason.ALBUM_CHANGED_ON_SERVER
            // When a usable MusicBrainz id is proposed, the other fields go through the lenient
            // group helper, which never refuses and skips what it cannot write.
            if (mbid && proposal.field != AlbumKeyField.MUSIC_BRAINZ_ID) {
                applyProposalToGroup(proposal.field, entries, inGroup)
                continue
            }
            // The join value is the most common key value in the target group as read from disk;
            // for a release date with no such key the most common preferred date is tried, and no
            // value at all refuses the fix.
            val joinValue = (
                inGroup
                    .mapNotNull { readAlbumKey(proposal.field, it.info.tags, it.info.format, it.info.releaseDateAtom) }
                    .let { mostCommon(it) }
                    ?: if (proposal.field == AlbumKeyField.RELEASE_DATE) {
                        mostCommon(inGroup.mapNotNull { entry ->
                            TagNormalizer.preferredDate(entry.info.tags, entry.info.format, entry.info.releaseDateAtom)
                        })
                    } else null
                )
                ?: return LibraryDoctorSkipReason.FIX_WOULD_NOT_JOIN

            // Every entry of the finding, not just the target group, is brought to the join value;
            // entries whose edited tags already match are skipped.
            for (entry in entries) {
                if (readAlbumKey(proposal.field, entry.tags, entry.info.format, entry.info.releaseDateAtom) == joinValue) continue
                when (proposal.field) {
                    AlbumKeyField.MUSIC_BRAINZ_ID ->
                        entry.tags[AudioTagField.MUSIC_BRAINZ_ALBUM_ID] = joinValue

                    // A release date held in an atom can't be rewritten as a tag.
                    AlbumKeyField.RELEASE_DATE -> {
                        // Refuses the whole fix instead of leaving one track with a different
                        // date.
                        if (entry.info.releaseDateAtom != null) {
                            return LibraryDoctorSkipReason.RELEASE_DATE_ATOM_IN_M4A
                        }
                        entry.tags[AudioTagField.RELEASE_DATE] = joinValue
                    }
                    AlbumKeyField.VERSION ->
                        entry.tags[AudioTagField.ALBUM_VERSION] = joinValue
                    AlbumKeyField.ARTIST_ID ->
                        entry.tags[AudioTagField.ALBUM_ARTIST] = joinValue
                }
            }
        }
        // Null means every proposal was applied.
        return null
    }

    /** More tracks wins; on a tie, the smaller album id. */
    private fun comparePartsByTrackCount(a: LibraryDoctorAlbumPart, b: LibraryDoctorAlbumPart): Int =
        if (a.trackCount != b.trackCount) a.trackCount.compareTo(b.trackCount)
        else b.albumId.compareTo(a.albumId)

    fun applyProposalToGroup(
        field: AlbumKeyField,
        entries: List<TrackEntry>,
        inGroup: List<TrackEntry>,
    ) {
        // Unlike applyAlbumProposals, the join value comes from the edited tags, and a missing
        // value just ends the method without a reason.
        val joinValue = inGroup
            .mapNotNull { readAlbumKeyFromTrack(field, it.tags, it.info) }
            .let { mostCommon(it) }
            ?: return

        for (entry in entries) {
            if (readAlbumKeyFromTrack(field, entry.tags, entry.info) == joinValue) continue
            when (field) {
                // MusicBrainz ids are not written here.
                AlbumKeyField.MUSIC_BRAINZ_ID -> Unit
                AlbumKeyField.RELEASE_DATE -> {
                    // Tracks holding a date atom are skipped silently instead of refusing the
                    // plan.
                    if (entry.info.releaseDateAtom == null) {
                        entry.tags[AudioTagField.RELEASE_DATE] = joinValue
                    }
                }
                AlbumKeyField.VERSION -> entry.tags[AudioTagField.ALBUM_VERSION] = joinValue
                // The album artist is replaced only when the alias tag is empty or absent.
                AlbumKeyField.ARTIST_ID -> if (
                    TagNormalizer.nonEmptyOrNull(entry.tags[AudioTagField.ALBUM_ARTIST_ALIAS]) == null
                ) {
                    entry.tags[AudioTagField.ALBUM_ARTIST] = joinValue
                }
            }
        }
    }

    fun syncGroupFields(
        entries: List<TrackEntry>,
        folderAlbum: String?,
    ) {
        // Aligns one field across all entries: read gets the edited value, normalize gives the
        // comparison form and write stores the chosen value.
        fun syncField(
            read: (TrackEntry) -> String?,
            normalize: (String) -> String,
            write: (TrackEntry, String) -> Unit,
        ) {
            // The return inside the inline map leaves syncField, so a field missing on any track
            // is not synced at all.
            val values = entries.map { read(it) ?: return }
            // Nothing to do when all values already agree after normalization.
            if (values.map(normalize).toSet().size <= 1) return
            // The raw values must still agree in AlbumIds' comparison form.
            if (values.map { AlbumIds.escapeNonAscii(it) }.toSet().size != 1) return
            // Target is the most common value among tracks of the folder album, else the most
            // common over all tracks; mostCommon breaks ties by first appearance.
            val target = entries
                .filter { it.track.albumId == folderAlbum }
                .mapNotNull { read(it) }
                .let { mostCommon(it) }
                ?: mostCommon(values)
                ?: return
            // Only entries whose normalized value differs are written, so tracks already
            // equivalent keep their own spelling.
            for (entry in entries) {
                if (normalize(read(entry) ?: continue) != normalize(target)) {
                    write(entry, target)
                }
            }
        }

        // Album and album artist compare by canonical name passed through the key-text normalizer;
        // the version uses the key-text normalizer alone.
        val byName: (String) -> String = { TagNormalizer.normalizeKeyText(it) }
        syncField(::albumOf, { byName(TagNormalizer.canonicalName(it)) }) { e, v -> e.tags[AudioTagField.ALBUM] = v }
        syncField(::albumArtistOf, { byName(TagNormalizer.canonicalName(it)) }) { e, v -> e.tags[AudioTagField.ALBUM_ARTIST] = v }
        // The version is only synced when some track carries one.
        if (entries.any { versionOf(it) != null }) {
            syncField(::versionOf, byName) { e, v -> e.tags[AudioTagField.ALBUM_VERSION] = v }
        }

        // When every track agrees on the preferred date, write it where the release-date key differs.
        val dates = entries.map { TagNormalizer.preferredDate(it.tags, it.info.format, it.info.releaseDateAtom) }
        // An empty entry list, or a null preferred date on the first track, skips the date sync.
        val commonDate = dates.firstOrNull()
        if (commonDate != null && dates.all { it == commonDate }) {
            for (entry in entries) {
                // A date held in an atom is not overwritten.
                if (
                    readAlbumKey(AlbumKeyField.RELEASE_DATE, entry.tags, entry.info.format, entry.info.releaseDateAtom) != commonDate &&
                    entry.info.releaseDateAtom == null
                ) {
                    entry.tags[AudioTagField.RELEASE_DATE] = commonDate
                }
            }
        }
    }

    /**
     * Reads one album-key field from a tag map; only the release date uses format and date atom,
     * through TagNormalizer.releaseDate.
     */
    internal fun readAlbumKey(
        field: AlbumKeyField,
        tags: Map<AudioTagField, String?>,
        format: AudioFormat,
        releaseDateAtom: String?,
    ): String? = when (field) {
        AlbumKeyField.VERSION -> TagNormalizer.nonEmptyOrNull(tags[AudioTagField.ALBUM_VERSION])
        AlbumKeyField.ARTIST_ID -> TagNormalizer.albumArtist(tags)
        AlbumKeyField.MUSIC_BRAINZ_ID -> TagNormalizer.normalizeMbid(tags[AudioTagField.MUSIC_BRAINZ_ALBUM_ID])
        AlbumKeyField.RELEASE_DATE -> TagNormalizer.releaseDate(tags, format, releaseDateAtom)
    }

    /**
     * Same as readAlbumKey except that the release date comes from preferredDate instead of
     * releaseDate.
     */
    private fun readAlbumKeyFromTrack(
        field: AlbumKeyField,
        tags: Map<AudioTagField, String?>,
        info: FileTags,
    ): String? = when (field) {
        AlbumKeyField.MUSIC_BRAINZ_ID -> TagNormalizer.normalizeMbid(tags[AudioTagField.MUSIC_BRAINZ_ALBUM_ID])
        AlbumKeyField.RELEASE_DATE -> TagNormalizer.preferredDate(tags, info.format, info.releaseDateAtom)
        AlbumKeyField.VERSION -> TagNormalizer.nonEmptyOrNull(tags[AudioTagField.ALBUM_VERSION])
        AlbumKeyField.ARTIST_ID -> TagNormalizer.albumArtist(tags)
    }

    /**
     * Counts in insertion order so a tie goes to the value seen first: ["a","b","b","a"] gives
     * "a", and an empty list gives null.
     */
    internal fun mostCommon(values: List<String>): String? {
        val counts = LinkedHashMap<String, Int>()
        for (v in values) counts[v] = (counts[v] ?: 0) + 1
        // The fallback 0 applies only to an empty map, where firstOrNull then returns null.
        val max = counts.values.maxOrNull() ?: 0
        return counts.entries.firstOrNull { it.value == max }?.key
    }

    /**
     * Accessors handed to syncField; each reads the edited tags, not the values from disk.
     */
    private fun albumOf(e: TrackEntry) = TagNormalizer.nonEmptyOrNull(e.tags[AudioTagField.ALBUM])
    private fun albumArtistOf(e: TrackEntry) = TagNormalizer.albumArtist(e.tags)
    private fun versionOf(e: TrackEntry) = TagNormalizer.nonEmptyOrNull(e.tags[AudioTagField.ALBUM_VERSION])

    /**
     * Lowercases, drops bracketed parts and keeps only letters, marks and digits.
     */
    fun normalizeAlbumName(raw: String): String {
        // For example "Abbey Road (Remastered)" becomes "abbeyroad": the bracketed part and the
        // space before it are removed, then the inner space is dropped by the category filter.
        val stripped = raw.lowercase(Locale.ROOT).replace(bracketPattern, "")
        val builder = StringBuilder()
        // Works on code points, so characters outside the Basic Multilingual Plane are kept or
        // dropped whole.
        stripped.codePoints().forEach { cp -> if (isLetterCategory(cp)) builder.appendCodePoint(cp) }
        return builder.toString()
    }

    // Letters, marks and numbers.
    private fun isLetterCategory(codePoint: Int): Boolean = when (Character.getType(codePoint).toByte()) {
        // Character.getType returns an Int; toByte lets it match the Byte category constants
        // below.
        Character.UPPERCASE_LETTER,
        Character.LOWERCASE_LETTER,
        Character.TITLECASE_LETTER,
        Character.MODIFIER_LETTER,
        Character.OTHER_LETTER,
        Character.NON_SPACING_MARK,
        Character.ENCLOSING_MARK,
        Character.COMBINING_SPACING_MARK,
        Character.DECIMAL_DIGIT_NUMBER,
        Character.LETTER_NUMBER,
        Character.OTHER_NUMBER -> true
        else -> false
    }

    /**
     * True if both are equal, or if both have the same length of at least eight code points
     * and differ in exactly one inner position where both hold a letter.
     */
    fun isOneLetterTypo(left: String, right: String): Boolean {
        // Identical strings count, whatever their length.
        if (left == right) return true
        val a = left.codePoints().toArray()
        val b = right.codePoints().toArray()
        if (a.size != b.size) return false
        // Strings under eight code points, such as "cat" and "cut", are never treated as typos of
        // each other.
        if (a.size < 8) return false
        val diffs = a.indices.filter { a[it] != b[it] }
        if (diffs.size != 1) return false
        val i = diffs.first()
        // First and last positions are excluded: "abcdefgh" against "abcdXfgh" passes, while
        // "abcdefgh" against "Xbcdefgh" does not.
        if (i <= 0 || i >= a.size - 1) return false
        return Character.isLetter(a[i]) && Character.isLetter(b[i])
    }

    /**
     * Matches optional whitespace, then "(" or "[" up to the next ")" or "]"; the two brackets
     * need not be of the same kind, and nesting is not balanced.
     */
    private val bracketPattern = Regex("""\s*[(\[][^)\]]*[)\]]""")

    // ---- Track numbers ----

    /**
     * Fills in missing or repeated track numbers disc by disc; returns the first reason
     * a disc had to be left alone.
     */
    fun checkTrackNumbers(entries: List<TrackEntry>): LibraryDoctorSkipReason? {
        // Holds only the first reason met; later discs can still be edited after one is skipped.
        var skip: LibraryDoctorSkipReason? = null
        // Indices are grouped by disc from the file tag, falling back to the track's disc number
        // or 1.
        val byDisc = entries.indices.groupBy { discNumberOf(entries[it]) }
        for (disc in byDisc.keys.sorted()) {
            // Natural path order decides which holder of a repeated number keeps it and the order
            // in which missing numbers are handed out.
            val indices = byDisc.getValue(disc).sortedWith { a, b ->
                compareFolders(entries, a, b)
            }
            val kept = LinkedHashMap<Int, Int>()
            val needNumber = mutableListOf<Int>()
            // Every index lands in exactly one list: kept maps each number to its first index,
            // needNumber takes indices without a positive number or whose number is already kept.
            for (i in indices) {
                val number = trackNumberOf(entries[i])
                if (number != null && !kept.containsKey(number)) {
                    kept[number] = i
                } else {
                    needNumber.add(i)
                }
            }

            if (needNumber.isNotEmpty()) {
                // A repeated number whose first holder lies in another folder.
                val clash = needNumber.any { i ->
                    val number = trackNumberOf(entries[i]) ?: return@any false
                    val otherIndex = kept[number] ?: return@any false
                    folderOf(entries, otherIndex) != folderOf(entries, i)
                }
                // A clash leaves the whole disc unchanged.
                if (clash) {
                    if (skip == null) skip = LibraryDoctorSkipReason.TWO_EDITIONS_MERGED
                    continue
                }
                // True when some track needs a number because its number was already taken, not
                // because it had none.
                val hasDupes = needNumber.any { i -> trackNumberOf(entries[i]) != null }

                // Two titles one letter apart count as the same song.
                val titles = indices.mapNotNull { i ->
                    val title =
                        entries[i].info.tags[AudioTagField.TITLE] ?: entries[i].track.title
                    // The title comes from the file, else from the track; a title that normalizes
                    // to nothing is left out.
                    normalizeAlbumName(title).takeIf { it.isNotEmpty() }
                }
                val sameNameTwice = titles.indices.any { i ->
                    ((i + 1) until titles.size).any { j -> isOneLetterTypo(titles[i], titles[j]) }
                }
                // A likely repeated song records SAME_SONG_TWICE and the disc gets no edits, since
                // the numbering below is skipped.
                if (sameNameTwice) {
                    if (skip == null) skip = LibraryDoctorSkipReason.SAME_SONG_TWICE
                } else {
                    // Repeated numbers without a folder clash or matching titles are reported, not
                    // renumbered.
                    if (hasDupes) {
                        if (skip == null) skip = LibraryDoctorSkipReason.NUMBER_USED_TWICE
                        continue
                    }
                    // Present numbers with gaps are left alone; missing numbers follow them.
                    val present = kept.keys.sorted()
                    // Kept numbers 1 and 3 leave the disc alone with no reason; kept 1 and 2 with
                    // two tracks missing gives those tracks 3 and 4 in path order.
                    if (present.isNotEmpty() && present != (1..present.size).toList()) continue
                    var next = present.size + 1
                    val assigned = HashMap<Int, Int>()
                    for (i in needNumber) assigned[i] = next++
                    for (i in indices) {
                        val entry = entries[i]
                        val trackTag = entry.info.tags[AudioTagField.TRACK_NUMBER]
                        val assignedTrack = assigned[i]
                        // The !! relies on the split above: an index with no assigned number sits
                        // in kept, so its number is non-null.
                        val number = assignedTrack ?: trackNumberOf(entry)!!
                        val proposedTotal = TagNormalizer.parseTrackTotal(trackTag)
                        val currentTotal = TagNormalizer.trimToNull(entry.info.tags[AudioTagField.TRACK_TOTAL])?.toIntOrNull()
                        val claimedTotal = proposedTotal ?: currentTotal
                        // A total below the number of tracks is raised to it.
                        val total = claimedTotal?.coerceAtLeast(indices.size)
                        val totalTooLow = claimedTotal != null && total != claimedTotal

                        // Tracks that keep their number and total stay untouched.
                        if (assigned[i] == null && !totalTooLow) continue
                        when {
                            // A total goes into the track tag when that tag already carried one or
                            // the total had to be raised; otherwise only the number is written.
                            total != null && (proposedTotal != null || totalTooLow) -> {
                                entry.tags[AudioTagField.TRACK_NUMBER] = "$number/$total"
                            }
                            else -> {
                                entry.tags[AudioTagField.TRACK_NUMBER] = "$number"
                            }
                        }
                    }
                }
            }
        }
        return skip
    }

    private fun discNumberOf(entry: TrackEntry): Int {
        val parsed = TagNormalizer.parseTrackNumber(entry.info.tags[AudioTagField.DISC_NUMBER])
        // File tag first, then the track's own disc number, then 1.
        return parsed ?: (entry.track.discNumber ?: 1)
    }

    private fun trackNumberOf(entry: TrackEntry): Int? {
        val parsed = TagNormalizer.parseTrackNumber(entry.info.tags[AudioTagField.TRACK_NUMBER]) ?: return null
        // Zero or negative numbers count as missing.
        return if (parsed > 0) parsed else null
    }

    /**
     * The folder is the path before the last '/', or "" for a file at the top level.
     */
    private fun folderOf(entries: List<TrackEntry>, index: Int): String =
        entries[index].info.relativePath.substringBeforeLast('/', "")

    private fun compareFolders(entries: List<TrackEntry>, a: Int, b: Int): Int =
        NaturalOrder.naturalCompare(entries[a].info.relativePath, entries[b].info.relativePath)

    // ---- Cover ----

    /**
     * Picks the cover to put into the tracks that have none: the most common embedded
     * picture, else the best image in the folder.
     */
    fun pickCover(
        entries: List<TrackEntry>,
        folderImages: List<LibraryDoctorFolderImage>,
    ): FixOutcome {
        // Nothing to do when every track already embeds a picture.
        if (entries.all { it.info.pictureCount != 0 }) {
            return FixOutcome.Failure(LibraryDoctorSkipReason.NOTHING_TO_CHANGE)
        }

        // Only tracks with an embedded picture and a fingerprint take part in the vote.
        val embedded = entries.filter { it.info.pictureCount > 0 && it.info.coverFingerprint != null }
        // The most common fingerprint wins, ties going to the first seen, and its first holder
        // becomes the source.
        val winner = embedded
            .mapNotNull { it.info.coverFingerprint }
            .let { mostCommon(it) }
            ?.let { fp -> embedded.firstOrNull { it.info.coverFingerprint == fp } }
        if (winner != null) {
            // A winning embedded picture that is not JPEG or PNG refuses the fix rather than
            // falling back to folder images.
            if (!isImageMime(winner.info.coverMimeType)) {
                return FixOutcome.Failure(LibraryDoctorSkipReason.PICTURE_NOT_JPEG_OR_PNG)
            }
            return FixOutcome.Success(CoverSource.EmbeddedIn(winner.track.id))
        }

        // cover., folder., front., then the rest; ties by path.
        val image = folderImages
            .filter { isImageMime(it.mimeType ?: mimeTypeForFile(it.relativePath)) }
            .sortedWith(compareBy<LibraryDoctorFolderImage> { coverRankOf(it) }.thenBy { it.relativePath })
            .firstOrNull()
        if (image != null) {
            return FixOutcome.Success(CoverSource.FolderImage(image.relativePath))
        }
        // No usable image: tell apart a folder without images from one with unsupported ones.
        return FixOutcome.Failure(
            if (folderImages.isEmpty()) LibraryDoctorSkipReason.NO_PICTURE_TO_COPY
            else LibraryDoctorSkipReason.PICTURE_NOT_JPEG_OR_PNG,
        )
    }

    private fun coverRankOf(image: LibraryDoctorFolderImage): Int {
        // Only the lowercased file name is ranked, so "Art/Cover.JPG" ranks 0 and
        // "scans/front.png" ranks 2.
        val stem = image.relativePath.substringAfterLast('/').lowercase(Locale.ROOT)
        return when {
            stem.startsWith("cover.") -> 0
            stem.startsWith("folder.") -> 1
            stem.startsWith("front.") -> 2
            else -> 3
        }
    }

    /** JPEG and PNG only. */
    fun isImageMime(mime: String?): Boolean = when (mime?.lowercase(Locale.ROOT)) {
        "image/jpeg", "image/jpg", "image/png" -> true
        else -> false
    }

    fun mimeTypeForFile(relativePath: String): String? {
        val name = relativePath.substringAfterLast('/')
        // A name without a dot has no extension; "a/b.JPEG" gives image/jpeg and "readme" gives
        // null.
        val ext = if ('.' in name) name.substringAfterLast('.').lowercase(Locale.ROOT) else ""
        return when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            else -> null
        }
    }

    // ---- Damaged text ----

    /**
     * Repairs mojibake and strips control characters; other damage is left alone.
     * Returns null when the result is blank or still damaged.
     */
    fun repairDamagedText(value: String): String? {
        // Values that are not damaged give null, as do kinds this method does not repair.
        val kind = AlbumIds.damagedTextKind(value) ?: return null
        val cleaned = when (kind) {
            DamagedTextKind.CONTROL_CHARACTERS -> {
                val builder = StringBuilder()
                value.codePoints().forEach { cp ->
                    if (!AlbumIds.isPrintable(cp) || cp == '\t'.code || cp == '\n'.code || cp == '\r'.code) {
                        builder.appendCodePoint(cp)
                    }
                }
                builder.toString()
            }
            // These two kinds are never repaired here; null makes the caller keep the value as it
            // is.
            DamagedTextKind.REPLACEMENT_CHARACTER -> return null
            DamagedTextKind.UNDERSCORE_FOR_APOSTROPHE -> return null
            DamagedTextKind.MOJIBAKE -> AlbumIds.fixMojibake(value) ?: return null
        }
        // The result is discarded when it is blank after trimming or still reported as damaged.
        return cleaned.takeIf { it.trim().isNotEmpty() && AlbumIds.damagedTextKind(it) == null }
    }

    /**
     * The outcome of picking a cover: either a source or the reason there is none.
     */
    sealed class FixOutcome {
        data class Success(val source: CoverSource) : FixOutcome()
        data class Failure(val reason: LibraryDoctorSkipReason) : FixOutcome()
    }
}
