package app.renlevo.android.model.librarydoctor

import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import java.text.Normalizer

/**
 * Album ids and the library checks over the server's albums and tracks: which albums the server
 * split, which compilations lack their flag, track-number problems, missing covers, damaged text
 * and duplicate imports.
 */
object AlbumIds {
    val AlbumIdComparator get() = app.renlevo.android.model.librarydoctor.AlbumIdComparator

    /** A finding's album ids as one string: "a,b". */
    fun parseAlbumIds(albumId: String): List<String> = albumId.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    fun parse(albumId: String): List<String> = parseAlbumIds(albumId)

    /** How many albums the id lists name together. */
    fun countDistinct(lists: List<List<String>>): Int = lists.flatten().toSet().size

    fun trimToNull(s: String?): String? = TagNormalizer.trimToNull(s)

    /** Lowercases and spells out ligatures ("ﬁ" → "fi", "æ" → "ae"). */
    fun foldLigatures(s: String): String = buildString {
        s.lowercase().codePoints().forEach { cp ->
            when (cp) {
                0xE6 -> append("ae"); 0x153 -> append("oe"); 0xDF -> append("ss")
                in 0xFB00..0xFB06 -> append(Normalizer.normalize(String(Character.toChars(cp)), Normalizer.Form.NFKC))
                else -> appendCodePoint(cp)
            }
        }
    }

    /** Runs of white space made one space, trimmed. */
    fun trimSpaces(s: String): String = s.trim().replace(Regex("\\s+"), " ")

    fun escapeNonAscii(s: String): String = TagNormalizer.escapeNonAscii(s)

    /** True for a control or format character, which damaged text carries and a label shows as U+FFFD. */
    fun isPrintable(cp: Int): Boolean = isLetterCategory(cp)

    /** True for a control or format character (see [isPrintable]). */
    fun isLetterCategory(cp: Int): Boolean = when (Character.getType(cp).toByte()) {
        Character.CONTROL, Character.FORMAT, Character.UNASSIGNED, Character.PRIVATE_USE -> true
        else -> false
    }

    private val underscoreApostrophe = Regex("\\p{L}_(s|t|re|ll|ve|d|m)\\b")

    fun damagedTextKind(value: String): DamagedTextKind? = when {
        value.contains('\uFFFD') -> DamagedTextKind.REPLACEMENT_CHARACTER
        value.codePoints().anyMatch { isPrintable(it) } -> DamagedTextKind.CONTROL_CHARACTERS
        fixMojibake(value) != null -> DamagedTextKind.MOJIBAKE
        underscoreApostrophe.containsMatchIn(value) -> DamagedTextKind.UNDERSCORE_FOR_APOSTROPHE
        else -> null
    }

    /** UTF-8 text that was read as Latin-1 or Windows-1252, read again; null when it is no such text. */
    fun fixMojibake(value: String): String? {
        if (value.none { it in "ÃÂÅÄÆÐÑØâ" }) return null
        for (charset in listOf(charset("windows-1252"), Charsets.ISO_8859_1)) {
            val bytes = runCatching {
                val enc = charset.newEncoder()
                if (!enc.canEncode(value)) null else enc.encode(java.nio.CharBuffer.wrap(value)).let { b -> ByteArray(b.remaining()).also { b.get(it) } }
            }.getOrNull() ?: continue
            val decoded = runCatching {
                Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString()
            }.getOrNull() ?: continue
            if (decoded != value && decoded.any { it.code > 0x7F }) return decoded
        }
        return null
    }

    /** Tracks in [AlbumIdComparator] order. */
    fun sortByAlbum(tracks: List<Track>): List<Track> = AlbumIdComparator.arrangeTracks(tracks)
    fun ordered(tracks: List<Track>): List<Track> = AlbumIdComparator.orderTracks(tracks)

    /** Tracks the doctor can work with: an id and an album. */
    fun usableTracks(tracks: List<Track>): List<Track> = tracks.filter { it.id.isNotBlank() && !it.albumId.isNullOrBlank() }

    /** One song's place on its album: disc, number and folded title. */
    fun identityOf(track: Track): String =
        "${track.discNumber ?: 1}/${track.trackNumber ?: 0}/${LyricsMatcher.normalizeForMatch(track.title)}"

