package app.renlevo.desktop

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** [ShortcutBindings.KeyChord] under the name the shortcut row's actions give it. */
typealias KeyChord = ShortcutBindings.KeyChord

object ShortcutBindings {

    /** A key with its modifiers. [key] is the key name ("P", "Right"). */
    data class KeyChord(val key: String, val ctrl: Boolean, val alt: Boolean, val shift: Boolean) {
        fun hasModifier(): Boolean = ctrl || alt || shift

        /**
         * Modifiers always print as Ctrl, Alt, Shift, so "Shift+Ctrl+P" is stored as
         * "Ctrl+Shift+P" and parses back equal.
         */
        override fun toString(): String = buildString {
            if (ctrl) append("Ctrl+")
            if (alt) append("Alt+")
            if (shift) append("Shift+")
            append(key)
        }

        companion object {
            /** Parses "Ctrl+P", "Alt+Left", "Ctrl+Shift+1", "F11". */
            fun parse(s: String): KeyChord? {
                if (s.isEmpty() || s == "none") return null
                // The key is the segment after the last '+', and the modifiers are whatever precedes it.
                // "Ctrl++" and a lone "+" are the two spellings that carry a literal "+" as the key.
                val key = if (s.endsWith("++") || s == "+") "+" else s.substringAfterLast('+')
                if (key.isEmpty()) return null
                // Dropping the key leaves a trailing '+', whose empty segment is filtered out.
                // "Ctrl+Shift+1" gives {Ctrl, Shift}, and repeated modifiers collapse.
                val mods = s.removeSuffix(key).split('+').filter { it.isNotEmpty() }.toSet()
                // Modifier names are case-sensitive, so "ctrl+P" is rejected.
                if (mods.any { it !in setOf("Ctrl", "Alt", "Shift") }) return null
                return KeyChord(key, "Ctrl" in mods, "Alt" in mods, "Shift" in mods)
            }
        }
    }

    private val ratings = listOf("1", "2", "3", "4", "5")

    /**
     * Insertion order is the catalog order: `findAction` takes the first match and `sanitize` lets
     * earlier groups win.
     */
    private val defaultBindings: LinkedHashMap<String, List<KeyChord>> = linkedMapOf(
        "play" to listOf(kc("Ctrl+P")),
        "next" to listOf(kc("Ctrl+Right")),
        "previous" to listOf(kc("Ctrl+Left")),
        "stop" to listOf(kc("Ctrl+.")),
        "shuffle" to listOf(kc("Ctrl+Shift+S")),
        "repeat" to listOf(kc("Ctrl+Shift+R")),
        "automix" to listOf(kc("Ctrl+Shift+A")),
        "love" to listOf(kc("Ctrl+L")),
        // "rate" is one action with five keys, one per rating.
        "rate" to ratings.map { kc("Ctrl+Alt+$it") },
        "unrate" to listOf(kc("Ctrl+Alt+0")),
        "home" to listOf(kc("Ctrl+1")),
        "artists" to listOf(kc("Ctrl+2")),
        "albums" to listOf(kc("Ctrl+3")),
        "songs" to listOf(kc("Ctrl+4")),
        "favorites" to listOf(kc("Ctrl+5")),
        "search" to listOf(kc("Ctrl+F")),
        "back" to listOf(kc("Alt+Left"), kc("Ctrl+[")),
        "settings" to listOf(kc("Ctrl+,")),
        "commandPalette" to listOf(kc("Ctrl+K")),
        "refresh" to listOf(kc("Ctrl+R")),
        // Zoom in answers to both = and +, with or without Shift.
        "textBigger" to listOf(kc("Ctrl+="), kc("Ctrl++"), kc("Ctrl+Shift+="), kc("Ctrl+Shift++")),
        "textSmaller" to listOf(kc("Ctrl+-")),
        "textActualSize" to listOf(kc("Ctrl+0")),
        "miniplayer" to listOf(kc("Ctrl+Shift+M")),
        "fullScreen" to listOf(kc("F11"), kc("Alt+F11")),
        "closeWindow" to listOf(kc("Ctrl+W")),
        "quit" to listOf(kc("Ctrl+Q")),
    )

    /** Actions that cannot be rebound. */
    val reservedActions = setOf("settings", "fullScreen", "closeWindow", "quit")

    /** Parses a default binding, failing with the chord itself as the message. */
    private fun kc(chord: String): KeyChord = requireNotNull(KeyChord.parse(chord)) { chord }

    @Volatile
    var overrides: Map<String, String> = emptyMap()

    @Volatile
    var recording: Boolean = false

    /** Why a chord cannot be bound, with the text shown for it. */
    enum class BlockReason(val description: String) {
        SYSTEM("Set by the system."),
        NEEDS_CTRL("Add Ctrl. Alt or Shift alone is not enough."),
        NEEDS_MODIFIER("Add Ctrl, or use an F key or Space on its own."),
    }

