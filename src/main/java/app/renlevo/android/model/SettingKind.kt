package app.renlevo.android.model

/** Value shapes the shared Settings model understands. */
sealed interface SettingKind {
    /**
     * A single shared instance, so match it with is or ==.
     */
    data object BoolKind : SettingKind

    /** Integer value with a fixed [scale], bounded by [min] and [max]. */
    data class FixedPointKind(
        val min: Int,
        val max: Int,
        val scale: Int,
        /** Allowed values, or null for any value in the range. */
        val steps: List<Int>? = null,
    ) : SettingKind

    /** Pick exactly one of a fixed set of string codes. */
    data class ChoiceKind(val allowed: List<String>) : SettingKind

    /** Pick one of a fixed set of string codes, or "no selection". */
    data class OptionalChoiceKind(
        val allowed: List<String>,
        /** The code meaning "nothing selected". */
        val absent: String,
    ) : SettingKind

    /** An ordered or unordered list of codes from a fixed set. */
    data class IdListKind(
        val allowed: List<String>,
        val unordered: Boolean,
    ) : SettingKind

    /** A colour; [absent] is the code meaning no colour is set. */
    data class ColorKind(val absent: String) : SettingKind

    /**
     * Kinds with no parameters, unlike the others above, which carry their allowed codes or
     * bounds.
     */
    data object HomeOrderKind : SettingKind
    data object HomeHiddenKind : SettingKind
}
