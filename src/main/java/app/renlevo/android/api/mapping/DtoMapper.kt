/*
 * Turns server DTOs for artists, albums, tracks, playlists, genres, radio stations and lyrics into
 * app model objects. Along the way, blank strings usually become null, blank-named credits are
 * dropped, and a user rating of 0 becomes null. Album dates are folded into yyyymmdd integers for
 * sorting. Lyrics take one of two paths: structured lyrics may carry LRC timestamps inside
 * unsynced text, and these are parsed out; plain lyrics text is parsed line by line as LRC. The
 * object at the end only forwards each call to the matching extension function.
 */
package app.renlevo.android.api.mapping

import app.renlevo.android.api.dto.AlbumDto
import app.renlevo.android.api.dto.ArtistDto
import app.renlevo.android.api.dto.ArtistRefDto
import app.renlevo.android.api.dto.ArtistWithAlbumsDto
import app.renlevo.android.api.dto.CueDto
import app.renlevo.android.api.dto.DirectoryChildDto
import app.renlevo.android.api.dto.GenreDto
import app.renlevo.android.api.dto.LyricsDto
import app.renlevo.android.api.dto.OpenSubsonicDateDto
import app.renlevo.android.api.dto.PlaylistDto
import app.renlevo.android.api.dto.RadioStationDto
import app.renlevo.android.api.dto.StructuredLyricsDto
import app.renlevo.android.api.dto.TrackDto
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistCredit
import app.renlevo.android.model.ContentRating
import app.renlevo.android.model.EnhancedLrcParser
import app.renlevo.android.model.Genre
import app.renlevo.android.model.LyricAgent
import app.renlevo.android.model.LyricCue
import app.renlevo.android.model.LyricCueLine
import app.renlevo.android.model.LyricLine
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.ReleaseDate
import app.renlevo.android.model.RoleCredit
import app.renlevo.android.model.Track

// Converts API DTOs to display models.

fun ArtistDto.toArtist() = Artist(
    id = id,
    name = name,
    albumCount = albumCount,
    songCount = songCount,
    coverArtId = coverArt,
    starredAt = starred,
    musicBrainzId = musicBrainzId,
    sortName = sortName,
    userRating = userRating,
    roles = roles
)

/**
 * Unlike the ArtistDto mapping, sortName is not passed, so the Artist constructor's default is
 * used.
 */
fun ArtistWithAlbumsDto.toArtist() = Artist(
    id = id,
    name = name,
    albumCount = albumCount,
    songCount = songCount,
    coverArtId = coverArt,
    starredAt = starred,
    musicBrainzId = musicBrainzId,
    userRating = userRating,
    roles = roles
)

fun AlbumDto.toAlbum(): Album {
    // The original release date wins only if it has a year; otherwise releaseDate is used. If
    // releaseDate also has no year, toDateNumber returns null and the bare year is used.
    val dateSource = originalReleaseDate?.takeIf { it.year != null } ?: releaseDate
    // Year 1999 alone gives 19990000, while 1999-03-07 gives 19990307, so a year-only album sorts
    // before any dated album from the same year.
    val displayDate = dateSource?.toDateNumber() ?: year?.times(10_000)
    // Labels are trimmed, and empty entries and the placeholder "None" (in any letter case) are
    // dropped.
    val labels = recordLabels
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.equals("None", ignoreCase = true) }

    return Album(
        id = id,
        name = name,
        artist = artist,
        artistId = artistId,
        coverArtId = coverArt,
        year = year,
        sortableDate = displayDate,
        version = version,
        genre = genre,
        songCount = songCount,
        duration = duration,
        playCount = playCount,
        created = created,
        starredAt = starred,
        userRating = userRating.takeUnless { it == 0 },
        sortName = sortName,
        credits = artists.toArtistCredits(),
        recordLabels = labels,
        releaseTypes = releaseTypes,
        moods = moods,
        genres = genres,
        explicitStatus = ContentRating.parse(explicitStatus),
        isCompilation = isCompilation == true,
        musicBrainzId = musicBrainzId?.takeIf { it.isNotBlank() },
        releaseKey = buildString {
            // Both dates go into the key, with an empty side when a date is missing. An original
            // date of 1999-03-07 and no release date gives "19990307|", and one with only a year
            // of 2005 gives "|20050000".
            append(originalReleaseDate?.toDateNumber() ?: "")
            append('|')
            append(releaseDate?.toDateNumber() ?: "")
        },
        originalReleaseDate = originalReleaseDate?.toReleaseDate(),
        releaseDate = releaseDate?.toReleaseDate()
    )
}