    /** The action a chord triggers, with the rating for `rate` and `unrate`. */
    class Match(val id: String, val rating: Int? = null) {
        override fun equals(other: Any?): Boolean =
            other is Match && id == other.id && rating == other.rating
        override fun hashCode(): Int = 31 * id.hashCode() + (rating ?: 0)
        override fun toString() = "Match(id=$id, rating=$rating)"
    }

    /** `unrate` shares its override with `rate`. */
    fun canonicalAction(action: String): String = if (action == "unrate") "rate" else action

    /** Chords that are never free to bind. */
    private val systemChords = listOf(
        "Ctrl+Q", "Ctrl+W", "Ctrl+,",
        "Ctrl+C", "Ctrl+V", "Ctrl+X", "Ctrl+Z", "Ctrl+A", "Ctrl+Y", "Ctrl+Shift+Z",
        "F11", "Alt+F4", "Alt+Tab", "Ctrl+Alt+Delete",
        "Ctrl+Alt+Left", "Ctrl+Alt+Right", "Ctrl+Alt+Up", "Ctrl+Alt+Down",
    ).map { kc(it) }.toSet()

    /** Keys that may be bound without a modifier: F1-F12 and Space. */
    private val bareKeys = (1..12).map { "F$it" }.toSet() + "Space"

    fun isRebindable(action: String) = action in defaultBindings && action !in reservedActions

    /** The chords [action] answers to: its override when one is set, else its defaults. */
    fun chordsFor(action: String, overrides: Map<String, String> = this.overrides): List<KeyChord> {
        val default = defaultBindings[action] ?: return emptyList()
        // `unrate` reads `rate`'s override.
        val binding = overrides[canonicalAction(action)] ?: return default
        // An unparseable override, "none" included, leaves the action with no chords rather than
        // its defaults.
        val chord = KeyChord.parse(binding) ?: return emptyList()
        // The override's modifiers carry over to the rating keys. "Ctrl+Shift+1" gives `rate`
        // Ctrl+Shift+1 to 5 and `unrate` Ctrl+Shift+0.
        return when (action) {
            "rate" -> ratings.map { chord.copy(key = it) }
            "unrate" -> listOf(chord.copy(key = "0"))
            else -> listOf(chord)
        }
    }

    /** The first action, in catalog order, that [chord] triggers. */
    fun findAction(chord: KeyChord, overrides: Map<String, String>): Match? =
        defaultBindings.keys.firstOrNull { chord in chordsFor(it, overrides) }
            ?.let { id ->
                when (id) {
                    "rate" -> Match(id, chord.key.toInt())
                    "unrate" -> Match(id, 0)
                    else -> Match(id)
                }
            }

    /** The chords [action] would take if bound to [chord]: for `rate`, one per rating plus 0. */
    fun candidateChords(action: String, chord: KeyChord): List<KeyChord> =
        if (canonicalAction(action) == "rate") (ratings + "0").map { chord.copy(key = it) }
        else listOf(chord)

    /** The other actions that lose their binding if [action] takes [chord]. */
    fun actionsToClear(action: String, chord: KeyChord, overrides: Map<String, String>): List<String> {
        // For `rate`, the 0 key is included, so whatever holds `unrate`'s chord is also cleared.
        val candidates = candidateChords(action, chord).toSet()
        val canon = canonicalAction(action)
        // The action's own group is skipped, so `rate` and `unrate` never clear each other.
        return defaultBindings.keys.filter { other ->
            canonicalAction(other) != canon && chordsFor(other, overrides).any { it in candidates }
        }
    }

    /** Why [chord] cannot bind [action], or null when it can. */
    fun blockReason(action: String, chord: KeyChord): BlockReason? {
        // Every chord the binding would produce is checked, and this comes first, so F11 reports
        // SYSTEM.
        if (candidateChords(action, chord).any { it in systemChords }) return BlockReason.SYSTEM
        return when {
            // Ctrl is enough, whatever Alt and Shift are.
            chord.ctrl -> null
            // A bare F key or Space is refused for `rate` because its key is replaced by the
            // digits, which would leave bare 0 to 5.
            !chord.hasModifier() && chord.key in bareKeys && canonicalAction(action) != "rate" -> null
            chord.hasModifier() -> BlockReason.NEEDS_CTRL
            else -> BlockReason.NEEDS_MODIFIER
        }
    }

