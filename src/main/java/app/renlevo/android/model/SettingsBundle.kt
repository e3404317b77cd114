package app.renlevo.android.model

/**
 * A settings bundle: [shared] holds the settings this device knows, [raw] the stored values by key,
 * and [unknown], [notOnThisDevice] and [invalid] list the keys that were set aside.
 */
class SettingsBundle(
    val shared: Map<String, SettingValue>,
    val raw: Map<String, PrefValue>,
    val unknown: List<String>,
    val notOnThisDevice: List<String>,
    val invalid: List<String>,
    /** The platform the bundle came from, or null. */
    val sourcePlatform: String?,
) {
    /**
     * Counts the shared and raw entries only. The set-aside key lists are excluded, and a key in
     * both maps counts twice.
     */
    fun totalCount(): Int = shared.size + raw.size
}
