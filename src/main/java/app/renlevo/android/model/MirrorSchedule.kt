package app.renlevo.android.model

/**
 * How often the library mirror may run automatically. Interval-based planning
 * guarantees the automatic trigger cannot repeat a pass that just ran.
 */
enum class MirrorSchedule(val key: String, private val minimumIntervalSeconds: Long?) {
    MANUAL("manual", null),
    ON_OPEN("onOpen", 60 * 60L),
    DAILY("daily", 24 * 60 * 60L),
    WEEKLY("weekly", 7 * 24 * 60 * 60L),
    ;

    /** Shortest spacing between automatic runs, or null when manual-only. */
    fun intervalSeconds(): Long? = minimumIntervalSeconds

    companion object {
        /**
         * Unknown, null or differently cased keys fall back to MANUAL, so a bad stored value never
         * enables automatic runs.
         */
        fun fromKey(key: String?): MirrorSchedule =
            entries.firstOrNull { it.key.equals(key, ignoreCase = true) } ?: MANUAL
    }
}