    /** Whether all paths lie in one folder. */
    fun singleFolder(paths: List<String>): Boolean = paths.map { it.substringBeforeLast('/', "") }.toSet().size == 1

    class SplitProposal(val proposals: List<AlbumKeyProposal>, val keeperAlbumId: String) {
        /** The part whose folder and album id are kept. */
        val folderAlbumId: String get() = keeperAlbumId
    }

    /** The part with the most tracks keeps its album id; ties go to the smaller id. */
    fun keeperOf(parts: List<LibraryDoctorAlbumPart>): String =
        parts.sortedWith(compareByDescending<LibraryDoctorAlbumPart> { it.trackCount }.thenBy { it.albumId }).firstOrNull()?.albumId ?: ""

    /** Proposes the keeper's value for each differing field. */
    fun proposeSplit(parts: List<LibraryDoctorAlbumPart>, differing: List<AlbumKeyField>): SplitProposal {
        val keeperId = keeperOf(parts)
        val keeper = parts.firstOrNull { it.albumId == keeperId }
        return SplitProposal(differing.map { AlbumKeyProposal(it, keeper?.valueOf(it)) }, keeperId)
    }

    /** Whether the keeper already holds every proposed value, so the server keeps its album id. */
    fun keepsAlbumId(parts: List<LibraryDoctorAlbumPart>, proposals: List<AlbumKeyProposal>, keeperAlbumId: String): Boolean {
        val keeper = parts.firstOrNull { it.albumId == keeperAlbumId } ?: return false
        return proposals.all { keeper.valueOf(it.field) == it.value }
    }

    val splitter = Splitter

    object Splitter {
        fun split(parts: List<LibraryDoctorAlbumPart>, differing: List<AlbumKeyField>): SplitProposal = proposeSplit(parts, differing)

        /** Only gaps make an album partial, which is informational; other problems are track-number findings. */
        fun checkFor(problems: List<TrackNumberProblem>): LibraryDoctorCheck =
            if (problems.isNotEmpty() && problems.all { it is TrackNumberProblem.Gaps }) LibraryDoctorCheck.PARTIAL_ALBUMS
            else LibraryDoctorCheck.TRACK_NUMBERS
    }

    class Analysis(val findings: List<LibraryDoctorFinding>)

    private fun releaseDateOf(album: Album): String? =
        album.releaseDate?.year?.let { y -> listOfNotNull(y, album.releaseDate.month, album.releaseDate.day).joinToString("-") { "%02d".format(it) } }
            ?: album.year?.toString()

    private fun partOf(album: Album, tracks: List<Track>) = LibraryDoctorAlbumPart(
        albumId = album.id, name = album.name, artist = album.artist.orEmpty(), artistId = album.artistId,
        releaseDate = releaseDateOf(album), musicBrainzId = trimToNull(album.musicBrainzId), version = trimToNull(album.version),
        isCompilation = album.isCompilation, coverArtId = album.coverArtId, trackCount = tracks.size.takeIf { it > 0 } ?: (album.songCount ?: 0),
    )

    private fun sameSongs(a: List<Track>, b: List<Track>) =
        a.isNotEmpty() && a.map(::identityOf).sorted() == b.map(::identityOf).sorted()

