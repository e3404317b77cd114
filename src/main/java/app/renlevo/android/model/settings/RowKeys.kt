package app.renlevo.android.model.settings

/** Stable identity key for one setting row/control. */
object RowKeys {
    /**
     * Example: EQUALIZER and "Bands" give "row.EQUALIZER.Bands".
     */
    fun rowKey(screen: SettingsScreen, label: String): String = "row.${screen.name}.$label"
}
