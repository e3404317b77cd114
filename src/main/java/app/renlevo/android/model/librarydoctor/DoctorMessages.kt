/*
 * Turns the Library Doctor's findings, disk reports, skip reasons, verify outcomes, duplicate-copy
 * details and lyrics results into English sentences for the user. Most functions are a `when` over
 * an enum or a sealed type, so each case has exactly one wording. Small helpers do the shared
 * formatting. `joinFieldTitles` joins field names, `numberList` caps long number lists, and
 * `abbreviateAlbumId`, `formatKiloHertz` and `formatByteSize` shorten values. Larger texts are
 * built from smaller ones: `findingSummary` uses `trackProblemText` and `damagedTextLabel`, and
 * `verifyResultText` reuses `findingSummary`. Nothing is stored between calls, so the functions
 * can be called in any order.
 */
package app.renlevo.android.model.librarydoctor

import app.renlevo.android.model.librarydoctor.CoverageState.AllEmbedded
import app.renlevo.android.model.librarydoctor.CoverageState.FolderImageOnly
import app.renlevo.android.model.librarydoctor.CoverageState.Mixed
import app.renlevo.android.model.librarydoctor.CoverageState.NoCoverAtAll
import app.renlevo.android.model.librarydoctor.LibraryDoctorMismatch.MismatchKind
import app.renlevo.android.model.librarydoctor.LibraryDoctorNotFoundSample.SampleSource
import app.renlevo.android.model.librarydoctor.LibraryDoctorOutcome.Fixed
import app.renlevo.android.model.librarydoctor.LibraryDoctorOutcome.NotScannedYet
import app.renlevo.android.model.librarydoctor.LibraryDoctorOutcome.StillDiffers
import app.renlevo.android.model.librarydoctor.LibraryDoctorOutcome.TracksMissing
import app.renlevo.android.model.librarydoctor.TotalsInfo.DiscTotal
import app.renlevo.android.model.librarydoctor.TotalsInfo.TrackTotal

/**
 * User-facing text of the Library Doctor, built from its findings and
 * outcomes. This object carries no state.
 */
object DoctorMessages {
    /**
     * Returns the object itself, so every caller that reads `instance` gets the same singleton.
     */
    val instance: DoctorMessages get() = this


    /**
     * The `when` is used as an expression, so it must cover every enum constant. A new
     * `LibraryDoctorCheck` will not compile until it gets a label here.
     */
    fun checkLabel(check: LibraryDoctorCheck): String =
        when (check) {
            LibraryDoctorCheck.SPLIT_ALBUMS -> "Split albums"
            LibraryDoctorCheck.COMPILATION_NOT_MARKED -> "Compilation not marked"
            LibraryDoctorCheck.TRACK_NUMBERS -> "Track numbers"
            LibraryDoctorCheck.MISSING_COVER -> "Covers"
            LibraryDoctorCheck.DAMAGED_TEXT -> "Damaged tag text"
            LibraryDoctorCheck.DUPLICATE_IMPORTS -> "Duplicate imports"
            LibraryDoctorCheck.PARTIAL_ALBUMS -> "Partial albums"
        }

    /**
     * `joinFieldTitles` and `splitAdvice` read each field's own `title` property, not these
     * labels. Changing a label here does not change those texts.
     */
    fun fieldLabel(field: AlbumKeyField): String =
        when (field) {
            AlbumKeyField.MUSIC_BRAINZ_ID -> "MusicBrainz album"
            AlbumKeyField.RELEASE_DATE -> "Release date"
            AlbumKeyField.VERSION -> "Version"
            AlbumKeyField.ARTIST_ID -> "Album artist ID"
        }

