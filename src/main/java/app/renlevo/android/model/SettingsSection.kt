package app.renlevo.android.model

/** Settings sections, each owning a code prefix. */
enum class SettingsSection(private val codePrefix: String) {
    /**
     * Each prefix is a distinct letter followed by a dot.
     */
    HOME("h."), APPEARANCE("a."), PLAYBACK("p."), SERVICES("s."),
}