/**
 * Month and day are discarded when there is no year, because a ReleaseDate needs a year.
 */
private fun OpenSubsonicDateDto.toReleaseDate(): ReleaseDate? =
    year?.let { ReleaseDate(year = it, month = month, day = day) }

fun TrackDto.toTrack(): Track {
    // Only the first album artist fills the single albumArtist name and id; the full list still
    // goes to albumArtists.
    val primaryAlbumArtist = albumArtists.firstOrNull()
    val safeAlbumArtistName = primaryAlbumArtist?.name?.takeIf { it.isNotBlank() }
    val safeAlbumArtistId = primaryAlbumArtist?.id?.takeIf { it.isNotBlank() }
    // A contributor's name comes from its linked artist if that name is not blank, then from the
    // contributor's own name. Contributors with neither are dropped.
    val roleCredits = contributors.mapNotNull { contributor ->
        val credit = contributor.artist?.name?.takeIf { it.isNotBlank() }
            ?: contributor.name?.takeIf { it.isNotBlank() }
            ?: return@mapNotNull null
        RoleCredit(
            role = contributor.role,
            name = credit,
            id = contributor.artist?.id,
            subRole = contributor.subRole?.takeIf { it.isNotBlank() }
        )
    }
    // The single work field takes precedence over the first entry of the works list.
    val mediaWork = work ?: works.firstOrNull()

    // The property is read once into a local, so all three gain fields come from the same value.
    val replayGain = replayGain
    return Track(
        id = id,
        title = title,
        album = album,
        artist = artist,
        albumId = albumId,
        artistId = artistId,
        coverArtId = coverArt,
        trackNumber = track,
        discNumber = discNumber,
        year = year,
        genre = genre,
        genres = genres,
        albumArtist = safeAlbumArtistName,
        albumArtistId = safeAlbumArtistId,
        albumArtists = albumArtists.toArtistCredits(),
        duration = duration,
        bitRate = bitRate,
        contentType = contentType,
        suffix = suffix,
        size = size,
        playCount = playCount,
        playedAt = played,
        starredAt = starred,
        userRating = userRating.takeUnless { it == 0 },
        created = created,
        workName = mediaWork,
        movementNumber = movementNumber,
        movementNames = movements,
        groupings = groupings,
        replayGainTrackDb = replayGain?.trackGain,
        replayGainAlbumDb = replayGain?.albumGain,
        replayGainTrackPeak = replayGain?.trackPeak,
        bpm = bpm,
        samplingRate = samplingRate,
        bitDepth = bitDepth,
        channelCount = channelCount,
        isrc = isrc,
        originalReleaseYear = originalReleaseDate?.year,
        credits = artists.toArtistCredits(),
        contributors = roleCredits,
        displayComposer = displayComposer?.takeIf { it.isNotBlank() },
        comment = comment?.takeIf { it.isNotBlank() },
        moods = moods,
        musicBrainzId = musicBrainzId?.takeIf { it.isNotBlank() },
        path = path?.takeIf { it.isNotBlank() },
        explicitStatus = ContentRating.parse(explicitStatus)
    )
}

/**
 * Credits with blank names are removed, and blank ids become null, so each kept credit has a
 * usable name.
 */