    /**
     * Dispatches on the sealed `finding.detail`. For example, a Split with three parts and two
     * differing fields reads "Shows as 3 albums on your server. Different: A and B.", with the
     * titles joined by `joinFieldTitles`. Track-number and damaged-text details join their items
     * with " · ". An empty list of problems or samples gives an empty string. For Duplicates, one
     * part means the copies sit inside one album. Several parts mean separate albums with the same
     * tags.
     */
    fun findingSummary(finding: LibraryDoctorFinding): String =
        when (val detail = finding.detail) {
            is LibraryDoctorDetail.Split ->
                if (detail.differing.isEmpty()) {
                    "Shows as ${detail.parts.size} albums on your server. " +
                        "The album fields it returns all match."
                } else {
                    "Shows as ${detail.parts.size} albums on your server. " +
                        "Different: ${joinFieldTitles(detail.differing)}."
                }
            is LibraryDoctorDetail.Compilation ->
                "Shows as ${detail.parts.size} albums, one per album artist. " +
                    "Marked as a compilation: ${detail.flaggedCount} of ${detail.parts.size}."
            is LibraryDoctorDetail.TrackNumbers ->
                detail.problems.joinToString(" · ") { trackProblemText(it) }
            is LibraryDoctorDetail.MissingCover ->
                if (!detail.albumHasCover) {
                    "No cover at all."
                } else {
                    "Cover in ${detail.tracksWithPicture} of ${detail.trackCount} songs."
                }
            is LibraryDoctorDetail.DamagedText ->
                detail.samples.joinToString(" · ") { damagedTextLabel(it) }
            is LibraryDoctorDetail.Duplicates ->
                if (detail.parts.size == 1) {
                    "Every track is in this album ${detail.copies} times. " +
                        "On your computer, Check Files shows each copy so you can " +
                        "choose the one to keep; the others go to the Trash."
                } else {
                    "${detail.parts.size} albums with the same tags and the same tracks. " +
                        "On your computer, Check Files shows each copy so you can " +
                        "choose the one to keep; the others go to the Trash."
                }
        }

    /**
     * Returns null for any finding that is not a Split. The cases are tested in a fixed order.
     * First, no differing field gives the message that no tag can explain the split. Next, an
     * artist-ID-only split gives the message that there is no tag to fix. Otherwise the advice
     * names the target values and says whether a part keeps its album ID.
     */
    fun splitAdvice(finding: LibraryDoctorFinding): String? {
        // The safe cast turns any other detail type into an early null, so callers can call this
        // on every finding.
        val detail = finding.detail as? LibraryDoctorDetail.Split ?: return null
        // The proposal is computed before the early returns below. Those returns do not use it.
        val proposal = AlbumIds.proposeSplit(detail.parts, detail.differing)
        if (detail.differing.isEmpty()) {
            return "These albums share every album field the server returns, so the server " +
                "splits them by something it does not return, such as a folder-based album ID " +
                "setting."
        }
        // Reached only when at least one field differs, so the empty-differing message above takes
        // precedence over this one.
        if (LibraryDoctorRepair.isArtistIdSplit(finding)) {
            return "Only the album artist ID differs, under one album artist name. Your " +
                "server builds album IDs from more than the tags Library Doctor writes, " +
                "such as a custom PID setting or MusicBrainz album artist IDs, so there is " +
                "no tag to fix here."
        }
        // Sums the track counts of all parts. Parts of 7 and 5 tracks give "all 12 tracks".
        val joinedTracks = detail.parts.sumOf { it.trackCount }
        // Each proposal becomes "title: value", and the pairs are joined with ", ". A null value
        // prints as "none". A long value for the MUSIC_BRAINZ_ID field is shortened by
        // `abbreviateAlbumId`.
        val targets = proposal.proposals.joinToString(", ") {
            "${it.field.title}: ${it.value?.let { value -> abbreviateAlbumId(value, it.field) } ?: "none"}"
        }
        // When `keepsAlbumId` says no part's ID survives, the advice says the joined album gets a
        // new ID, and the keeper is not looked up.
        if (!AlbumIds.keepsAlbumId(detail.parts, proposal.proposals, proposal.keeperAlbumId)) {
            return "One album again with $targets on all $joinedTracks tracks. No part keeps " +
                "its album ID: your server gives the joined album a new one."
        }
        // Finds the part whose album ID equals the proposed keeper. If none matches, the text
        // shows 0 tracks instead of failing.
        val keeper = detail.parts.firstOrNull { it.albumId == proposal.keeperAlbumId }
        return "One album again with $targets on all $joinedTracks tracks. The part with " +
            "${keeper?.trackCount ?: 0} tracks keeps its album ID, stars and plays."
    }

