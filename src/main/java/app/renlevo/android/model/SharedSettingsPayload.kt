package app.renlevo.android.model

/**
 * A parsed settings link, ready to be reviewed and imported.
 *
 * A payload may carry NO values: a link containing nothing but ignored codes is still a
 * valid offer.
 */
data class SharedSettingsPayload(
    /** The format version the link declared. */
    private val version: Int,
    /** Validated raw values keyed by app storage key (deterministic insertion order). */
    val values: Map<String, SettingValue>,
    /** Unknown codes tolerated in silence (forward compatibility). */
    val ignored: List<String>,
    /** Known codes whose values were out of contract; those settings change nothing. */
    val rejected: List<String>,
) {
    /** True when the link declared a format version above 1. */
    val isAtLeastVersion2: Boolean get() = version > 1
}
