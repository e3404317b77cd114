package app.renlevo.android.model

import java.net.URLDecoder
import kotlin.math.abs

/**
 * The `renlevo://settings` link format.
 *
 * The entire settings snapshot travels in the query string (`renlevo://settings?v=1&...`)
 * so a link is a complete, self-contained settings transport. The essentials of the format:
 *
 * - One parameter per stored setting, named by its `code` and encoded per its kind.
 * - [buildLink] only emits values that [decodeValue] reads back as the same value.
 * - The parser is conservative: `v` must be present exactly once as an integer of at least 1
 *   (otherwise the link is refused, so nothing is half-applied); parameters that are malformed
 *   for their setting are rejected; unknown codes are ignored. A link that repeats a setting
 *   rejects that setting.
 */
object SettingsLinkCodec {
    const val SCHEME = "renlevo"
    const val HOST = "settings"

    /** Hard bounds that reject a hostile link at import. */
    const val MAX_LINK_LENGTH = 4096
    const val MAX_PARAM_COUNT = 200
    const val MAX_PARAM_VALUE_BYTES = 512

    // ---- Build ----------------------------------------------------------------------

    /** Encodes [settings] into a share link. Only explicitly supplied keys are emitted. */
    fun buildLink(settings: Map<String, SettingValue>): String {
        // Version 1 is always written first. Settings follow in definition order, not map order,
        // so the same settings always give the same link.
        val sb = StringBuilder("$SCHEME://$HOST?v=1")
        for (spec in PreferenceDefinitions.definitions) {
            // Keys with no definition are never emitted, even when present in the map.
            val value = settings[spec.code] ?: continue
            val encoded = encodeValue(value, spec.kind) ?: continue
            sb.append('&').append(spec.code).append('=').append(encoded)
        }
        return sb.toString()
    }

    /**
     * Encodes one value for the link. Returns null when the value cannot round-trip for this
     * kind - off-contract payloads (a wrong-typed value, out-of-allowlist entries) are dropped
     * rather than sent, so every emitted link is guaranteed parsable and exact.
     */
    fun encodeValue(value: SettingValue, kind: SettingKind): String? {
        // BoolValue(true) gives "1", NumValue(-5) gives "-5", and ItemsValue(["a","b"]) gives
        // "a,b".
        val text = when (value) {
            is SettingValue.BoolValue -> if (value.value) "1" else "0"
            // Bare decimal integer.
            is SettingValue.NumValue -> value.value.toString()
            is SettingValue.TextValue -> value.value
            is SettingValue.ItemsValue -> value.value.joinToString(",")
        }
        // Exactness gate: the text must decode back to the SAME value under its kind.
        return if (decodeValue(text, kind) == value) text else null
    }

    // ---- Parse ----------------------------------------------------------------------

    /** True when [link] is a settings transport link (by scheme and host). Trims whitespace. */
    fun isSettingsLink(link: String): Boolean {
        val t = link.trim()
        val prefix = "$SCHEME://$HOST"
        if (!t.regionMatches(0, prefix, 0, prefix.length, ignoreCase = true)) return false
        val next = t.getOrNull(prefix.length)
        return next == null || next == '?' || next == '/' || next == '#'
    }

    /**
     * Parses a settings link into either a [SettingsParseResult.Ok] payload or a
     * [SettingsParseResult.Refused] reason. Fails closed: a `v` that is missing, duplicated,
     * malformed or below 1 refuses the whole link.
     */
    fun parseLink(link: String): SettingsParseResult {
        val trimmed = link.trim()
        if (!isSettingsLink(trimmed)) return SettingsParseResult.Refused(SettingsLinkError.NOT_A_SETTINGS_LINK)
        // Drop everything through the host: renlevo://settings
        val afterHost = trimmed.substring(SCHEME.length + 3 + HOST.length)
        // The limit counts UTF-8 bytes of the trimmed link, not characters, and is checked before
        // the query is split.
        if (trimmed.toByteArray(Charsets.UTF_8).size > MAX_LINK_LENGTH) {
            return SettingsParseResult.Refused(SettingsLinkError.TOO_LONG)
        }
        // Everything after the host is query or fragment space; fragments carry no meaning.
        val query = afterHost.substringAfter('?', "").substringBefore('#')

        // Every (code, rawValue) kept, in order of appearance.
        // The log drives repeated-code rejection and version discovery.
        val pairsOrder = mutableListOf<Pair<String, String?>>()
        for (part in query.split('&')) {
            if (part.isEmpty()) continue
            val eq = part.indexOf('=')
            if (eq < 0) {
                pairsOrder.add(urlDecode(part) to null)
            } else {
                // Splits on the first '=' only, so "a=b=c" yields value "b=c". Decoding happens
                // after splitting, so an encoded '&' or '=' never acts as a separator.
                pairsOrder.add(urlDecode(part.substring(0, eq)) to urlDecode(part.substring(eq + 1)))
            }
        }
        // Counts every non-empty part, including `v` and unknown codes.
        if (pairsOrder.size > MAX_PARAM_COUNT) return SettingsParseResult.Refused(SettingsLinkError.TOO_MANY_ITEMS)

        // ---- Version is mandatory and must be exactly one integer parameter of at least 1 ----
        val vEntries = pairsOrder.filter { it.first == "v" }
        val versionEntry = vEntries.firstOrNull()
            ?: return SettingsParseResult.Refused(SettingsLinkError.MISSING_VERSION)
        val version = versionEntry.second?.toIntOrNull()
        // Two `v` parameters refuse the link even if both are valid. A bare "v" has a null value
        // and is refused too.
        if (vEntries.size != 1 || version == null || version < 1) {
            return SettingsParseResult.Refused(SettingsLinkError.UNSUPPORTED_VERSION)
        }

        // ---- One-vote rule: a code seen more than once rejects ALL its values ----
        val counts = HashMap<String, Int>()
        for ((key, _) in pairsOrder) {
            // Counts exclude `v`, so the version never makes a setting look repeated.
            if (key != "v") counts[key] = (counts[key] ?: 0) + 1
        }

        val values = LinkedHashMap<String, SettingValue>()
        val ignored = ArrayList<String>()
        val rejected = ArrayList<String>()
        val seen = HashSet<String>()
        for ((key, rawValue) in pairsOrder) {
            // `seen` makes each code produce at most one entry, so a repeated code appears once in
            // `rejected`.
            if (key == "v" || !seen.add(key)) continue // the version parameter; first occurrence only
            val spec = PreferenceDefinitions.findDefinition(key)
            if (spec == null) {
                ignored.add(key)
                continue
            }
            // A known code is rejected when repeated, valueless, over 512 UTF-8 bytes, or
            // undecodable. "a=1&a=1" rejects `a`.
            val decoded: SettingValue? = rawValue
                ?.takeIf { counts[key] == 1 && it.toByteArray(Charsets.UTF_8).size <= MAX_PARAM_VALUE_BYTES }
                ?.let { decodeValue(it, spec.kind) }
            if (decoded == null) rejected.add(key) else values[spec.code] = decoded
        }
        return SettingsParseResult.Ok(SharedSettingsPayload(version, values, ignored, rejected))
    }

