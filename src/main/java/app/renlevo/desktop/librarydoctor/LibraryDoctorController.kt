package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.LyricsMatch
import app.renlevo.android.api.librarydoctor.LyricsState
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.librarydoctor.ArtistPictureUrls
import app.renlevo.android.model.librarydoctor.RunGrouper
import app.renlevo.android.model.librarydoctor.CoverSource
import app.renlevo.android.model.librarydoctor.DoctorMessages
import app.renlevo.android.model.librarydoctor.DuplicateTrashPlan
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorFixPlan
import app.renlevo.android.model.librarydoctor.PictureResult
import app.renlevo.android.model.librarydoctor.RawResponse
import app.renlevo.android.model.librarydoctor.PathMatcher

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Owns the Library Doctor review sheet for the desktop library and its write: tag, cover, lyrics and
 * cover-file fixes, the move of duplicate files to the trash, and the artist picture downloads.
 */
class LibraryDoctorController(
    private val unlockedProvider: () -> Boolean,
    private val journalFolderProvider: () -> Path = { LibraryDoctorPaths.journal() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val trashProvider: TrashProvider = SystemTrash,
) {
    private val sheetState = MutableStateFlow(Sheet())
    val sheet: StateFlow<Sheet> = sheetState.asStateFlow()

    /**
     * The decoded preview sets built from [sheet], held alongside it (not on it) so the bytes never
     * enter the sheet's equality/copy. Cleared whenever a new review opens.
     */
    private val previewState = MutableStateFlow(CoverPreviews())
    val previews: StateFlow<CoverPreviews> = previewState.asStateFlow()

    /**
     * Load each cover row's current embedded art and its proposed art, off the main thread. The result
     * is only published when the same review is still open.
     */
    suspend fun buildCoverPreviews() {
        val rows = sheetState.value.rows
        val targets = rows.mapNotNull { row ->
            row.cover?.let { cover -> row.file?.let { file -> Triple(row.id, file, cover) } }
        }
        // With no cover rows the previews stay as last cleared.
        if (targets.isEmpty()) return
        // The row ids are taken before the suspend point so the result can be matched to this
        // review once loading ends.
        val rowIds = rows.map { it.id }
        val built = withContext(ioDispatcher) {
            CoverPreviews(
                now = targets.associate { (id, file, _) -> id to PreviewImage.load { AudioTagWriter.readCoverArt(file)?.imageData ?: ByteArray(0) } },
                new = targets.associate { (_, _, cover) ->
                    previewKeyFor(cover) to PreviewImage.load {
                        // Downloaded bytes win over a source path. A path is read as another
                        // track's embedded picture or as raw file bytes. With neither, the throw
                        // is caught by PreviewImage.load and becomes that preview's failed state
                        // rather than ending the whole build.
                        cover.imageData ?: cover.source?.let { source ->
                            if (cover.fromEmbeddedPicture) AudioTagWriter.readCoverArt(source)?.imageData ?: ByteArray(0) else Files.readAllBytes(source)
                        } ?: throw TagWriteException.NoCoverSource
                    }
                },
            )
        }
        val current = sheetState.value
        // Checked again after the IO work, because the sheet can be reset or replaced while
        // previews load. Publishing only when the phase is still Review and the row ids match
        // keeps one review's images from landing on another.
        if (current.phase == Phase.Review && current.rows.map { it.id } == rowIds) {
            previewState.value = built
        }
    }

    /** The key a cover's proposed preview is stored under: its preview key, else its source, else its label. */
    fun previewKeyFor(cover: CoverChoice): String =
        cover.previewKey ?: cover.source?.toString() ?: cover.label

    // Read fresh on each access, so unlocking takes effect without rebuilding the controller.
    val isLocked: Boolean get() = !unlockedProvider()

    /**
     * Show a tidy-up check's impact rows in the review sheet, each row tagged with the finding it fixes.
     * A no-op when there is nothing to show or a review is already open.
     */
    fun showFindingRows(rows: List<Row>, check: LibraryDoctorCheck, finding: LibraryDoctorFinding?) {
        // publishSheet also returns without change while a review is open or being written.
        if (rows.isEmpty()) return
        // A null finding leaves findingId null and opens the review with no findings.
        val findingRows = rows.map { row -> row.copy(findingId = finding?.id) }
        publishSheet(rows = findingRows, findings = listOfNotNull(finding), leftOut = emptyList(), checking = check)
    }

    /** Show several findings' rows in one review, each row tagged with its finding and that finding's title. */
    fun showFindingGroups(
        groups: List<Pair<LibraryDoctorFinding, List<Row>>>,
        leftOut: List<LeftOut>,
        check: LibraryDoctorCheck,
    ) {
        val rows = groups.flatMap { (finding, findingRows) ->
            findingRows.map { row ->
                row.copy(findingId = finding.id, albumTitle = LibraryDoctorChecker.formatTitle(finding))
            }
        }
        // A review opens when there are rows or left-out tracks, even if only one of the two.
        if (rows.isEmpty() && leftOut.isEmpty()) return
        publishSheet(rows = rows, findings = groups.map { it.first }, leftOut = leftOut, checking = check)
    }

    /** Open the review for a lyrics scan: one row per track with found lyrics, plus the tracks left out. */
    internal fun showLyricsScan(result: LyricsState) {
        // Rows are ordered by title, ignoring case.
        val rows = result.songs
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.song.title })
            .map { found ->
                val track = found.song
                val album = track.album ?: ""
                Row(
                    id = track.trackId,
                    label = track.title,
                    relativePath = track.folderPath,
                    file = Paths.get(LyricsRestorer.lrcPathFor(track.folderLabel)),
                    lyrics = Lyrics(found.text, found.synced, found.lineCount, Paths.get(track.folderLabel)),
                    albumTitle = when {
                        // Example: album "Blue" with artist "Ann" gives "Blue · Ann". An empty
                        // album gives the artist alone, and an empty artist gives the album alone.
                        album.isEmpty() -> track.artist
                        track.artist.isEmpty() -> album
                        else -> album + " \u00b7 " + track.artist
                    },
                )
            }
        val leftOut = result.unfixable.map { skipped ->
            val track = skipped.song
            LeftOut(
                id = track.trackId,
                title = if (track.artist.isEmpty()) track.title else track.title + " \u00b7 " + track.artist,
                reason = DoctorMessages.lyricsLookupText(skipped.reason),
            )
        }
        if (rows.isEmpty() && leftOut.isEmpty()) return
        // Rows are built before the busy check, and an open review is left in place.
        if (sheet.value.isBusy) return
        sheetState.value = Sheet(
            phase = Phase.Review,
            rows = rows,
            leftOut = leftOut,
            isLyricsBatch = true,
            notes = app.renlevo.desktop.librarydoctor.DoctorMessages.scanSummaryLines(result),
        )
    }

    /** Show one track's lyrics fix in the review sheet, a single row for the matched file. */
    fun showTrackFix(match: LyricsMatch, notes: List<String>) {
        if (sheet.value.isBusy) return
        val track = match.found.song
        // The row keeps the track's folder but names the matched file.
        val fileName = match.path.substringAfterLast('/')
        val slash = track.folderPath.lastIndexOf('/')
        val folder = if (slash < 0) "" else track.folderPath.substring(0, slash + 1)
        val album = track.album ?: ""
        val row = Row(
            id = track.trackId,
            label = track.title,
            relativePath = folder + fileName,
            file = Paths.get(match.path),
            lyrics = Lyrics(
                match.found.text,
                match.found.synced,
                match.found.lineCount,
                Paths.get(track.folderLabel),
                match.replacing,
            ),
            albumTitle = when {
                album.isEmpty() -> track.artist
                track.artist.isEmpty() -> album
                else -> album + " \u00b7 " + track.artist
            },
        )
        sheetState.value = Sheet(
            phase = Phase.Review,
            rows = listOf(row),
            isLyricsBatch = true,
            notes = notes,
            isLyricsFlagFix = true,
        )
    }

    /**
     * Open a duplicate-imports card's trash review: one row per file to move to the trash, each carrying
     * the files that stay. Returns false when a file could not be resolved on disk, nothing is left to
     * show, or a review is already open, so the caller can report that plainly.
     */
    fun applyDuplicateMerge(
        plan: DuplicateTrashPlan,
        keptLabel: String,
        finding: LibraryDoctorFinding,
        files: Map<String, Path>,
    ): Boolean {
        // Every kept track must resolve to a file; a single gap would leave the trash rows without
        // the copy they are checked against.
        val kept = plan.keptFiles.mapNotNull { files[it.trackId] }
        // All kept tracks must resolve to files. A busy sheet also refuses, since the review would
        // be replaced.
        if (kept.size != plan.keptFiles.size || sheet.value.isBusy) return false
        val rows = plan.files.mapNotNull { duplicate ->
            val file = files[duplicate.trackId] ?: return@mapNotNull null
            Row(
                id = duplicate.trackId,
                label = duplicate.title,
                relativePath = duplicate.relativePath,
                file = file,
                findingId = finding.id,
                trash = TrashWrite(
                    TrashOperations.Expected(duplicate.byteCount, duplicate.modified),
                    kept,
                    duplicate in plan.filesWithHistory,
                    DoctorMessages.formatSummary(duplicate),
                ),
            )
        }
        // All or nothing: if any file to trash is missing from files, no review opens. An empty
        // plan also returns false.
        if (rows.size != plan.files.size || rows.isEmpty()) return false
        previewState.value = CoverPreviews()
        sheetState.value = Sheet(
            phase = Phase.Review,
            rows = rows,
            check = LibraryDoctorCheck.DUPLICATE_IMPORTS,
            findings = listOf(finding),
            duplicateKeptTrackIds = mapOf(finding.id to plan.keptFileIds),
            duplicateStaying = plan.staying,
            duplicateKeptLabel = keptLabel,
        )
        return true
    }

    private fun publishSheet(
        rows: List<Row>,
        findings: List<LibraryDoctorFinding>,
        leftOut: List<LeftOut>,
        checking: LibraryDoctorCheck,
    ) {
        if (sheet.value.isBusy) return
        previewState.value = CoverPreviews()
        sheetState.value = Sheet(
            phase = Phase.Review,
            rows = rows,
            check = checking,
            findings = findings,
            leftOut = leftOut,
        )
    }

    // Can be called in any phase and touches every row with that id.
    fun setRowIncluded(rowId: String, included: Boolean) {
        sheetState.update { current ->
            current.copy(rows = current.rows.map { if (it.id == rowId) it.copy(include = included) else it })
        }
    }

    // The only way back to Idle. Finished still counts as busy, so no new review opens until this
    // runs.
    fun reset() {
        previewState.value = CoverPreviews()
        sheetState.value = Sheet()
    }

    /** Write every included row of the open review, one at a time, and report the outcome to [writer]. */
    suspend fun writeFixes(writer: FixWriter) {
        val reviewed = sheetState.value
        // Returns at once unless a review is open, so a second call during Writing or after
        // Finished does nothing.
        if (reviewed.phase != Phase.Review) return
        // The lock is checked before the journal folder is created, so a locked run touches
        // nothing on disk.
        if (!unlockedProvider()) {
            sheetState.update {
                it.copy(
                    batchError = "Unlock Library Doctor to write this fix. The check and the report stay free.",
                )
            }
            return
        }
        // The index into the reviewed rows is kept so each result is written back to its own row.
        // Rows left out here, whether unticked or with nothing to write, make up Summary.excluded.
        val selected = reviewed.rows.withIndex().filter { it.value.include && it.value.hasChanges }
        if (selected.isEmpty()) return
        val tagJournal = try {
            withContext(ioDispatcher) {
                val folder = journalFolderProvider()
                Files.createDirectories(folder)
                TagWriteJournal(folder)
            }
        } catch (thrown: CancellationException) {
            // Cancellation is rethrown before the general catch so it is never reported as a
            // journal failure.
            throw thrown
        } catch (_: Exception) {
            sheetState.update {
                it.copy(
                    batchError = "The safety journal folder could not be created, so nothing was written.",
                )
            }
            return
        }
        // A failed status fetch is passed on as null rather than stopping the write.
        val scanBefore = runCatching { writer.fetchScanStatus() }.getOrNull()
        var written = 0
        var failed = 0
        // A copy of the reviewed rows is republished after every row. Edits made to the sheet's
        // rows while writing are replaced by it.
        val rows = reviewed.rows.toMutableList()
        // Entering Writing keeps isBusy true, so no other review can replace the sheet mid-batch.
        sheetState.update { it.copy(phase = Phase.Writing(0, selected.size)) }
        for ((done, indexed) in selected.withIndex()) {
            val (index, row) = indexed
            var trashedTo: String? = null
            // A failure is recorded on its row and the loop moves on, so one bad file never stops
            // the rest of the batch.
            val error = try {
                withContext<Unit>(ioDispatcher) {
                    val trash = row.trash
                    if (trash != null) {
                        trashedTo = moveRowToTrash(row, trash, tagJournal)
                    } else {
                        writeRow(row, tagJournal)
                    }
                }
                null
            } catch (thrown: CancellationException) {
                throw thrown
            } catch (failure: Exception) {
                // Exceptions without a message are reported by class name, so a failed row always
                // carries some text.
                failure.message ?: failure.javaClass.simpleName
            }
            if (error == null) {
                // trashedTo stays null for tag, cover and lyrics writes.
                rows[index] = row.copy(written = true, trashedTo = trashedTo)
                written++
            } else {
                rows[index] = row.copy(writeError = error)
                failed++
            }
            sheetState.update { it.copy(phase = Phase.Writing(done + 1, selected.size), rows = rows.toList()) }
        }
        // Null means nothing was written and no scan was asked for. False means the request failed
        // or did not start a scan.
        val scanTriggered: Boolean? =
            if (written > 0) runCatching { writer.requestScan() }.getOrDefault(false) else null
        if (written > 0) {
            for (finding in reviewed.findings) {
                val writtenIds = rows
                    .filter {
                        // Cover-file rows are never counted toward a finding. A row with no
                        // finding id counts toward every finding.
                        it.written && it.coverFile == null && (it.findingId == null || it.findingId == finding.id)
                    }
                    .map { it.id }
                if (writtenIds.isNotEmpty()) {
                    // A duplicate merge reports the tracks it kept, not the files it moved to the trash.
                    val trackIds = if (reviewed.isDuplicateTrash) {
                        reviewed.duplicateKeptTrackIds[finding.id] ?: emptyList()
                    } else {
                        writtenIds
                    }
                    writer.reportOutcome(LibraryFixRunner.RunKind.Fix(finding), trackIds, scanBefore, scanTriggered == true)
                }
            }
            // A single-track lyrics fix hands each written row to onLyricsWritten. A lyrics batch
            // sends one report with the written count.
            if (reviewed.isLyricsFlagFix) {
                for (row in rows) {
                    val lyrics = row.lyrics ?: continue
                    if (row.written) writer.onLyricsWritten(row.id, row.label, lyrics.text)
                }
            } else if (reviewed.isLyricsBatch) {
                val lyricsIds = rows.filter { it.written && it.lyrics != null }.map { it.id }
                writer.reportOutcome(
                    LibraryFixRunner.RunKind.Lyrics(lyricsIds.size),
                    lyricsIds,
                    scanBefore,
                    scanTriggered == true,
                )
            }
        }
        sheetState.update {
            it.copy(
                phase = Phase.Finished,
                rows = rows.toList(),
                summary = Summary(written, failed, reviewed.rows.size - selected.size, scanTriggered),
            )
        }
    }

    /**
     * Download and save each artist picture, pausing [delayMillis] between requests. Returns a message
     * when nothing could be written at all, else null; per-artist outcomes go to [onWritten] and
     * [reportFailure].
     */
    suspend fun writeArtistPictures(
        requests: List<ArtistPictureRequest>,
        fetch: suspend (url: String, userAgent: String) -> RawResponse,
        writer: FixWriter,
        onWritten: (artistId: String) -> Unit,
        reportFailure: (artistId: String, message: String) -> Unit,
        delayMillis: Long = 350L,
        pause: suspend (Long) -> Unit = { delay(it) },
        // The write checks the picture's width and height (DeezerApi.isValidJpegCover), in that order.
        grayGrid: (ByteArray) -> IntArray? = { bytes ->
            runCatching { javax.imageio.ImageIO.read(bytes.inputStream()) }.getOrNull()?.let { intArrayOf(it.width, it.height) }
        },
    ): String? {
        // An empty request list or a busy sheet returns null without touching anything.
        if (requests.isEmpty() || sheetState.value.isBusy) return null
        if (!unlockedProvider()) {
            return "Unlock Library Doctor to write this fix. The check and the report stay free."
        }
        val tagJournal = try {
            withContext(ioDispatcher) {
                val folder = journalFolderProvider()
                Files.createDirectories(folder)
                TagWriteJournal(folder)
            }
        } catch (thrown: CancellationException) {
            throw thrown
        } catch (_: Exception) {
            return "The safety journal folder could not be created, so nothing was written."
        }
        val scanBefore = runCatching { writer.fetchScanStatus() }.getOrNull()
        val written = ArrayList<String>()
        for ((index, request) in requests.withIndex()) {
            // Cancelled between requests: stop without fetching the next picture.
            if (!currentCoroutineContext().isActive) break
            // Every request but the first waits first, even one then skipped by the URL check. For
            // example, 4 requests at 350 ms add 1050 ms.
            if (index > 0) pause(delayMillis)
            // A disallowed URL is skipped without a reportFailure call.
            if (!ArtistPictureUrls.isAllowed(request.pictureUrl)) continue
            val target = request.folder
            if (target == null) {
                reportFailure(request.artistId, "The artist folder is outside the music folder, so nothing was written.")
                continue
            }
            val bytes = try {
                val response = fetch(request.pictureUrl, "MusicApp/1.0 ( https://musicapp.example )")
                // Any status other than 200 is treated like a failed fetch.
                if (response.status == 200) response.body else null
            } catch (thrown: CancellationException) {
                throw thrown
            } catch (_: Exception) {
                null
            }
            if (bytes == null) {
                reportFailure(request.artistId, "Deezer did not send the picture. Try again later.")
                continue
            }
            val error = try {
                withContext<Unit>(ioDispatcher) {
                    writeArtistPicture(target, bytes, request, tagJournal, grayGrid)
                }
                null
            } catch (thrown: CancellationException) {
                throw thrown
            } catch (failure: Exception) {
                failure.message ?: failure.javaClass.simpleName
            }
            if (error == null) {
                written.add(request.artistId)
                onWritten(request.artistId)
            } else {
                reportFailure(request.artistId, error)
            }
        }
        // Returns null here too when every artist failed, since each failure has already gone to
        // reportFailure. A scan is only requested after at least one save.
        if (written.isEmpty()) return null
        val scanTriggered = runCatching { writer.requestScan() }.getOrDefault(false)
        writer.reportOutcome(
            LibraryFixRunner.RunKind.ArtistImages(written.size),
            written.toList(),
            scanBefore,
            scanTriggered,
        )
        return null
    }

    internal fun moveRowToTrash(row: Row, trash: TrashWrite, tagJournal: TagWriteJournal): String? {
        // With no relative path the error carries an empty string.
        val file = row.file ?: throw TagWriteException.FileNotFound(row.relativePath ?: "")
        return TrashOperations.moveToTrash(file, trash.expected, trash.keptFiles, row.id, tagJournal, trashProvider)
            ?.toString()
    }

    internal fun writeRow(row: Row, tagJournal: TagWriteJournal) {
        val file = row.file ?: throw TagWriteException.FileNotFound(row.relativePath ?: "")
        val lyrics = row.lyrics
        // Lyrics take precedence. A row with lyrics writes nothing else, and a cover-file row
        // writes no tag changes.
        if (lyrics != null) {
            val replacing = lyrics.replacing
            if (replacing != null) {
                LyricsRestorer.replaceLyricsFile(file, lyrics.text, lyrics.audio, replacing, row.id, tagJournal)
            } else {
                LyricsRestorer.createLyricsFile(file, lyrics.text, lyrics.audio, row.id, tagJournal)
            }
            return
        }
        val coverFile = row.coverFile
        if (coverFile != null) {
            CoverFileEditor.writeCoverFile(file, coverFile.data, coverFile.albumFileNames, coverFile.trackId, tagJournal)
            return
        }
        // Removals go into their own set, not the new values. Every change, removals included,
        // passes the value the file held when reviewed.
        val newValues = row.changes.filter { !it.isRemoval }.associate { it.field to it.newValue }
        val removals = row.changes.filter { it.isRemoval }.map { it.field }.toSet()
        val currentValues = row.changes.associate { it.field to it.currentFileValue }
        val cover = row.cover?.let { choice ->
            val data = choice.imageData
            val mimeType = choice.imageMimeType
            val source = choice.source
            // Bytes are used only when both the data and the mime type are present. Otherwise the
            // source path is required.
            if (data != null && mimeType != null) {
                CoverArt.ImageBytes(data, mimeType)
            } else {
                if (source == null) throw TagWriteException.NoCoverSource
                if (choice.fromEmbeddedPicture) CoverArt.EmbeddedInAudio(source) else CoverArt.ImageFile(source)
            }
        }
        CoverImageWriter.write(LibraryDoctorFileWrite(file, row.id, newValues, removals, currentValues, cover), tagJournal)
    }

    companion object {
        /**
         * Keys are the serial names from the enum's descriptor, looked up by ordinal, so plan
         * field ids match on those names and not on the Kotlin constant names.
         */
        private val tagFieldsBySerialName: Map<String, TagField> = run {
            val descriptor = TagField.serializer().descriptor
            TagField.entries.associateBy { descriptor.getElementName(it.ordinal) }
        }

        fun tagFieldByName(name: String): TagField? = tagFieldsBySerialName[name]

        /**
         * Build the review rows for a fix plan: its cover files first, then one row per track whose file
         * is known. A track whose cover source cannot be resolved is dropped.
         */
        fun rowsForPlan(plan: LibraryDoctorFixPlan, files: Map<String, Path>, musicRoot: Path?): List<Row> =
            coverFileRows(plan, musicRoot) + plan.files.mapNotNull { track ->
                val file = files[track.trackId] ?: return@mapNotNull null
                val changes = track.changes.mapNotNull { change ->
                    val field = tagFieldsBySerialName[change.field.key] ?: return@mapNotNull null
                    val newValue = change.newValue
                    if (newValue != null) {
                        Change(field, change.oldValue, newValue)
                    } else {
                        // A null new value marks a removal, and the empty new value is never
                        // written as a value.
                        Change(field, change.oldValue, "", true)
                    }
                }
                val previewKey = track.cover?.let { RunGrouper.describe(it) }
                val cover = when (val source = track.cover) {
                    is CoverSource.EmbeddedIn -> files[source.trackId]?.let { picture ->
                        CoverChoice(picture, true, picture.fileName.toString(), previewKey = previewKey)
                    }

                    is CoverSource.FolderImage -> musicRoot
                        ?.let { root ->
                            PathMatcher.splitPath(source.relativePath)
                                ?.fold(root) { path, segment -> path.resolve(segment) }
                        }
                        ?.let { coverPath -> CoverChoice(coverPath, false, source.relativePath, previewKey = previewKey) }

                    is CoverSource.Online -> CoverChoice(
                        null,
                        false,
                        source.cover.hostOrSourceUrl(),
                        source.cover.data,
                        source.cover.mimeType,
                        previewKey,
                    )

                    null -> null
                }
                // A track whose cover source is set but cannot be resolved is dropped whole, tag
                // changes included. A track with no cover source is kept.
                if (track.cover != null && cover == null) {
                    null
                } else {
                    Row(
                        id = track.trackId,
                        label = track.title,
                        relativePath = track.relativePath,
                        file = file,
                        changes = changes,
                        cover = cover,
                        changesAlbumKey = track.changesAlbumKey,
                    )
                }
            }

        /** One row per cover file the plan creates, using the plan's online cover as the image. */
        fun coverFileRows(plan: LibraryDoctorFixPlan, musicRoot: Path?): List<Row> {
            if (musicRoot == null) return emptyList()
            // Every cover file uses the first online cover found among the plan's tracks. Without
            // one, or without a music root, no cover-file rows are made.
            val online = plan.files.firstNotNullOfOrNull { (it.cover as? CoverSource.Online)?.cover }
                ?: return emptyList()
            // A relative path that RelativePaths.segments rejects with null yields no row.
            return plan.coverFiles.mapNotNull { toCreate ->
                PathMatcher.splitPath(toCreate.relativePath)
                    ?.fold(musicRoot) { path, segment -> path.resolve(segment) }
                    ?.let { target ->
                        Row(
                            id = "cover-file:" + toCreate.relativePath,
                            label = target.fileName.toString(),
                            relativePath = toCreate.relativePath,
                            file = target,
                            coverFile = CoverFile(online.data, toCreate.albumFileNames, toCreate.trackId),
                        )
                    }
            }
        }
    }

    interface FixWriter {
        suspend fun fetchScanStatus(): ScanStatus?

        /** Ask the music source to rescan; true when a scan was started. */
        suspend fun requestScan(): Boolean

        fun reportOutcome(
            kind: LibraryFixRunner.RunKind,
            trackIds: List<String>,
            scanBefore: ScanStatus?,
            scanTriggered: Boolean,
        )

        /** Called for each track whose lyrics a single-track fix wrote. */
        fun onLyricsWritten(trackId: String, label: String, text: String) {}
    }

    /**
     * One artist picture to download. [folder] is the artist's folder, null when it lies outside the
     * music folder, in which case nothing is written.
     */
    class ArtistPictureRequest(
        val artistId: String,
        val folder: Path?,
        val pictureUrl: String,
        val placeholders: Map<String, String>,
    )

    /** One tag-write row's proposed change: which field, what the file holds now, and what it becomes. */
    data class Change(
        val field: TagField,
        val currentFileValue: String?,
        val newValue: String,
        val isRemoval: Boolean = false,
    )

    /** A cover file to create next to an album's tracks. */
    class CoverFile(
        val data: ByteArray,
        val albumFileNames: List<String>,
        val trackId: String,
    ) {
        /**
         * Bytes compare by content so equal sheets stay equal and StateFlow skips publishing a
         * repeat.
         */
        override fun equals(other: Any?): Boolean =
            other is CoverFile && other.data.contentEquals(data) && other.albumFileNames == albumFileNames &&
                other.trackId == trackId

        override fun hashCode(): Int = listOf(data.contentHashCode(), albumFileNames, trackId).hashCode()
    }

    /** The decoded preview sets built for one sheet, kept apart from its equality. */
    data class CoverPreviews(
        val now: Map<String, PreviewImage> = emptyMap(),
        val new: Map<String, PreviewImage> = emptyMap(),
    )

    /** Where a row's new cover comes from: a file, another track's embedded picture, or downloaded bytes. */
    class CoverChoice(
        val source: Path?,
        val fromEmbeddedPicture: Boolean,
        val label: String,
        val imageData: ByteArray? = null,
        val imageMimeType: String? = null,
        val previewKey: String? = null,
    ) {
        // The preview key stays out of equality; image bytes compare by content.
        override fun equals(other: Any?): Boolean =
            other is CoverChoice && other.source == source && other.fromEmbeddedPicture == fromEmbeddedPicture &&
                other.label == label && other.imageMimeType == imageMimeType &&
                (other.imageData?.contentEquals(imageData) ?: (imageData == null))

        override fun hashCode(): Int =
            listOf(source, fromEmbeddedPicture, label, imageMimeType, imageData?.contentHashCode()).hashCode()
    }

    data class LeftOut(
        val id: String,
        val title: String,
        val reason: String,
    )

    /** Lyrics to write into a track's file, optionally replacing the bytes it held before. */
    class Lyrics(
        val text: String,
        val synced: Boolean,
        val lineCount: Int,
        val audio: Path,
        val replacing: ByteArray? = null,
    ) {
        override fun equals(other: Any?): Boolean =
            other is Lyrics && other.text == text && other.synced == synced && other.lineCount == lineCount &&
                other.audio == audio && (other.replacing?.contentEquals(replacing) ?: (replacing == null))

        override fun hashCode(): Int =
            listOf(text, synced, lineCount, audio, replacing?.contentHashCode()).hashCode()
    }

    sealed class Phase {
        data object Finished : Phase()

        data object Idle : Phase()

        data object Review : Phase()

        data class Writing(
            val done: Int,
            val total: Int,
        ) : Phase()
    }

    class PreviewImage(
        val state: PictureResult,
        val bytes: ByteArray?,
    ) {
        companion object {
            /** Read an image, keeping its bytes only when the result counts as loaded. */
            fun load(read: () -> ByteArray): PreviewImage {
                // runCatching also catches the NoCoverSource throw, turning it into a failed
                // state. Bytes are kept only for a Loaded state.
                val result = runCatching { read() }
                val state = PictureResult.fromResult(result)
                return PreviewImage(state, if (state is PictureResult.Picture) result.getOrNull() else null)
            }
        }
    }

    data class Row(
        val id: String,
        val label: String,
        val relativePath: String?,
        val file: Path?,
        val changes: List<Change> = emptyList(),
        val error: String? = null,
        val include: Boolean = true,
        val written: Boolean = false,
        val writeError: String? = null,
        val cover: CoverChoice? = null,
        val changesAlbumKey: Boolean = false,
        val findingId: String? = null,
        val albumTitle: String? = null,
        val lyrics: Lyrics? = null,
        val coverFile: CoverFile? = null,
        val trash: TrashWrite? = null,
        val trashedTo: String? = null,
    ) {
        /** True when the row could be read and has something to write. */
        val hasChanges: Boolean
            get() = error == null &&
                (changes.isNotEmpty() || cover != null || lyrics != null || coverFile != null || trash != null)
    }

    /** The whole sheet, one atomic value. */
    data class Sheet(
        val phase: Phase = Phase.Idle,
        val rows: List<Row> = emptyList(),
        val summary: Summary? = null,
        /** A failure for the whole write, distinct from a per-row [Row.writeError]. */
        val batchError: String? = null,
        val check: LibraryDoctorCheck? = null,
        val findings: List<LibraryDoctorFinding> = emptyList(),
        val leftOut: List<LeftOut> = emptyList(),
        val isLyricsBatch: Boolean = false,
        val notes: List<String> = emptyList(),
        val isLyricsFlagFix: Boolean = false,
        val duplicateKeptTrackIds: Map<String, List<String>> = emptyMap(),
        val duplicateStaying: List<String> = emptyList(),
        val duplicateKeptLabel: String? = null,
    ) {
        /** True whenever a review is open or being written. */
        val isBusy: Boolean get() = phase != Phase.Idle

        /**
         * Any trash row makes the whole sheet a duplicate trash, which changes which track ids
         * writeFixes reports.
         */
        val isDuplicateTrash: Boolean get() = rows.any { it.trash != null }

        /**
         * Several findings, any left-out track, or a lyrics scan make it a batch.
         */
        val isBatch: Boolean get() = findings.size > 1 || leftOut.isNotEmpty() || isLyricsBatch

        val countFixable: Int
            get() = rows.count { it.include && it.hasChanges }

        /**
         * Example: an included row with two tag changes and a new cover counts 3. Unticked rows
         * and rows with nothing to write count 0.
         */
        val changeCount: Int
            get() = rows.filter { it.include && it.hasChanges }.sumOf { row ->
                row.changes.size + (if (row.cover == null) 0 else 1) + (if (row.lyrics == null) 0 else 1) +
                    (if (row.coverFile == null) 0 else 1) + (if (row.trash == null) 0 else 1)
            }

        val hasCoverFiles: Boolean get() = rows.any { it.coverFile != null || it.cover?.imageData != null }

        /**
         * True when an unticked row that still has changes would change the album key.
         */
        val hasExcludedAlbumChange: Boolean
            get() = rows.any { it.changesAlbumKey && it.hasChanges && !it.include }
    }

    data class Summary(
        val written: Int = 0,
        val failed: Int = 0,
        val excluded: Int = 0,
        val scanTriggered: Boolean? = null,
    )

    /** Moving a duplicate file to the trash, checked against the file state it was planned on. */
    data class TrashWrite(
        val expected: TrashOperations.Expected,
        val keptFiles: List<Path>,
        val hasHistory: Boolean,
        val facts: String,
    )
}