    /**
     * Returns null for any detail other than Compilation. The track count is the sum over all
     * parts, as in `splitAdvice`.
     */
    fun compilationAdvice(finding: LibraryDoctorFinding): String? {
        val detail = finding.detail as? LibraryDoctorDetail.Compilation ?: return null
        val tracks = detail.parts.sumOf { it.trackCount }
        return "One album again with the album artist Various Artists and the compilation " +
            "flag on all $tracks tracks."
    }

    // region Helpers

    fun joinFieldTitles(fields: List<AlbumKeyField>): String {
        // Uses each field's `title` property, not `fieldLabel`.
        val titles = fields.map { it.title }
        // Zero titles give "", one gives the title alone, and two are joined with " and ". Three
        // or more get a serial comma: A, B and C become "A, B, and C".
        return when (titles.size) {
            0 -> ""
            1 -> titles[0]
            2 -> "${titles[0]} and ${titles[1]}"
            else -> "${titles.dropLast(1).joinToString(", ")}, and ${titles.last()}"
        }
    }

    /** MusicBrainz ids longer than 12 characters are shortened to their first and last four characters. */
    fun abbreviateAlbumId(raw: String, field: AlbumKeyField): String =
        if (field == AlbumKeyField.MUSIC_BRAINZ_ID && raw.length > 12) {
            "${raw.take(4)}…${raw.takeLast(4)}"
        } else {
            // Values of other fields, and IDs of 12 characters or fewer, are returned unchanged. A
            // 36-character ID becomes 4 characters, an ellipsis and 4 characters: 9 characters in
            // all.
            raw
        }

    /**
     * Every problem names its disc. Duplicate and missing numbers go through `numberList`, so at
     * most 12 of them are printed.
     */
    fun trackProblemText(problem: TrackNumberProblem): String =
        when (problem) {
            is TrackNumberProblem.MissingNumbers ->
                "Disc ${problem.disc}: tracks without a number: ${problem.count}"
            is TrackNumberProblem.DuplicateNumbers ->
                "Disc ${problem.disc}: numbers used twice: ${numberList(problem.numbers)}"
            is TrackNumberProblem.Gaps ->
                "Disc ${problem.disc}: missing numbers: ${numberList(problem.missing)}"
        }

    /**
     * Shows at most the first 12 numbers. Fifteen numbers print the first 12 followed by ", …".
     * Exactly 12 print all of them with no ellipsis, and an empty list gives "".
     */
    fun numberList(numbers: List<Int>): String {
        val shown = numbers.take(12).joinToString(", ")
        return if (numbers.size > 12) "$shown, …" else shown
    }

    /** What Library Doctor looked for, as report text. */
    fun pathNotes(sample: LibraryDoctorNotFoundSample): List<String> {
        // The list has three notes when the sample has a path and two when it has none. The order
        // is always: path, folder, explanation.
        val notes = mutableListOf<String>()
        // The path note appears only for a non-null path. Its wording tells a path the server
        // stores apart from a path the server sent.
        sample.path?.let { path ->
            notes += if (sample.source == SampleSource.NAVIDROME_STORED) {
                "Navidrome stores it as: $path"
            } else {
                "Your server sent: $path"
            }
        }
        // Always added, even when no path was sent, so the user sees which folder was searched.
        notes += "Looked for under: ${sample.folder}"
        // The `when` is exhaustive over `SampleSource`, so the explanation is always the last
        // note.
        notes += when (sample.source) {
            SampleSource.SUBSONIC_RELATIVE ->
                "This path is not the real one: Navidrome makes it from the tags when Report " +
                    "Real Path is off, so it finds a file only when your folders are named the " +
                    "same way."
            SampleSource.SUBSONIC_ABSOLUTE ->
                "This is the real path on your server, so Report Real Path is on. Choose the " +
                    "folder on this Mac that holds the folders this path ends with."
            SampleSource.NAVIDROME_STORED ->
                "This is the path Navidrome stores for the file. Choose the folder on this " +
                    "Mac that holds the folders this path ends with."
            SampleSource.NONE -> "Your server sent no path for this song."
        }
        return notes
    }

