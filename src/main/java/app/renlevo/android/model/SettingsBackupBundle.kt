package app.renlevo.android.model

/**
 * A parsed settings backup, not applied yet: the catalog values ([shared]) and raw values ([raw])
 * it would write, the keys it skips and why, and the platform that wrote it.
 */
data class SettingsBackupBundle(
    val shared: Map<String, SettingValue>,
    val raw: Map<String, PrefValue>,
    val unknown: List<String>,
    val notOnThisDevice: List<String>,
    val invalid: List<String>,
    val sourcePlatform: String?,
) {
    /** The number of values the backup would apply. */
    val totalCount: Int get() = shared.size + raw.size
}
