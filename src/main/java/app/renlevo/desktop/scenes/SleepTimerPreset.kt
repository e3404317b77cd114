package app.renlevo.desktop.scenes

/**
 * Entry order is the order the presets appear in the sleep-timer menu.
 */
enum class SleepTimerPreset(
    val minutes: Int,
    val label: String,
) {
    M5(5, "5 Minutes"),
    M10(10, "10 Minutes"),
    M15(15, "15 Minutes"),
    M30(30, "30 Minutes"),
    M45(45, "45 Minutes"),
    H1(60, "1 Hour"),
    H2(120, "2 Hours"),
    H4(240, "4 Hours"),
    ;

    /**
     * The first match wins, so two presets with the same minutes would hide the later one.
     */
    companion object {
        /** The preset for [minutes], or null when no preset matches. */
        fun findByMinutes(minutes: Int?): SleepTimerPreset? = entries.firstOrNull { it.minutes == minutes }
    }
}