    /**
     * One message per verdict. FILES_MISSING counts `missingTrackIds`, and UNREADABLE counts
     * `unreadableTrackIds`. Only UNSUPPORTED_FILES reads `unsupportedFormats`.
     */
    fun scanStatusText(disk: LibraryDoctorDiskReport): String =
        when (disk.verdict) {
            LibraryDoctorVerdict.CONFIRMED -> "The files say what your server says."
            LibraryDoctorVerdict.NOT_SCANNED_YET ->
                "Navidrome has not scanned this yet: the files no longer say what your server " +
                    "shows. No fix until your server has scanned them; then press Check Again."
            LibraryDoctorVerdict.FILES_MISSING ->
                "Files not found in your music folder: ${disk.missingTrackIds.size}. If your " +
                    "server is Navidrome, turn on Report Real Path for RenleVo under Players, " +
                    "then check again."
            // With no format names, the sentence leaves out the list. Otherwise the names are
            // joined with ", ".
            LibraryDoctorVerdict.UNSUPPORTED_FILES ->
                if (disk.unsupportedFormats.isEmpty()) {
                    "Some files are in a format Library Doctor cannot write. It reports them " +
                        "but cannot change their tags."
                } else {
                    "Some files are in a format Library Doctor cannot write: " +
                        "${disk.unsupportedFormats.joinToString(", ")}. It reports them but " +
                        "cannot change their tags."
                }
            LibraryDoctorVerdict.UNREADABLE ->
                "Some files could not be read: ${disk.unreadableTrackIds.size}."
            LibraryDoctorVerdict.SERVER_GROUPS_BY_OTHER_TAGS ->
                "Your server has scanned these files since they last changed and still keeps " +
                    "them apart, although their album tags match. It builds album IDs from " +
                    "more than these tags, for example a custom PID setting or MusicBrainz " +
                    "album artist IDs, which Library Doctor does not write."
        }

    /**
     * Describes what a file's tag says after a change, using the server's value. Without a title,
     * the track ID is shown instead. A null `serverValue` prints as "none".
     */
    fun tagChangeText(mismatch: LibraryDoctorMismatch, title: String?): String {
        val track = title ?: mismatch.trackId
        val value = mismatch.serverValue ?: "none"
        return when (mismatch.kind) {
            // The title is wrapped in typographic opening and closing quotes.
            MismatchKind.TITLE -> "$track: the file's title is \u201C$value\u201D"
            MismatchKind.TRACK_NUMBER -> "$track: the file's track number is $value"
            MismatchKind.DISC_NUMBER -> "$track: the file's disc number is $value"
            // Album grouping reports only that the track moved and shows no value.
            MismatchKind.ALBUM_GROUPING -> "$track: the file's tags put it in another album"
            // Only the exact string "1" means a picture is now embedded. Any other value,
            // including null, gives the "no longer embeds" wording.
            MismatchKind.EMBEDDED_PICTURE ->
                if (mismatch.serverValue == "1") {
                    "$track: the file now embeds a picture"
                } else {
                    "$track: the file no longer embeds a picture"
                }
        }
    }

    /**
     * The totals found in the files are listed through `numberList`, so at most 12 differing
     * values are shown. They are set against the real track count of the disc, or the disc count
     * of the album.
     */
    fun discTotalText(info: TotalsInfo): String =
        when (info) {
            is TrackTotal ->
                "Disc ${info.disc}: the files give the track total as " +
                    "${numberList(info.totals)}, the disc has ${info.tracks} tracks."
            is DiscTotal ->
                "The files give the disc total as ${numberList(info.totals)}, the album " +
                    "has ${info.discs} discs."
        }

