package app.renlevo.android.model

/**
 * How much of something is revealed: fully, in a subtle variant, or not at
 * all. [storedValue] is the persisted form; [englishLabel] is the
 * plain-register name.
 */
enum class VisibilityMode(
    val storedValue: String,
    val englishLabel: String,
) {
    SHOW("show", "Show"),
    SHOW_SUBTLY("showSubtly", "Show Subtly"),
    HIDE("hide", "Hide");

    companion object {
        /** Unknown stored values fall back to this default. */
        val defaultValue = SHOW
        /**
         * Matching on storedValue is exact and case-sensitive, so null, unknown values or the
         * label "Hide" all yield SHOW.
         */
        fun fromStoredValue(value: String?): VisibilityMode =
            entries.firstOrNull { it.storedValue == value } ?: defaultValue
    }
}