    // ---- Per-kind value coding (shared by export and import) ------------------------

    /** Decodes one wire value for its kind; null when it does not fit the declared contract. */
    fun decodeValue(text: String, kind: SettingKind): SettingValue? = when (kind) {
        SettingKind.BoolKind -> when (text) {
            "1" -> SettingValue.BoolValue(true)
            "0" -> SettingValue.BoolValue(false)
            else -> null
        }
        is SettingKind.ChoiceKind -> if (kind.allowed.contains(text)) SettingValue.TextValue(text) else null
        is SettingKind.OptionalChoiceKind ->
            if (text == kind.absent || kind.allowed.contains(text)) SettingValue.TextValue(text) else null
        is SettingKind.FixedPointKind -> decodeInt(text, kind)
        // Six upper-case hex digits, or the kind's "absent" marker.
        is SettingKind.ColorKind -> if (text == kind.absent ||
            (text.length == 6 && text.all { it in '0'..'9' || it in 'A'..'F' })
        ) {
            SettingValue.TextValue(text)
        } else {
            null
        }
        SettingKind.HomeHiddenKind, SettingKind.HomeOrderKind -> decodeChoices(text, kind)
        is SettingKind.IdListKind -> decodeSelection(text, kind)
    }

    // ---- Strict integer grammar ------------------------------------------------------

    private val INTEGER_PATTERN = Regex("^-?[0-9]{1,9}$")

    private fun decodeInt(text: String, range: SettingKind.FixedPointKind): SettingValue? {
        // The 9-digit limit keeps the value within Int range (at most 999999999). Leading zeros
        // pass, but "+5" does not.
        if (!text.matches(INTEGER_PATTERN)) return null
        val n = text.toIntOrNull() ?: return null
        // Clamp first, then snap to the nearest registered step.
        val clamped = n.coerceIn(range.min, range.max)
        val steps = range.steps
        // With min 0, max 100 and steps [0, 50, 100], "130" becomes 100 and "60" becomes 50. On a
        // tie, minByOrNull keeps the earlier step in the list.
        val quantized = if (steps.isNullOrEmpty()) clamped else steps.minByOrNull { abs(it - clamped) } ?: clamped
        return SettingValue.NumValue(quantized)
    }

    // ---- Ordered, allowlisted, de-duplicated choices ----------------------------------

    private fun decodeChoices(text: String, kind: SettingKind): SettingValue? {
        // Empty text means an empty list, not [""].
        val parts = if (text.isEmpty()) emptyList() else text.split(',')
        // The 64 limit counts raw entries before unknowns and duplicates are dropped.
        if (parts.size > 64) return null // too many entries; not worth looking at
        val out = ArrayList<String>()
        for (part in parts) {
            // Unknown and repeated entries are dropped, keeping first occurrences. With `x`
            // unknown, "a,x,a,b" gives [a, b].
            if (PreferenceDefinitions.homeSectionKeys.contains(part) && !out.contains(part)) out.add(part)
        }
        if (kind == SettingKind.HomeOrderKind && out.isEmpty()) return null // order must name a section
        return SettingValue.ItemsValue(out)
    }

    // ---- ID lists: the registered allowlist gates foreign entries -------

    private fun decodeSelection(text: String, kind: SettingKind.IdListKind): SettingValue? {
        val parts = if (text.isEmpty()) emptyList() else text.split(',')
        if (parts.size > 64) return null // too many entries; not worth looking at
        val out = ArrayList<String>()
        for (part in parts) {
            if (kind.allowed.contains(part) && !out.contains(part)) out.add(part) // order preserved
        }
        return SettingValue.ItemsValue(out)
    }

    /**
     * Percent-decodes a query component. `java.net.URLDecoder` treats a raw `+` as a space,
     * so `+` is escaped to `%2B` first to keep it literal. Input without `%` is returned
     * unchanged, and malformed input is returned as-is (fail open, never crash).
     */
    private fun urlDecode(value: String): String {
        if (!value.contains('%')) return value
        return try {
            // URLDecoder.decode throws on malformed escapes such as "%zz". The original text is
            // then returned.
            URLDecoder.decode(value.replace("+", "%2B"), Charsets.UTF_8)
        } catch (e: Throwable) {
            value
        }
    }
}