    /**
     * AllEmbedded, FolderImageOnly and NoCoverAtAll are singleton cases matched by identity. Mixed
     * is a class matched with `is`, and it carries the two counts.
     */
    fun coverText(state: CoverageState): String =
        when (state) {
            AllEmbedded -> "Every file embeds a picture."
            is Mixed -> "Files with a picture: ${state.withPicture}. Without one: ${state.without}."
            FolderImageOnly -> "No file embeds a picture; an image file sits next to them."
            NoCoverAtAll ->
                "No cover at all: no file embeds a picture and there is no image file next to them."
        }

    // endregion

    // region album detail report

    fun formatSummary(file: DuplicateFile): String = listOf(
        file.suffix?.uppercase() ?: "format unknown",
        file.bitDepth?.let { "$it bit" } ?: "bit depth unknown",
        file.sampleRate?.let { "${formatKiloHertz(it)} kHz" } ?: "sample rate unknown",
        file.channels?.let { "$it channels" } ?: "channels unknown",
        file.bitRate?.let { "$it kbps" } ?: "bit rate unknown",
        file.byteCount?.let { formatByteSize(it) } ?: "size unknown",
    ).joinToString(", ")

    /**
     * Builds six lines describing one duplicate copy: formats and quality, lowest quality values,
     * total size, last modified, covers, and plays and ratings. The caller passes `formatDate`,
     * which turns `latestModified` into text. Any missing value prints "unknown" instead of being
     * left out. Channel counts are joined with "/", so counts of 2 and 6 give "2/6 channels".
     */
    fun albumDetailLines(copy: DuplicateCopy, formatDate: (Long) -> String): List<String> {
        // An empty extension list is treated like a missing one and shows "format unknown".
        val formats = copy.fileExtensions.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "format unknown"
        // `isAllLossless` is a nullable Boolean. Null, meaning not known, gets its own wording
        // instead of counting as lossy.
        val quality = when (copy.isAllLossless) {
            true -> "Lossless"
            false -> "Lossy"
            null -> "lossless or lossy unknown"
        }
        return listOf(
            "$formats · $quality · Files: ${copy.files.size}",
            "Lowest of its files: " + listOf(
                copy.minBitDepth?.let { "$it bit" } ?: "bit depth unknown",
                copy.minSampleRate?.let { "${formatKiloHertz(it)} kHz" } ?: "sample rate unknown",
                copy.channelCounts.takeIf { it.isNotEmpty() }?.joinToString("/")?.plus(" channels")
                    ?: "channels unknown",
                copy.minBitRate?.let { "$it kbps" } ?: "bit rate unknown",
            ).joinToString(", "),
            copy.totalByteCount?.let { "Total size: ${formatByteSize(it)}" } ?: "Total size: unknown",
            copy.latestModified?.let { "Last modified: ${formatDate(it)}" } ?: "Last modified: unknown",
            "Embedded cover in " + "${copy.countFilesWithPictures} of ${copy.files.size} files; " +
                "cover file: " + if (copy.coverFiles.isEmpty()) {
                    "no cover file"
                } else {
                    // Only the part after the last '/' of each cover path is shown. A path without
                    // a '/' is shown whole.
                    copy.coverFiles.joinToString(", ") { it.substringAfterLast('/') }
                },
            "Plays: ${copy.totalPlayCount} · rated songs: ${copy.countRatedFiles} · " +
                "starred songs: ${copy.countStarredFiles}",
        )
    }

    /** Why the Trash action is not offered. */
    fun trashBlockReason(issue: DuplicateIssue): String = when (issue) {
        // Each `DuplicateIssue` maps to the reason shown in place of the Trash action.
        DuplicateIssue.FILES_NOT_READ ->
            "Every file of every copy has to be found and read first, so nothing can " +
                "go to the Trash yet."
        DuplicateIssue.COPIES_NOT_SEPARABLE ->
            "The copies cannot be told apart by album or by album folder " +
                "(for example, both copies are in one folder), " +
                "so nothing is offered for the Trash."
        DuplicateIssue.SAME_FILE_FOR_TWO_TRACKS ->
            "Two songs of this album point to the same file on disk, so moving one " +
                "would move the other. Nothing is offered for the Trash."
        DuplicateIssue.KEEP_AND_TRASH_OVERLAP ->
            "A file of the copy you keep is also in the copy to remove, so nothing is moved."
        // These two issues share one message, because both are answered by choosing a copy to
        // keep.
        DuplicateIssue.UNKNOWN_COPY,
        DuplicateIssue.NOTHING_TO_TRASH,
        -> "Choose the copy to keep first."
    }