    /** Runs every check. */
    fun analyze(albums: List<Album>, tracks: List<Track>): Analysis {
        val byAlbum = tracks.groupBy { it.albumId ?: "" }
        val findings = mutableListOf<LibraryDoctorFinding>()
        fun add(check: LibraryDoctorCheck, group: List<Album>, detail: LibraryDoctorDetail) {
            val first = group.first()
            findings += LibraryDoctorFinding.create(
                check, group.map { it.id }, first.name, first.artist.orEmpty(), first.coverArtId, detail, group.mapNotNull { it.artistId },
            )
        }
        val nameKey = { a: Album -> LyricsMatcher.normalizeForMatch(a.name) }

        // Albums of one name and album artist that the server keeps apart: split or duplicated.
        for (group in albums.groupBy { nameKey(it) + "\u0000" + LyricsMatcher.normalizeForMatch(it.artist.orEmpty()) }.values) {
            if (group.size < 2) continue
            val parts = group.map { partOf(it, byAlbum[it.id].orEmpty()) }
            val firstTracks = byAlbum[group[0].id].orEmpty()
            if (group.all { sameSongs(byAlbum[it.id].orEmpty(), firstTracks) }) {
                add(LibraryDoctorCheck.DUPLICATE_IMPORTS, group, LibraryDoctorDetail.Duplicates(parts, group.size))
                continue
            }
            val differing = AlbumKeyField.entries.filter { f -> parts.map { it.valueOf(f) }.toSet().size > 1 }
            val proposal = proposeSplit(parts, differing)
            add(LibraryDoctorCheck.SPLIT_ALBUMS, group, LibraryDoctorDetail.Split(parts, differing, proposal.proposals, proposal.keeperAlbumId))
        }

        // One album name in one folder under several album artists, not all flagged as compilation.
        val folderOf = { a: Album -> byAlbum[a.id].orEmpty().mapNotNull { it.path?.substringBeforeLast('/', "") }.toSet() }
        for (group in albums.groupBy { nameKey(it) }.values) {
            if (group.size < 2 || group.map { it.artist.orEmpty() }.toSet().size < 2) continue
            val folders = group.map(folderOf)
            if (folders.any { it.isEmpty() } || folders.reduce { a, b -> a intersect b }.isEmpty()) continue
            if (group.all { it.isCompilation }) continue
            add(LibraryDoctorCheck.COMPILATION_NOT_MARKED, group,
                LibraryDoctorDetail.Compilation(group.map { partOf(it, byAlbum[it.id].orEmpty()) }, group.count { it.isCompilation }))
        }

        for (album in albums) {
            val albumTracks = byAlbum[album.id].orEmpty()
            if (albumTracks.isEmpty()) continue
            // Track numbers per disc.
            val problems = mutableListOf<TrackNumberProblem>()
            for ((disc, discTracks) in albumTracks.groupBy { it.discNumber ?: 1 }.toSortedMap()) {
                val numbers = discTracks.mapNotNull { it.trackNumber?.takeIf { n -> n > 0 } }
                val unnumbered = discTracks.size - numbers.size
                if (unnumbered > 0) problems += TrackNumberProblem.MissingNumbers(disc, unnumbered)
                val dupes = numbers.groupBy { it }.filter { it.value.size > 1 }.keys.sorted()
                if (dupes.isNotEmpty()) problems += TrackNumberProblem.DuplicateNumbers(disc, dupes)
                val max = numbers.maxOrNull() ?: 0
                val gaps = (1..max).filter { it !in numbers }
                if (gaps.isNotEmpty() && unnumbered == 0) problems += TrackNumberProblem.Gaps(disc, gaps)
            }
            if (problems.isNotEmpty()) add(splitter.checkFor(problems), listOf(album), LibraryDoctorDetail.TrackNumbers(problems))

            // Covers.
            if (album.coverArtId.isNullOrBlank()) {
                add(LibraryDoctorCheck.MISSING_COVER, listOf(album),
                    LibraryDoctorDetail.MissingCover(albumTracks.size, albumTracks.count { !it.coverArtId.isNullOrBlank() }, false))
            }

            // Damaged text.
            val samples = mutableListOf<DamagedTextSample>()
            damagedTextKind(album.name)?.let { samples += DamagedTextSample(DamagedTextField.ALBUM, album.name, it) }
            album.artist?.let { v -> damagedTextKind(v)?.let { samples += DamagedTextSample(DamagedTextField.ALBUM_ARTIST, v, it) } }
            for (t in albumTracks) {
                damagedTextKind(t.title)?.let { samples += DamagedTextSample(DamagedTextField.TITLE, t.title, it, t.id) }
                t.artist?.let { v -> damagedTextKind(v)?.let { samples += DamagedTextSample(DamagedTextField.ARTIST, v, it, t.id) } }
            }
            if (samples.isNotEmpty()) add(LibraryDoctorCheck.DAMAGED_TEXT, listOf(album), LibraryDoctorDetail.DamagedText(samples.take(5)))

            // Every song of one album in it more than once.
            val copies = albumTracks.groupBy(::identityOf).values.map { it.size }
            if (albumTracks.size > 1 && copies.min() > 1 && copies.toSet().size == 1) {
                add(LibraryDoctorCheck.DUPLICATE_IMPORTS, listOf(album), LibraryDoctorDetail.Duplicates(listOf(partOf(album, albumTracks)), copies.first()))
            }
        }
        return Analysis(findings)
    }
}