private fun List<ArtistRefDto>.toArtistCredits(): List<ArtistCredit> =
    filter { it.name.isNotBlank() }.map { ArtistCredit(name = it.name, id = it.id?.takeIf(String::isNotBlank)) }

fun PlaylistDto.toPlaylist() = Playlist(
    id = id,
    name = name,
    comment = comment,
    owner = owner,
    songCount = songCount,
    durationSeconds = duration,
    isPublic = isPublic,
    created = created,
    changed = changed,
    coverArtId = coverArt,
    readonly = readonly
)

/**
 * The DTO's value is passed as the genre's first field.
 */
fun GenreDto.toGenre() = Genre(value, albumCount, songCount)

/**
 * Directory children carry fewer fields, so credits, contributors, replay gain, album artists and
 * similar fields keep the Track constructor defaults.
 */
fun DirectoryChildDto.toTrack() = Track(
    id = id,
    title = title,
    album = album,
    artist = artist,
    albumId = albumId,
    artistId = artistId,
    coverArtId = coverArt,
    trackNumber = track,
    discNumber = discNumber,
    year = year,
    genre = genre,
    duration = duration,
    bitRate = bitRate,
    contentType = contentType,
    suffix = suffix,
    size = size,
    playCount = playCount,
    starredAt = starred,
    userRating = userRating.takeUnless { it == 0 },
    explicitStatus = ContentRating.parse(explicitStatus),
    originalReleaseYear = originalReleaseDate?.year,
    bpm = bpm,
    samplingRate = samplingRate,
    bitDepth = bitDepth,
    channelCount = channelCount,
    isrc = isrc
)

/**
 * The station's stationId becomes the model id. Blank homepage and cover art become null.
 */
fun RadioStationDto.toRadioStation() = RadioStation(
    id = stationId,
    name = name,
    streamUrl = streamUrl,
    homePageUrl = homePageUrl?.takeIf { it.isNotBlank() },
    coverArtId = coverArt?.takeIf { it.isNotBlank() }
)

fun StructuredLyricsDto.toLyrics(): Lyrics {
    val dtoLines = line.map { dto ->
        LyricLine(startMs = dto.start, text = dto.value)
    }
    // An explicit cue line is kept only if its index is non-negative and it has cues or a
    // non-empty agent id.
    val explicitCueLines = cueLine
        .filter { it.index >= 0 && (it.cue.isNotEmpty() || !it.agentId.isNullOrEmpty()) }
        .map { cueLine ->
            LyricCueLine(
                index = cueLine.index,
                startMs = cueLine.start?.toInt(),
                endMs = cueLine.end?.toInt(),
                text = cueLine.value,
                cues = cueLine.cue.map { it.toLyricCue() },
                agentId = cueLine.agentId?.takeIf(String::isNotEmpty)
            )
        }
    // Inline cues are skipped for any line index that already has an explicit cue line, so
    // explicit data wins for that line.
    val explicitIndices = explicitCueLines.mapTo(HashSet()) { it.index }
    // The index here is the line's position in the line list, matching how explicit cue lines
    // refer to lines.
    val inlineCueLines = line.mapIndexedNotNull { index, dto ->
        if (dto.cue.isEmpty() || index in explicitIndices) null
        else LyricCueLine(
            index = index,
            startMs = dto.start?.toInt(),
            endMs = dto.end?.toInt(),
            text = dto.value,
            cues = dto.cue.map { it.toLyricCue() }
        )
    }
    // Explicit and inline cue lines are merged and ordered by line index. The sort is stable, so
    // equal indices keep explicit-before-inline order.
    val cueLines = (explicitCueLines + inlineCueLines).sortedWith(compareBy { it.index })
    // Agents with an empty id are dropped, since cue lines refer to agents by id.
    val agents = agents.mapNotNull { agent ->
        agent.id.takeIf(String::isNotEmpty)?.let { LyricAgent(it, agent.role, agent.name) }
    }
    // This applies only to lyrics marked unsynced: if any line contains a timestamp such as
    // [01:23.45], the text is treated as embedded LRC.
    val hasInlineTimestamps = !synced && dtoLines.any { timestampRegex.containsMatchIn(it.text) }
    // parseLyricLine drops lines with no timestamp or with no text left after it. Enhanced LRC
    // word tags are then stripped from what remains.
    val parsedLines = if (hasInlineTimestamps) dtoLines.mapNotNull(::parseLyricLine)
        .map { it.copy(text = EnhancedLrcParser.stripWordTags(it.text)) } else emptyList()
    // If no line parses, the code falls through and returns the server lines unchanged.
    if (parsedLines.isNotEmpty()) {
        return Lyrics(
            trackTitle = displayTitle,
            artist = displayArtist,
            synced = true,
            rawLines = parsedLines,
            rawCueLines = cueLines,
            offsetMs = offset ?: 0,
            agents = agents
        )
    }
    // Lyrics marked synced whose lines all start at 0 or have no start are reported as unsynced;
    // three lines all at startMs 0 give synced = false. An empty line list keeps the server's
    // flag.
    val allSyncedTimingsInvalid = synced &&
        dtoLines.isNotEmpty() &&
        dtoLines.all { (it.startMs ?: 0L) == 0L }
    return Lyrics(
        trackTitle = displayTitle,
        artist = displayArtist,
        synced = synced && !allSyncedTimingsInvalid,
        rawLines = dtoLines,
        rawCueLines = cueLines,
        offsetMs = offset ?: 0,
        agents = agents
    )
}