    /** 44100 -> "44.1", 48000 -> "48" (half up at the hundreds digit). */
    fun formatKiloHertz(hertz: Int): String {
        // Rounds to tenths of a kilohertz by adding 50 before the integer division. 44100 gives
        // 441, 48000 gives 480 and 88200 gives 882.
        val tenths = (hertz + 50) / 100
        // A tenths digit of 0 is dropped. 480 prints as "48", and 441 prints as "44.1".
        return if (tenths % 10 == 0) "${tenths / 10}" else "${tenths / 10}.${tenths % 10}"
    }

    /**
     * Decimal prefixes, rounded half up: whole KB, one decimal for MB, two for
     * GB; counts below 1000 stay bytes.
     */
    fun formatByteSize(bytes: Long): String = when {
        // Each branch takes only counts below its limit, so the first matching branch picks the
        // unit.
        bytes < 1_000L -> "$bytes bytes"
        // Adds 500 before dividing to round to whole kilobytes. 1,536 bytes give 2,036 / 1,000 =
        // "2 KB".
        bytes < 1_000_000L -> "${(bytes + 500) / 1_000} KB"
        bytes < 1_000_000_000L -> {
            // Adding 50,000 rounds to tenths of a megabyte. 1,250,000 bytes give 13, printed as
            // "1.3 MB".
            val tenths = (bytes + 50_000) / 100_000
            "${tenths / 10}.${tenths % 10} MB"
        }
        else -> {
            // Adding 5,000,000 rounds to hundredths of a gigabyte. 1,234,567,890 bytes give 123,
            // printed as "1.23 GB". The remainder is padded to two digits, so 105 prints as
            // "1.05", not "1.5".
            val hundredths = (bytes + 5_000_000) / 10_000_000
            "${hundredths / 100}.${(hundredths % 100).toString().padStart(2, '0')} GB"
        }
    }

    // endregion

