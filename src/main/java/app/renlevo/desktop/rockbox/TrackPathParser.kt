package app.renlevo.desktop.rockbox

import app.renlevo.android.model.Track

/**
 * Reads artist and album names back out of existing track paths using a path template, and
 * finds the library track whose rendered path matches a given path.
 */
object TrackPathParser {

    /** Splits on `/`, dropping empty, `.` and `..` segments. */
    private fun splitPathSegments(value: String): List<String> =
        value.split('/').filter { it.isNotEmpty() && it != "." && it != ".." }

    /** Regexes for the tokens whose values can be parsed back from a path. */
    private val TOKEN_PATTERNS: Map<String, String> = buildMap {
        // At least two digits are required, so a single-digit number is never read back as
        // %track%.
        put("%track%", "(\\d{2,})")
        put("%disc%", "(\\d+)")
        put("%year%", "(\\d{1,4})")
    }

    /** How albums are recognised for a given folder mode. */
    sealed interface FolderStrategy {
        /** Albums are taken from the folder names. */
        data object FolderNames : FolderStrategy

        /** Albums are looked up first, optionally parsing the template. */
        data class ManifestFirst(val parseTemplate: Boolean) : FolderStrategy
    }

    /**
     * Only TEMPLATE mode parses the template; SERVER mode still looks albums up first but never
     * parses.
     */
    fun strategyFor(mode: FolderMode): FolderStrategy = when (mode) {
        FolderMode.ARTIST_ALBUM -> FolderStrategy.FolderNames
        FolderMode.TEMPLATE -> FolderStrategy.ManifestFirst(parseTemplate = true)
        FolderMode.SERVER -> FolderStrategy.ManifestFirst(parseTemplate = false)
    }

    /** Normalizes a name for comparison. */
    fun sanitize(s: String): String = RockboxLibraryMatcher.normalizeNfcLower(s)

    /**
     * Inverts [mapping] into sanitized name -> original key. Names that collide after
     * sanitizing are dropped entirely, since they can't be reverse-looked-up unambiguously.
     */
    fun invertUnique(mapping: Map<String, String>): Map<String, String> {
        val inverted = HashMap<String, String>()
        val collisions = HashSet<String>()
        for ((id, name) in mapping) {
            val key = sanitize(name)
            // A key seen a second time is only recorded as a collision here and is removed after
            // the loop, so a third occurrence cannot bring it back.
            if (key in inverted) {
                collisions.add(key)
            } else {
                inverted[key] = id
            }
        }
        // Every id whose name sanitizes to a colliding key disappears, not just the later ones.
        for (key in collisions) inverted.remove(key)
        return inverted
    }

    /**
     * Splits [template] into segments, drops the last one, and matches every combination of the
     * remaining segments against [folders] position by position. Only combinations in
     * which some segment contains `%album%` are used; each distinct artist/album reading is
     * returned once.
     */
    internal fun parseAlbumReadings(
        template: String,
        folders: List<String>,
    ): List<Reading> {
        val segments = splitPathSegments(template)
        // There must be at least one directory besides the leaf, otherwise there is nothing to
        // match against the template.
        if (segments.size < 2) return emptyList()
        val templateDirs = segments.dropLast(1) // drop leaf
        val requiredTemplateParts = folders.size
        val albums = ArrayList<Reading>()
        for (combination in combinations(templateDirs, requiredTemplateParts)) {
            // Each combination holds exactly folders.size segments, so zip pairs every kept
            // segment with the folder at the same position.
            val templateParts = combination.zip(folders)
            if (templateParts.any { it.first.contains("%album%") }) {
                // Combine the possible matches of every segment into full token->value maps.
                var accumulated = listOf<Map<String, String>>(emptyMap())
                for ((segmentTemplate, pathValue) in templateParts) {
                    val possibleMatches = matchTemplates(segmentTemplate, pathValue)
                    accumulated = buildList {
                        // On `+` the right-hand map wins, so when a token appears in several
                        // segments, the value from the earlier segment is kept.
                        for (a in accumulated) for (b in possibleMatches) add(b + a)
                    }
                    // Once no map is left, later segments cannot add any, so the loop stops early.
                    if (accumulated.isEmpty()) break // one segment fails to match, this combo is dead
                }
                for (childMap in accumulated) {
                    val album = childMap["%album%"]
                    if (album.isNullOrEmpty()) continue
                    // %albumartist% is preferred over %artist%, and the artist is empty when
                    // neither was captured.
                    val artist = childMap["%albumartist%"]
                        ?: childMap["%artist%"] ?: ""
                    val reading = Reading(artist, album)
                    // A list with a contains check keeps readings in first-found order and drops
                    // duplicates.
                    if (reading !in albums) albums += reading
                }
            }
        }
        return albums
    }