/**
 * Group 1 holds 1–2 minute digits, group 2 holds two second digits, and group 4 holds an optional
 * 1–3 digit fraction after a dot or colon. Group 4 is empty when absent.
 */
private val timestampRegex = Regex("\\[(\\d{1,2}):(\\d{2})([.:](\\d{1,3}))?]")
/**
 * Anchored at both ends, so a tag matches only when it is the whole trimmed line, in any letter
 * case.
 */
private val metadataTagRegex = Regex(
    "^\\[(ar|ti|al|au|by|re|ve|length|offset|tool|encoder):(.*)]$",
    RegexOption.IGNORE_CASE
)

/**
 * Only the offset tag yields a value. A leading plus is removed and a minus is handled by hand.
 * Unparsable text returns null, so the caller keeps its previous offset.
 */
private fun parseOffsetTag(match: MatchResult): Int? {
    if (!match.groupValues[1].equals("offset", ignoreCase = true)) return null
    val raw = match.groupValues[2].trim().removePrefix("+")
    return if (raw.startsWith("-")) {
        raw.drop(1).toIntOrNull()?.let { -it }
    } else {
        raw.toIntOrNull()
    }
}

/**
 * Only the first timestamp on the line is read and removed; any later timestamps stay in the text.
 * For example, "[01:02.5]Hi" pads "5" to "500", giving (1*60+2)*1000+500 = 62500 ms.
 */
private fun parseLyricLine(line: LyricLine): LyricLine? {
    val match = timestampRegex.find(line.text) ?: return null
    val minutes = match.groupValues[1].toLongOrNull() ?: return null
    val seconds = match.groupValues[2].toLongOrNull() ?: return null
    val fraction = match.groupValues.getOrNull(4)?.takeIf(String::isNotEmpty)
    val milliseconds = fraction
        ?.padEnd(3, '0')
        ?.take(3)
        ?.toLongOrNull()
        ?: 0L
    val text = line.text.removeRange(match.range).trim()
    // A line holding only a timestamp yields no lyric line.
    if (text.isEmpty()) return null
    return LyricLine((minutes * 60L + seconds) * 1_000L + milliseconds, text)
}

/**
 * Plain lyrics text is parsed as LRC. A line may carry several timestamps, and untimed lines are
 * kept.
 */