    /** Why no fix is offered. */
    fun noFixReason(reason: LibraryDoctorSkipReason): String = when (reason) {
        // One sentence per `LibraryDoctorSkipReason`. The `when` is exhaustive, so a new reason
        // will not compile until it has text here.
        LibraryDoctorSkipReason.NOT_SCANNED_YET ->
            "No fix until Navidrome has scanned these files."
        LibraryDoctorSkipReason.FILES_MISSING ->
            "No fix while files are missing: every file of the album has to be written, " +
                "or it stays split."
        LibraryDoctorSkipReason.UNSUPPORTED_FORMAT ->
            "No fix: some files are in a format Library Doctor cannot write, and every " +
                "file of the album has to be written."
        LibraryDoctorSkipReason.UNREADABLE ->
            "No fix while a file cannot be read."
        LibraryDoctorSkipReason.DUPLICATES_ARE_REPORT_ONLY ->
            "Changing tags does not fix a duplicate. Choose the copy to keep below; the " +
                "others go to the Trash."
        LibraryDoctorSkipReason.SERVER_SPLITS_BY_SOMETHING_ELSE ->
            "The files already share every album field, so your server splits them by " +
                "something else (such as a folder-based album ID setting). There is no tag to fix."
        // Names the conditions that stand in for a shared folder: the same album name, the same
        // year and the compilation flag in every file.
        LibraryDoctorSkipReason.NOT_ONE_FOLDER ->
            "No fix: these tracks are not in one album folder, and their files do not all " +
                "have the same album name, the same year and the compilation flag, so " +
                "nothing proves they are one record."
        LibraryDoctorSkipReason.PARTIAL_ALBUM_IS_INFORMATIONAL ->
            "Some songs of this album are not in your library. Nothing to fix in the files."
        // These three reasons cover track numbers that repeat. Each message says why the repeated
        // numbers are left alone instead of being renumbered.
        LibraryDoctorSkipReason.NUMBER_USED_TWICE ->
            "No fix: a track number is used twice on this disc. That is usually two discs " +
                "without a disc number, two editions or a copy, so each number may be " +
                "right and none is changed."
        LibraryDoctorSkipReason.TWO_EDITIONS_MERGED ->
            "No fix: the same track number is on files in different folders, two editions " +
                "your server shows as one album, so each number may be right for its own edition."
        LibraryDoctorSkipReason.SAME_SONG_TWICE ->
            "No fix: the same song is on this disc more than once, such as two editions " +
                "in one folder, so its repeated track numbers may all be right."
        LibraryDoctorSkipReason.FIX_WOULD_NOT_JOIN ->
            "No fix: the tags Library Doctor can write would not make these files one album."
        // This reason and RELEASE_DATE_ATOM_IN_M4A both explain limits that apply only to M4A
        // files.
        LibraryDoctorSkipReason.DATE_IS_THE_YEAR_IN_M4A ->
            "No fix: the release date would have to be removed from an M4A file, where it " +
                "is also the year."
        LibraryDoctorSkipReason.NO_PICTURE_TO_COPY ->
            "No picture in the files or the folder. Find Cover Online looks for one on " +
                "coverartarchive.org."
        LibraryDoctorSkipReason.PICTURE_NOT_JPEG_OR_PNG ->
            "No fix: the picture to copy is not a JPEG or PNG."
        LibraryDoctorSkipReason.NOTHING_RECOVERABLE ->
            "No fix: this text cannot be recovered for sure."
        LibraryDoctorSkipReason.NOTHING_TO_CHANGE ->
            "The files need no change."
        // Asks for Check Again, so the finding is recomputed before any fix is offered.
        LibraryDoctorSkipReason.ALBUM_CHANGED_ON_SERVER ->
            "This album changed on your server since the last check. Press Check Again, " +
                "then look at it once more."
        LibraryDoctorSkipReason.RELEASE_DATE_ATOM_IN_M4A ->
            "No fix: an M4A file carries an iTunes RELEASEDATE tag, which your server " +
                "reads before the date Library Doctor can write."
        LibraryDoctorSkipReason.SERVER_GROUPS_BY_OTHER_TAGS ->
            "No fix: no tag Library Doctor writes would join these files on your server."
    }

    /**
     * A damaged tag value with its field and what is wrong with it. Code points
     * that AlbumIds.isLetterCategory flags are shown as the replacement character.
     */
    fun damagedTextLabel(sample: DamagedTextSample): String {
        // Maps the damaged field to its display name. The exhaustive `when` requires a name for
        // every `DamagedTextField`.
        val place = when (sample.field) {
            DamagedTextField.ALBUM -> "Album"
            DamagedTextField.ALBUM_ARTIST -> "Album artist"
            DamagedTextField.TITLE -> "Title"
            DamagedTextField.ARTIST -> "Artist"
        }
        // Maps the kind of damage to a phrase. It is placed after the quoted value in the result.
        val what = when (sample.kind) {
            DamagedTextKind.CONTROL_CHARACTERS -> "control characters"
            DamagedTextKind.REPLACEMENT_CHARACTER -> "an unreadable character"
            DamagedTextKind.MOJIBAKE -> "text read in the wrong encoding"
            DamagedTextKind.UNDERSCORE_FOR_APOSTROPHE -> "an underscore where an apostrophe was"
        }
        val shown = buildString {
            // Iterates over code points rather than chars. A character stored as a surrogate pair
            // is therefore tested once, and replaced by at most one replacement character.
            sample.value.codePoints().forEach { codePoint ->
                if (AlbumIds.isLetterCategory(codePoint)) {
                    append('\uFFFD')
                } else {
                    appendCodePoint(codePoint)
                }
            }
        }
        // The result is the field name, the cleaned value in typographic quotes, a colon, and the
        // kind of damage.
        return "$place \u201C$shown\u201D: $what"
    }