    /** An artist + album reading parsed from a path. */
    data class Reading(val artist: String, val album: String)

    /**
     * Every way to keep [n] elements of [arr] in order, where only template-only elements
     * (see [isTemplateOnly]) may be left out.
     */
    private fun combinations(arr: List<String>, n: Int): List<List<String>> {
        if (n > arr.size) return emptyList()
        /**
         * A template with no directory parts yields no combinations, so no readings are produced.
         */
        if (n <= 0) return emptyList()
        val templateOnlyIndices = arr.indices.filter { isTemplateOnly(arr[it]) }
        /**
         * Example: 4 directories against a 2-part template means 2 segments must be dropped, which
         * needs at least 2 template-only segments.
         */
        val removeCount = arr.size - n
        if (removeCount > templateOnlyIndices.size) return emptyList()
        val out = ArrayList<List<String>>()
        collectCombinations(out, arr, templateOnlyIndices, start = 0, remaining = removeCount, removed = emptySet())
        return out
    }

    // Picks [remaining] of the template-only indices to remove and records the other elements in order.
    private fun collectCombinations(
        out: ArrayList<List<String>>,
        arr: List<String>,
        templateOnlyIndices: List<Int>,
        start: Int,
        remaining: Int,
        removed: Set<Int>,
    ) {
        if (remaining == 0) {
            // Kept segments stay in their original order.
            out.add(arr.indices.filter { it !in removed }.map { arr[it] })
            return
        }
        if (start >= templateOnlyIndices.size) return
        for (i in start until templateOnlyIndices.size) {
            collectCombinations(out, arr, templateOnlyIndices, i + 1, remaining - 1, removed + templateOnlyIndices[i])
        }
    }

    private fun isTemplateOnly(part: String): Boolean {
        var stripped = part
        for (token in RockboxPathTemplate.tokens) {
            if (!stripped.contains(token)) continue
            // A token without a pattern counts as real content, so the part is never dropped.
            if (TOKEN_PATTERNS[token] == null) return false // token can't be parsed back meaningfully
            stripped = stripped.replace(token, "")
        }
        // Some separators may be left over, strip them too
        return RockboxPathTemplate.cleanSeparators(stripped).isEmpty()
    }

    /**
     * Builds regexes from [templatePart], with each token turned into a capture group, and
     * matches them against [pathValue]. Tokens with a known pattern may also be left out of
     * the template, in every combination. Returns each distinct token->value map that matched.
     */
    private fun matchTemplates(templatePart: String, pathValue: String): List<Map<String, String>> {
        // Split the template part into literal text and tokens
        val parts = ArrayList<TokenSlot>()
        var remaining = templatePart
        while (remaining.isNotEmpty()) {
            // Find the earliest token in what is left
            val nextToken = RockboxPathTemplate.tokens
                .map { it to remaining.indexOf(it) }
                .filter { it.second >= 0 }
                .minByOrNull { it.second }
            if (nextToken == null) {
                parts.add(TokenSlot.Text(remaining))
                break
            }
            val (token, idx) = nextToken
            // Save preceding text, if any
            if (idx > 0) parts.add(TokenSlot.Text(remaining.substring(0, idx)))
            parts.add(TokenSlot.Opaque(token))
            remaining = remaining.substring(idx + token.length)
        }
        // A token used more than once can't be matched unambiguously
        val opaqueKeys = parts.filterIsInstance<TokenSlot.Opaque>().map { it.token }
        // With repeated tokens, the placeholder-to-token lookup below would be ambiguous.
        if (opaqueKeys.toSet().size != opaqueKeys.size) return emptyList()

        // Tokens with a known pattern may be absent from the path
        val groupableTokens = opaqueKeys.filter { TOKEN_PATTERNS[it] != null }
        val out = ArrayList<Map<String, String>>()
        // Try every subset of those tokens being left out, 2^n iterations.
        for (t in 0 until (1 shl groupableTokens.size)) {
            // Bit idx set in t means that token is left out of this regex.
            val currentGroup = groupableTokens.filterIndexed { idx, _ -> t and (1 shl idx) != 0 }.toSet()

            val opaqueOnly = ArrayList<String>() // tokens that get a capture group, in order
            val builder = StringBuilder()
            for (slot in parts) {
                when (slot) {
                    is TokenSlot.Text -> builder.append(slot.value)
                    is TokenSlot.Opaque -> {
                        if (slot.token !in currentGroup) {
                            // Private-use character stands in for the token while sanitizing
                            builder.append((0xE000 + opaqueOnly.size).toChar())
                            opaqueOnly.add(slot.token)
                        }
                    }
                }
            }
            // Clean and sanitize the template the same way paths are written
            val sanitized = TrackPathBuilder.sanitize(
                RockboxPathTemplate.cleanSeparators(builder.toString()), "",
            )

            // Turn placeholders into capture groups and escape the literal text between them
            val regexBuilder = StringBuilder("^")
            val buffer = StringBuilder()
            for (char in sanitized) {
                // Any character outside the placeholder range gives a null key and is treated as
                // literal text.
                val key = opaqueOnly.getOrNull(char.code - 0xE000)
                if (key != null) {
                    if (buffer.isNotEmpty()) regexBuilder.append(Regex.escape(buffer.toString()))
                    buffer.setLength(0)
                    // Tokens without a known pattern match any non-empty text.
                    regexBuilder.append(TOKEN_PATTERNS[key] ?: "(.+)")
                } else {
                    buffer.append(char)
                }
            }
            // Escape any remaining literal text
            if (buffer.isNotEmpty()) regexBuilder.append(Regex.escape(buffer.toString()))
            regexBuilder.append("$")

            // If the pattern fails to compile or does not match, this subset of tokens is skipped.
            val result = runCatching {
                Regex(regexBuilder.toString()).matchEntire(pathValue)
            }.getOrNull() ?: continue

            val map = HashMap<String, String>()
            for ((index, key) in opaqueOnly.withIndex()) {
                // Groups array is 1 offset from index - use as is and add 1
                val value = result.groups[index+1] ?: continue
                map[key] = value.value
            }
            // Different subsets can yield the same map; each map is kept only once.
            if (map !in out) out.add(map)
        }
        return out
    }