    /**
     * Drops unknown, reserved and unparseable entries, then unbinds every group whose chords are
     * already taken by a reserved action or an earlier group.
     */
    fun sanitize(map: Map<String, String>): Map<String, String> {
        // `unrate` is dropped because it is read through `rate`'s key. "none" is kept, since it
        // marks an unbound action.
        val trusted = map.filterKeys { key ->
            key in defaultBindings && key != "unrate" && key !in reservedActions &&
                (map[key] == "none" || KeyChord.parse(map[key]!!) != null)
        }.toMutableMap()
        // Reserved actions keep their defaults because their overrides were dropped above.
        val taken = reservedActions.flatMap { defaultBindings.getValue(it) }.toHashSet()
        // Each group is visited once, in catalog order, with `unrate` folded into `rate`.
        for (action in defaultBindings.keys.filter { it !in reservedActions }
            .map { canonicalAction(it) }.distinct()) {
            val claimed = defaultBindings.keys.filter { canonicalAction(it) == action }
                .flatMap { chordsFor(it, trusted) }
            // The earlier group keeps the chord. With {"play": "Ctrl+L"}, play keeps Ctrl+L and
            // the later `love`, still on its default Ctrl+L, is set to "none".
            if (claimed.any { it in taken }) trusted[action] = "none" else taken.addAll(claimed)
        }
        return trusted
    }

    /** Unbinds [action] by setting its group key to "none"; a missing key would fall back to the default. */
    fun disableAction(action: String, overrides: Map<String, String>): Map<String, String> =
        overrides + (canonicalAction(action) to "none")

    /** Returns [action] to its defaults, unbinding whatever else holds them. */
    fun clearAction(action: String, overrides: Map<String, String>): Map<String, String> {
        val result = overrides - canonicalAction(action)
        val clearing = conflictingActions(action, overrides).associate { canonicalAction(it) to "none" }
        return result + clearing
    }

    /** A row's reset: [clearAction] with the arguments the other way round. */
    fun resetOne(overrides: Map<String, String>, action: String): Map<String, String> = clearAction(action, overrides)

    /** The other actions that share a chord with [action]'s defaults. */
    fun conflictingActions(action: String, overrides: Map<String, String>): List<String> {
        val canon = canonicalAction(action)
        // Without its own override, the action is measured by its defaults.
        val trial = overrides - canon
        val own = defaultBindings.keys.filter { canonicalAction(it) == canon }
            .flatMap { chordsFor(it, trial) }.toSet()
        return defaultBindings.keys.filter { other ->
            canonicalAction(other) != canon && chordsFor(other, trial).any { it in own }
        }
    }

    /**
     * Records [chord] for [action], unbinding whatever it shares a chord with. A chord equal to the
     * action's only default removes the override instead.
     */
    fun bindAction(action: String, chord: KeyChord, overrides: Map<String, String>): Map<String, String> {
        val result = overrides.toMutableMap()
        // Groups holding any of the new chords are unbound before the action's own entry is
        // written.
        actionsToClear(action, chord, overrides).forEach { result[canonicalAction(it)] = "none" }
        val canon = canonicalAction(action)
        // `rate` is stored by its first rating.
        val bound = if (canon == "rate") chord.copy(key = "1") else chord
        // Only single-default actions can drop their override. `rate` has five defaults and `back`
        // two, so binding `back` to Alt+Left still stores "Alt+Left", which leaves out Ctrl+[.
        if (defaultBindings.getValue(canon).singleOrNull() == bound) result.remove(canon)
        else result[canon] = bound.toString()
        return result
    }

    /** True when [overrides] holds an entry for [action]'s group. */
    fun isBound(action: String, overrides: Map<String, String> = this.overrides): Boolean =
        canonicalAction(action) in overrides

    /** A row's shortcut: the override when bound, else the default passed in. `rate` shows a range. */
    fun shortcutLabel(action: String, fallback: String, overrides: Map<String, String> = this.overrides): String =
        if (!isBound(action, overrides)) fallback
        else chordsFor(action, overrides).firstOrNull()?.let {
            // A `rate` override always ends in "1", so "Ctrl+Alt+1" shows as "Ctrl+Alt+1 … 5". A
            // "none" override has no chords and shows an empty label.
            if (action == "rate") it.toString().removeSuffix("1") + "1 … 5" else it.toString()
        }.orEmpty()

    /**
     * Sorted keys keep the output the same for equal maps.
     */
    fun toJson(map: Map<String, String>): String =
        JsonObject(map.toSortedMap().mapValues { (_, v) -> JsonPrimitive(v) as JsonElement }).toString()

    /** Reads overrides written by [toJson], keeping only string values. */
    fun parseOverrides(json: String): Map<String, String> {
        // Malformed JSON or a non-object root yields no overrides.
        val root = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull()
            ?: return emptyMap()
        // Numbers, booleans, null and nested values are dropped.
        val parsed = root.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { k to it } }.toMap()
        // Stored overrides pass the same checks, so a file cannot restore reserved or clashing
        // bindings.
        return sanitize(parsed)
    }
}