    /**
     * The flag picks the wording. If a scan was requested, the text only waits for it. If not, it
     * explains that the account cannot start a scan and has to wait for the folder watcher.
     */
    fun waitingMessage(scanRequested: Boolean): String =
        if (scanRequested) {
            "Waiting for your server to scan the files\u2026"
        } else {
            "Waiting for your server to notice the changed files. Your account cannot start " +
                "a scan, so this takes as long as its folder watcher does\u2026"
        }

    /**
     * Tells `verifyResultText` whether the files just written were a fix or a restore, because the
     * same outcome needs different words for each.
     */
    enum class FixAction { FIX, RESTORE }

    /**
     * Only Fixed and StillDiffers depend on `action`. TracksMissing and NotScannedYet read the
     * same after a fix or a restore. For a fix, StillDiffers with a finding repeats that finding
     * through `findingSummary`. Without a finding, it reports how many album IDs the server still
     * shows.
     */
    fun verifyResultText(outcome: LibraryDoctorOutcome, action: FixAction): String =
        when (outcome) {
            is Fixed -> if (action == FixAction.RESTORE) {
                "Your server has scanned the restored files. Library Doctor finds no problem " +
                    "with them."
            } else {
                "Fixed: your server shows no problem with this album now."
            }
            is StillDiffers ->
                if (action == FixAction.RESTORE) {
                    "Your server has scanned the restored files. They are back in the report " +
                        "as they were."
                } else if (outcome.finding != null) {
                    "Your server has scanned the files and the problem is still there: " +
                        findingSummary(outcome.finding)
                } else {
                    "Your server has scanned the files and still shows them as " +
                        "${outcome.albumIds.size} albums, although the album fields it returns match."
                }
            is TracksMissing ->
                "Your server no longer has ${outcome.trackIds.size} of the written tracks. " +
                    "Press Check Again."
            // NotScannedYet is a singleton matched by identity. Its text asks for Verify Again,
            // not Check Again.
            NotScannedYet -> "Your server has not scanned the files yet. Start a scan in " +
                "Navidrome, or wait for it, then press Verify Again."
        }

    // region lyrics

    fun lyricsCoverageText(withLyrics: Int, withoutLyrics: Int): String =
        if (withoutLyrics == 0) {
            "Your server shows the lyrics of every written song now."
        } else {
            "Your server shows the lyrics of $withLyrics of ${withLyrics + withoutLyrics} " +
                "written songs. For the others it still shows none: check that the " +
                "LyricsPriority setting of your Navidrome includes .lrc."
        }

    /**
     * Only the count is formatted. An empty count prints 0.
     */
    fun lyricsFilesWritten(count: Int): String = "Lyrics files written: $count"

    /**
     * One sentence per lookup outcome. The last three cases concern the server, the song's own
     * data or the file name, not the lyrics service's answer.
     */
    fun lyricsLookupText(outcome: LyricsLookupOutcome): String =
        when (outcome) {
            LyricsLookupOutcome.NOT_ON_LRCLIB -> "lrclib.net has no lyrics for this song."
            LyricsLookupOutcome.NOT_SURE ->
                "lrclib.net has a song by this name, but its artist, album or length is not " +
                    "this song's, so nothing is written."
            LyricsLookupOutcome.INSTRUMENTAL -> "lrclib.net lists this song as instrumental."
            LyricsLookupOutcome.LOOKUP_FAILED ->
                "lrclib.net did not answer. Try again later."
            LyricsLookupOutcome.SERVER_DID_NOT_ANSWER ->
                "Your server did not say whether it has lyrics for this song."
            LyricsLookupOutcome.MISSING_SONG_DETAILS ->
                "The song has no title, artist or length to look it up by."
            LyricsLookupOutcome.FILE_NAME_NOT_THE_SERVERS ->
                "The file was found only under a name your share made up, so an " +
                    ".lrc file next to it would not be the one your server reads."
        }

    // endregion

    /** Text for a check the server did not answer. */
    fun serverErrorText(description: String): String =
        "The server did not answer the check: $description"
}
