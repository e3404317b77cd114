package app.renlevo.android.model

/**
 * Forgiving, trimmed, lowercased boolean: 1/on/true and 0/off/false are recognised, anything else
 * (including "yes"/"no") gives null.
 */
object BooleanParser {
    /**
     * Null input also gives null, so missing and unrecognised values look the same.
     */
    fun parseBoolean(value: String?): Boolean? = when (value?.trim()?.lowercase()) {
        "1", "on", "true" -> true
        "0", "off", "false" -> false
        else -> null
    }
}
