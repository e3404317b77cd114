package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag

/**
 * Fills blank tags (title / artist / album / track / year / genre) on a Rockbox
 * player's audio files, using metadata from the server.
 *
 * Rockbox's tag database is built from the files' own tags, so files without
 * them cannot be found through browse-by-tag. This pass writes the missing tags
 * so the next Update Database run on the player indexes them.
 *
 * STRATEGY -> the album metadata (year/genre) is cached per artist+album, so
 * each album costs one server search no matter how many tracks are in it.
 *
 * Progress and the final summary are exposed through [stateFlow].
 */
class RockboxTagger {

    private val mutableState = MutableStateFlow<RockboxSyncbackProgress?>(null)
    val stateFlow: StateFlow<RockboxSyncbackProgress?> = mutableState

    /** True while a tagging pass is in progress. */
    fun isRunning(): Boolean {
        // A null state means no pass has started yet, so nothing is running.
        val state = mutableState.value ?: return false
        return !state.finished
    }

    /**
     * Fill the blank tags on [player]'s audio files from the server. [folderMode]
     * decides how files are mapped to albums and tracks.
     *
     * If a pass is already running, this call is ignored.
     */
    suspend fun tagPlayerFiles(
        player: RockboxDevice,
        api: SubsonicApi,
        folderMode: FolderMode,
        folderTemplate: String
    ) {
        // isRunning stays true until a finished state is published, so a second call during a pass
        // returns without doing anything.
        if (isRunning()) return

        val strategy = TrackPathParser.strategyFor(folderMode)
        // Manifest-first resolves each file to a server track through TrackResolver instead of the
        // per-album search below.
        if (strategy is TrackPathParser.FolderStrategy.ManifestFirst) {
            try {
                tagFilesAtATime(player, api, folderTemplate, strategy.parseTemplate)
            } catch (e: Throwable) {
                finishStopped()
                throw e
            }
            return
        }

        val allTargets = mutableListOf<FileTarget>()
        for ((artistDir, albumDir) in listAlbumDirs(player.musicDir)) {
            val audioFiles = albumDir.listFiles()
                ?.filter { it.isFile && it.extension.lowercase() in audioExtensions }
                ?.filter { !it.name.startsWith("._") }
                ?: emptyList()
            for (file in audioFiles) {
                allTargets.add(
                    FileTarget(
                        artist = artistDir.name,
                        album = albumDir.name,
                        name = file.nameWithoutExtension,
                        file = file
                    )
                )
            }
        }

        if (allTargets.isEmpty()) {
            // Publishing a finished state with total 0 keeps isRunning false, so a later call can
            // start a new pass.
            mutableState.value = RockboxSyncbackProgress(
                total = 0,
                finished = true,
                summary = "No audio files found on this player."
            )
            return
        }

        // Album metadata cache: album key -> (year, genre). Computed at most once
        // per album.
        val albumMeta = HashMap<String, Pair<Int?, String?>>()
        var fixed = 0; var unchanged = 0; var skipped = 0; var failed = 0

        try {
            for ((index, target) in allTargets.withIndex()) {
                // scanned counts files done before the current one; only the final state sets it to
                // total.
                mutableState.value = RockboxSyncbackProgress(
                    total = allTargets.size,
                    processed = index,
                    currentName = target.name
                )
                val albumKey = RockboxLibraryMatcher.artistAlbumKey(target.artist, target.album)
                // A failed search stores (null, null), which is a non-null Pair, so that album is not
                // searched again.
                val meta = albumMeta[albumKey] ?: run {
                    val match = searchAlbum(api, target.artist, target.album)
                    // With no match, year and genre stay null and only title, artist, album and track
                    // come from the folder and file names.
                    val computed = match?.year to match?.genre
                    albumMeta[albumKey] = computed
                    computed
                }
                when (tagFile(target, meta.first, meta.second)) {
                    TagResult.FIXED -> fixed++
                    TagResult.UNCHANGED -> unchanged++
                    TagResult.SKIPPED -> skipped++
                    TagResult.FAILED -> failed++
                }
            }
        } catch (e: Throwable) {
            finishStopped()
            throw e
        }

        // The fixed count always leads, even at 0; the other counts appear only when nonzero, e.g.
        // "Filled tags on 3 files, 2 already tagged. Run Update Database…".
        val args = mutableListOf("Filled tags on $fixed files")
        if (unchanged > 0) args.add("$unchanged already tagged")
        if (skipped > 0) args.add("$skipped unreadable")
        if (failed > 0) args.add("$failed failed")
        mutableState.value = RockboxSyncbackProgress(
            total = allTargets.size,
            processed = allTargets.size,
            finished = true,
            summary = args.joinToString(", ") +
                ". Run Update Database on the player so browse-by-tag refreshes."
        )
    }