fun LyricsDto.toLyrics(): Lyrics {
    val source = value ?: ""
    // Null or blank text yields a Lyrics object with only the title and artist.
    if (source.isBlank()) {
        return Lyrics(trackTitle = title, artist = artist)
    }
    val parsed = mutableListOf<LyricLine>()
    var synced = false
    var offset = 0
    source.lineSequence().forEach { originalLine ->
        val trimmedLine = originalLine.trim()
        // A metadata line is matched on its trimmed text and skipped entirely. If several offset
        // tags appear, the last parsable one wins.
        val metadataMatch = metadataTagRegex.find(trimmedLine)
        if (metadataMatch != null) {
            parseOffsetTag(metadataMatch)?.let { offset = it }
            return@forEach
        }
        // Every timestamp is collected, and every one is removed from the text.
        val timestamps = timestampRegex.findAll(originalLine).toList()
        val text = timestampRegex.replace(originalLine, "").trim()
        // A line without a timestamp is kept with a null start if it has text, even in a file that
        // is otherwise synced.
        if (timestamps.isEmpty()) {
            if (text.isNotEmpty()) parsed.add(LyricLine(null, text))
            return@forEach
        }
        synced = true
        // Each timestamp adds its own copy of the text. "[00:10][00:50]Chorus" becomes two lines,
        // at 10000 and 50000 ms.
        timestamps.forEach { timestamp ->
            val minutes = timestamp.groupValues[1].toLong()
            val seconds = timestamp.groupValues[2].toLong()
            val fraction = timestamp.groupValues[4]
            // One digit means tenths, two mean hundredths and three mean milliseconds. ".5" gives
            // 500 and ".05" gives 50.
            val fractionMs = when (fraction.length) {
                0 -> 0L
                1 -> fraction.toLong() * 100L
                2 -> fraction.toLong() * 10L
                else -> fraction.take(3).toLong()
            }
            parsed.add(
                LyricLine(
                    startMs = ((minutes * 60L) + seconds) * 1_000L + fractionMs,
                    text = text
                )
            )
        }
    }
    // Untimed lines sort last. sortedBy is stable, so lines with the same start keep their file
    // order.
    val lines = if (synced) parsed.sortedBy { it.startMs ?: Long.MAX_VALUE } else parsed
    return Lyrics(
        trackTitle = title,
        artist = artist,
        synced = synced,
        rawLines = lines,
        offsetMs = if (synced) offset else 0
    )
}

/**
 * Builds a yyyymmdd integer, with a missing month or day counted as 0. Year 2005 with month 3 and
 * no day gives 20050300.
 */
private fun OpenSubsonicDateDto.toDateNumber(): Int? {
    val year = year ?: return null
    return year * 10_000 + (month ?: 0) * 100 + (day ?: 0)
}

/**
 * The arguments are positional, so their order must follow the LyricCue constructor.
 */
private fun CueDto.toLyricCue() = LyricCue(start, end, byteStart, byteEnd, value)

/** The same mappings, for callers that name the mapper. */
object DtoMapper {
    // Overloads are chosen by DTO type, and the two toLyrics overloads take the structured and
    // plain-text paths described above.
    fun toArtist(dto: ArtistDto): Artist = dto.toArtist()
    fun toArtist(dto: ArtistWithAlbumsDto): Artist = dto.toArtist()
    fun toAlbum(dto: AlbumDto): Album = dto.toAlbum()
    fun toTrack(dto: TrackDto): Track = dto.toTrack()
    fun toTrack(dto: DirectoryChildDto): Track = dto.toTrack()
    fun toPlaylist(dto: PlaylistDto): Playlist = dto.toPlaylist()
    fun toGenre(dto: GenreDto): Genre = dto.toGenre()
    fun toRadioStation(dto: RadioStationDto): RadioStation = dto.toRadioStation()
    fun toLyrics(dto: LyricsDto): Lyrics = dto.toLyrics()
    fun toLyrics(dto: StructuredLyricsDto): Lyrics = dto.toLyrics()
}