    // A piece of a template part: literal text or a token
    private sealed class TokenSlot {
        data class Text(val value: String) : TokenSlot()
        data class Opaque(val token: String) : TokenSlot()
    }

    /**
     * Returns the single track in [lookup] whose path rendered from [leafTemplate] equals
     * [recoveredSegments] after sanitizing; `null` if none or more than one matches. Directory
     * segments fall back to `"Unknown"`, the last segment to `"Untitled"`.
     */
    fun findMatchingTrack(
        recoveredSegments: List<String>,
        leafTemplate: String,
        lookup: List<Track>,
    ): Track? {
        if (recoveredSegments.isEmpty()) return null
        val sanitizedRecovered = recoveredSegments.map { sanitize(it) }
        var hit: Track? = null
        val seen = HashSet<String>()
        for (entry in lookup) {
            // An id repeated in lookup is counted once, so it cannot make the result look
            // ambiguous.
            if (!seen.add(entry.id)) continue // duplicates in `lookup` itself, skip them
            val values = RockboxPathTemplate.toValues(entry)
            val rendered = RockboxPathTemplate.renderPath(leafTemplate, values) ?: continue // nothing rendered, nothing to match
            // A path of a different depth can never match, so the segment-wise comparison is
            // skipped.
            if (rendered.size != sanitizedRecovered.size) continue // path depth must match before comparing segment-wise
            val mappedRendered = rendered.mapIndexed { index, segment ->
                val isLastSegment = index == rendered.lastIndex
                val fallback = if (isLastSegment) "Untitled" else "Unknown"
                // First applies the same sanitizing used when writing paths, then the same
                // normalizing applied to recoveredSegments, so both sides compare alike.
                sanitize(TrackPathBuilder.sanitize(segment, fallback))
            }
            if (mappedRendered != sanitizedRecovered) continue
            // On a second distinct match the result is null at once, without checking the
            // remaining tracks.
            if (hit != null) return null // more than one match is ambiguous
            hit = entry
        }
        return hit
    }

    /**
     * Returns the value shared by all [values] when there are exactly [expectedCount] of
     * them and they are all equal; `null` if they disagree, the value is empty, or the count
     * doesn't match.
     */
    fun commonValue(expectedCount: Int, values: List<String>): String? {
        // A non-positive count never has a common value, even when the list is empty.
        if (expectedCount <= 0 || values.size != expectedCount) return null
        val uniqueValues = values.toSet()
        return if (uniqueValues.size == 1) uniqueValues.first().takeIf { it.isNotEmpty() } else null
    }
}