    /**
     * Fill blank tags by resolving each scanned file to a server track through
     * [TrackResolver]. Used when the folder strategy is manifest-first.
     */
    private suspend fun tagFilesAtATime(
        player: RockboxDevice,
        api: SubsonicApi,
        folderTemplate: String,
        parseTemplate: Boolean
    ) {
        val entries = LibraryScanner.scan(player.musicDir)
        if (entries.isEmpty()) {
            mutableState.value = RockboxSyncbackProgress(
                total = 0,
                finished = true,
                summary = "No audio files found on this player."
            )
            return
        }

        val resolver = TrackResolver(
            api = api,
            pathsByKey = TrackResolver.buildPathMap(player),
            folderTemplate = folderTemplate,
            parseTemplate = parseTemplate
        )
        var fixed = 0; var unchanged = 0; var unmatched = 0; var skipped = 0; var failed = 0

        for ((index, entry) in entries.withIndex()) {
            mutableState.value = RockboxSyncbackProgress(
                total = entries.size,
                processed = index,
                currentName = entry.parts.last()
            )
            // A file AudioFileIO cannot read counts as unreadable, not failed, and is never
            // written.
            val audio = runCatching { AudioFileIO.read(entry.file) }.getOrNull()
            if (audio == null) {
                skipped++
                continue
            }
            val tag = audio.getTagOrCreateAndSetDefault()
            // Skip files whose tag fields are all filled before resolving them.
            if (tagKeys.all { !tag.isFieldEmpty(it) }) {
                unchanged++
                continue
            }
            val track = resolver.resolveEntry(entry)
            if (track == null) {
                unmatched++
                continue
            }
            // A one-element array acts as an out-flag because writeFieldIfEmpty cannot assign to
            // this local.
            val changed = booleanArrayOf(false)
            tag.writeFieldIfEmpty(changed, FieldKey.TITLE, track.title)
            tag.writeFieldIfEmpty(changed, FieldKey.ARTIST, track.artist)
            tag.writeFieldIfEmpty(changed, FieldKey.ALBUM, track.album)
            tag.writeFieldIfEmpty(changed, FieldKey.TRACK, track.trackNumber?.takeIf { it > 0 }?.toString())
            tag.writeFieldIfEmpty(changed, FieldKey.YEAR, track.year?.takeIf { it > 0 }?.toString())
            tag.writeFieldIfEmpty(changed, FieldKey.GENRE, track.genre)
            if (!changed[0]) {
                unchanged++
                continue
            }
            // The file is committed only when at least one field was set; a commit error is
            // counted as failed and does not end the pass.
            if (runCatching { audio.commit() }.isSuccess) fixed++ else failed++
        }

        val args = mutableListOf("Filled tags on $fixed files")
        if (unchanged > 0) args.add("$unchanged already tagged")
        if (unmatched > 0) args.add("$unmatched not matched")
        if (skipped > 0) args.add("$skipped unreadable")
        if (failed > 0) args.add("$failed failed")
        mutableState.value = RockboxSyncbackProgress(
            total = entries.size,
            processed = entries.size,
            finished = true,
            summary = args.joinToString(", ") +
                ". Run Update Database on the player so browse-by-tag refreshes."
        )
    }

    /** Publishes a finished state when a pass ends early, so isRunning returns false again. */
    private fun finishStopped() {
        val state = mutableState.value
        if (state?.finished == true) return
        mutableState.value = RockboxSyncbackProgress(
            total = state?.total ?: 0,
            processed = state?.processed ?: 0,
            finished = true,
            summary = "Tagging stopped before it finished."
        )
    }

    private fun tagFile(target: FileTarget, year: Int?, genre: String?): TagResult {
        val audioFile = runCatching { AudioFileIO.read(target.file) }.getOrNull()
            ?: return TagResult.SKIPPED

        val tag = audioFile.getTagOrCreateAndSetDefault()
        val changed = booleanArrayOf(false)

        // Parse the track number out of the tag's own existing field if present.
        val existingTrack = runCatching { tag.getFirst(FieldKey.TRACK) }
            .getOrDefault("").trim()
            .takeWhile { it in '0'..'9' }.toIntOrNull()?.takeIf { it > 0 }

        // Worked example: an existing TRACK of "07/12" keeps the leading digits "07" and gives 7;
        // "0" or a non-numeric value gives null.
        val split = TitleSplitter.split(target.name, existingTrack)

        tag.writeFieldIfEmpty(changed, FieldKey.TITLE, split.title)
        tag.writeFieldIfEmpty(changed, FieldKey.ARTIST, target.artist)
        tag.writeFieldIfEmpty(changed, FieldKey.ALBUM, target.album)
        // A zero or negative track number is never written.
        tag.writeFieldIfEmpty(changed, FieldKey.TRACK, split.track?.takeIf { it > 0 }?.toString())
        tag.writeFieldIfEmpty(changed, FieldKey.YEAR, year?.takeIf { it > 0 }?.toString())
        tag.writeFieldIfEmpty(changed, FieldKey.GENRE, genre)

        if (!changed[0]) return TagResult.UNCHANGED
        return if (runCatching { audioFile.commit() }.isSuccess) TagResult.FIXED
        else TagResult.FAILED
    }

    /**
     * If reading the field throws, it counts as empty, so the field is still offered for writing.
     */
    private fun Tag.isFieldEmpty(key: FieldKey): Boolean =
        runCatching { getFirst(key) }.getOrDefault("").isBlank()

    private fun Tag.writeFieldIfEmpty(
        changed: BooleanArray,
        key: FieldKey,
        value: String?
    ) {
        // Never overwrites a non-blank field, and null or blank values are dropped; changed is set
        // only when setField succeeds.
        if (value.isNullOrBlank() || !isFieldEmpty(key)) return
        if (runCatching { setField(key, value) }.isSuccess) changed[0] = true
    }

    private enum class TagResult { FIXED, UNCHANGED, SKIPPED, FAILED }

    companion object {
        // The standard tag fields this pass fills.
        private val tagKeys = listOf(
            FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM,
            FieldKey.TRACK, FieldKey.YEAR, FieldKey.GENRE
        )
    }
}
