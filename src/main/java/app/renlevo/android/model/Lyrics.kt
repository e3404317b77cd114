package app.renlevo.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Lyrics(
    val trackTitle: String? = null,
    val artist: String? = null,
    val synced: Boolean = false,
    @SerialName("lines") val rawLines: List<LyricLine> = emptyList(),
    @SerialName("cueLines") val rawCueLines: List<LyricCueLine> = emptyList(),
    // Correction offset in ms (positive = entries fire earlier). Folded into
    // every timestamp exposed by `lines`, `cueLines`, and the word-level cue
    // getters below. Defaults to 0.
    val offsetMs: Int = 0,
    // Singer agents referenced by cue lines; role "bg" marks background vocals.
    val agents: List<LyricAgent> = emptyList(),
) {
    /** Lines and inline word cues derived from the raw payload. */
    private val inline: LyricTrack by lazy { LyricTrack(rawLines, synced, rawCueLines) }

    /**
     * Lines with the correction offset applied. Where a row also has a background vocal,
     * the text of its lead cue line is used.
     */
    val lines: List<LyricLine> by lazy {
        val base = inline.lines
        // Shifted starts are clamped at zero. With offsetMs 500, a start of 1200 becomes 700 and a
        // start of 300 becomes 0. A negative offset moves lines later.
        val shifted = if (offsetMs == 0) base else base.map { line ->
            line.copy(startMs = line.startMs?.let { (it - offsetMs).coerceAtLeast(0) })
        }
        if (rawCueLines.none { isBackground(it) }) return@lazy shifted
        shifted.mapIndexed { index, line ->
            val vocal = cueLineAt(index)
            // The row's text is replaced only when the row has a background cue line and the
            // chosen cue line is the lead.
            if (backgroundCueLineAt(index) != null && vocal != null && !isBackground(vocal)) {
                line.copy(text = vocal.text)
            } else {
                line
            }
        }
    }

    /** Word-cue lines with the correction offset applied to every cue. */
    val cueLines: List<LyricCueLine> by lazy {
        // With no offset, the raw list itself is returned.
        if (offsetMs == 0) return@lazy rawCueLines
        rawCueLines.map(::offsetCueLine)
    }

    val isEmpty: Boolean get() = rawLines.isEmpty()

    /** True when at least one line carries visible text. */
    val hasText: Boolean get() = rawLines.any { it.text.isNotBlank() }

    /** True when every line is blank. */
    val hasNoWords: Boolean get() = rawLines.all { it.text.isBlank() }

    /** True when the stored title and artist are missing or equal the expected ones, ignoring case. */
    fun matches(expectedArtist: String, expectedTitle: String): Boolean {
        // A blank stored title or artist matches any expected value.
        val titleMatches = trackTitle.isNullOrBlank() || trackTitle.equals(expectedTitle, ignoreCase = true)
        val artistMatches = artist.isNullOrBlank() || artist.equals(expectedArtist, ignoreCase = true)
        return titleMatches && artistMatches
    }

    val hasWordTiming: Boolean get() = serverHasWordTiming || inline.cueLines.isNotEmpty()

    val serverHasWordTiming: Boolean get() = rawCueLines.any { it.cues.isNotEmpty() }

    /** Word-cue payload for the LRC line at [index], or null when there is none. */
    fun cueLineAt(index: Int): LyricCueLine? {
        // Lead cue lines win over background ones on the same row, and server cue lines win over
        // inline cues parsed from the raw lines.
        val lead = cueLines.firstOrNull { it.index == index && !isBackground(it) }
        if (lead != null) return lead
        val bg = cueLines.firstOrNull { it.index == index }
        if (bg != null) return bg
        return inlineCueLineAt(index)
    }

    private fun inlineCueLineAt(index: Int): LyricCueLine? {
        val inlineLine = inline.cueLines[index] ?: return null
        return if (offsetMs == 0) inlineLine else offsetCueLine(inlineLine)
    }

    private fun offsetCueLine(cueLine: LyricCueLine): LyricCueLine = cueLine.copy(
        startMs = cueLine.startMs?.let { (it - offsetMs).coerceAtLeast(0) },
        endMs = cueLine.endMs?.let { (it - offsetMs).coerceAtLeast(0) },
        cues = cueLine.cues.map { cue ->
            cue.copy(
                startMs = (cue.startMs - offsetMs).coerceAtLeast(0),
                endMs = cue.endMs?.let { (it - offsetMs).coerceAtLeast(0) },
            )
        },
    )

    /** Background-vocal cue payload for the LRC line at [index], when present. */
    fun backgroundCueLineAt(index: Int): LyricCueLine? =
        cueLines.firstOrNull { it.index == index && isBackground(it) }

    fun isBackground(cueLine: LyricCueLine): Boolean {
        val agentId = cueLine.agentId
        if (agentId.isNullOrEmpty()) {
            return false
        }
        val agent = agents.firstOrNull { it.id == agentId }
        val role = agent?.role
        // An agent's listed role overrides the id prefix, so a listed agent with a non-"bg" role
        // counts as lead even if its id carries the background prefix.
        if (role != null) return role == "bg"
        return agentId.startsWith("__nd_bg__|")
    }

    /**
     * Index of the last line that has started at [positionMs] (-1 before the first one),
     * together with the earlier lines that are still being sung.
     */
    fun activeLines(positionMs: Long): LyricActiveLines {
        // A null start counts as 0, so untimed lines always count as started.
        val primary = lines.indexOfLast { (it.startMs ?: 0L) <= positionMs }
        return LyricActiveLines(
            primary = primary,
            overlapping = overlappingLines(primary, positionMs),
        )
    }

    /**
     * Earlier rows whose cues still run past [positionMs] while the [primary] line is active,
     * counting only rows sung by an agent other than the primary line's.
     */
    fun overlappingLines(primary: Int, positionMs: Long): Set<Int> {
        if (!synced || primary <= 0 || primary > lines.lastIndex) return emptySet()
        if (!hasVoices) return emptySet()
        val cueLines = cueLines
        val primaryAgent = cueLineAt(primary)?.agentId
        return buildSet {
            for (index in 0 until primary) {
                val cue = cueLines.filter { it.index == index }
                    .let { row -> row.firstOrNull { !isBackground(it) } ?: row.firstOrNull() }
                // Rows without an agent, or sung by the primary line's agent, never overlap it.
                if (cue?.agentId.isNullOrEmpty() || cue?.agentId == primaryAgent) continue
                // The row ends at the latest endMs among all its cue lines. A row with no endMs is
                // skipped.
                val end = cueLines.filter { it.index == index }.mapNotNull { it.endMs }.maxOrNull() ?: continue
                if (end > positionMs) add(index)
            }
        }
    }

    private val hasVoices: Boolean by lazy {
        rawCueLines.any { !it.agentId.isNullOrEmpty() }
    }

    companion object {
        const val INSTRUMENTAL_GAP_THRESHOLD_MS = 5_000L
    }
}
