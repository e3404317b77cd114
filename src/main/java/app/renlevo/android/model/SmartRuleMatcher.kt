/*
 * Decides whether one track satisfies one smart-playlist rule. It takes the current time in epoch
 * milliseconds and a map from playlist name to member track ids, and branches on the rule's field.
 * Date fields are checked against a window of the last N days, and text and grouping fields are
 * compared without regard to accents or case. BPM and the other numeric fields are compared
 * against an integer threshold. Any field and operator pair not handled below yields false instead
 * of throwing.
 */
package app.renlevo.android.model

import java.text.Normalizer

fun SmartRule.matches(track: Track, now: Long, playlistTrackIdsByName: Map<String, Set<String>>): Boolean {
    fun parseDateMillis(s: String?): Long? = TimestampParser.parseTimestamp(s)

    // Strips combining marks (accents) and lowercases, so comparisons ignore diacritics and case.
    fun normalizeText(value: String): String {
        val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
        return Regex("\\p{Mn}+").replace(decomposed, "").lowercase()
    }

    // Checks whether the timestamp lies within (or outside) the last N days given by the rule value.
    fun matchesDaysRule(timestamp: Long?, exclusionBias: Boolean = false): Boolean {
        // Only the two day-window operators apply here, so any other operator on a date field
        // makes the rule fail.
        if (op != SmartRule.Op.IN_LAST_DAYS && op != SmartRule.Op.NOT_IN_LAST_DAYS) return false
        val days = value.trim().toIntOrNull() ?: return false
        if (days <= 0) return false
        // A missing timestamp matches only when the caller passes exclusionBias and the op is
        // NOT_IN_LAST_DAYS. LAST_PLAYED passes it, so a never-played track counts as not played
        // recently. DATE_ADDED does not, so a missing creation date fails both operators.
        if (timestamp == null) return exclusionBias && op == SmartRule.Op.NOT_IN_LAST_DAYS
        // For example, days = 7 gives a threshold of now minus 604,800,000 ms, and a timestamp
        // exactly at the threshold counts as inside the window.
        val threshold = now - (days.toLong() * 24 * 60 * 60 * 1000)
        val inWindow = timestamp >= threshold
        return if (op == SmartRule.Op.IN_LAST_DAYS) inWindow else !inWindow
    }

    return when (field) {
        SmartRule.Field.STARRED -> when (op) {
            SmartRule.Op.IS_TRUE -> track.starredAt != null
            SmartRule.Op.IS_FALSE -> track.starredAt == null
            else -> false
        }
        SmartRule.Field.DATE_ADDED -> matchesDaysRule(parseDateMillis(track.created))
        SmartRule.Field.LAST_PLAYED -> matchesDaysRule(parseDateMillis(track.playedAt), exclusionBias = true)
        SmartRule.Field.GROUPING -> {
            val groupings = track.groupings.map { it.trim() }.filter { it.isNotEmpty() }
            val target = value.trim()
            // An empty target fails every operator, including the negated ones.
            if (target.isEmpty()) return false
            val normalizedTarget = normalizeText(target)
            val exactMatch = groupings.any { normalizeText(it) == normalizedTarget }
            // A partial match is a substring of any single grouping, so the target "rock" matches
            // the grouping "Hard Rock". An exact match needs one whole grouping to be equal after
            // normalization.
            val partialMatch = groupings.any { normalizeText(it).contains(normalizedTarget) }
            when (op) {
                SmartRule.Op.CONTAINS -> partialMatch
                SmartRule.Op.NOT_CONTAINS -> !partialMatch
                SmartRule.Op.IS -> exactMatch
                SmartRule.Op.IS_NOT -> !exactMatch
                else -> false
            }
        }
        SmartRule.Field.BPM -> {
            // A missing BPM, or one of zero or less, fails both comparisons. An unparsable
            // threshold also fails.
            val bpm = track.bpm?.takeIf { it > 0 } ?: return false
            val threshold = value.trim().toIntOrNull() ?: return false
            when (op) {
                SmartRule.Op.GREATER_OR_EQUAL -> bpm >= threshold
                SmartRule.Op.LESS_OR_EQUAL -> bpm <= threshold
                else -> false
            }
        }
        SmartRule.Field.PLAYLIST -> {
            val name = value.trim()
            // The playlist is looked up by its exact trimmed name. An unknown name fails even
            // IS_NOT.
            val trackIds = playlistTrackIdsByName[name] ?: return false
            val contains = trackIds.contains(track.id)
            when (op) {
                SmartRule.Op.IS -> contains
                SmartRule.Op.IS_NOT -> !contains
                else -> false
            }
        }
        else -> {
            if (field.isNumeric) {
                val actual = when (field) {
                    SmartRule.Field.YEAR -> track.year
                    SmartRule.Field.PLAY_COUNT -> track.playCount
                    SmartRule.Field.RATING -> track.userRating
                    SmartRule.Field.DURATION -> track.duration
                    else -> null
                }
                // The target is parsed before the null check, so an unparsable value fails even
                // for IS_NOT.
                val target = value.trim().toIntOrNull() ?: return false
                // A track with no value for the field matches only IS_NOT, and any other operator
                // fails.
                if (actual == null) return op == SmartRule.Op.IS_NOT
                when (op) {
                    SmartRule.Op.IS -> actual == target
                    SmartRule.Op.IS_NOT -> actual != target
                    SmartRule.Op.GREATER_OR_EQUAL -> actual >= target
                    SmartRule.Op.LESS_OR_EQUAL -> actual <= target
                    else -> false
                }
            } else {
                val actualStr = when (field) {
                    SmartRule.Field.TITLE -> track.title
                    // Artist and album artist are joined with a space, so CONTAINS can hit either
                    // one. IS has to equal the whole joined string, for example "x y" when both
                    // are present.
                    SmartRule.Field.ARTIST -> listOfNotNull(track.artist, track.albumArtist).joinToString(" ")
                    SmartRule.Field.ALBUM -> track.album
                    SmartRule.Field.GENRE -> track.genresList.joinToString(" ")
                    SmartRule.Field.FORMAT -> track.suffix
                    else -> null
                }
                // A missing field value is compared as an empty string, so it satisfies IS_NOT and
                // NOT_CONTAINS for any non-empty rule value.
                val act = normalizeText(actualStr.orEmpty())
                val v = value.trim()
                if (v.isEmpty()) return false
                val match = normalizeText(v)
                when (op) {
                    SmartRule.Op.CONTAINS -> act.contains(match)
                    SmartRule.Op.NOT_CONTAINS -> !act.contains(match)
                    SmartRule.Op.IS -> act == match
                    SmartRule.Op.IS_NOT -> act != match
                    else -> false
                }
            }
        }
    }
}
