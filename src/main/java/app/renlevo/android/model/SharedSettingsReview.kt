package app.renlevo.android.model

/**
 * A [SharedSettingsPayload] measured against this phone's current settings.
 *
 * This is what would actually change, what the sender set that does not exist on this
 * phone, and how many settings already match.
 */
data class SharedSettingsReview(
    /** The payload as parsed, for the ignored/rejected disclosure. */
    val payload: SharedSettingsPayload,
    /** Settable settings that WOULD change - "before to after" rows. */
    val changes: List<SettingChange>,
    /** Settable keys the payload carried that this phone has no setting for (labels). */
    val notOnThisDevice: List<String>,
    /** Present in the payload and already identical here. */
    val unchangedCount: Int,
) {
    /** Changes grouped by settings category, in stable [SettingsSection] order; empty groups are left out. */
    fun groupChangesByCategory(): List<Pair<SettingsSection, List<SettingChange>>> {
        // Groups follow the enum's declaration order.
        val order = SettingsSection.entries
        return order.mapNotNull { section ->
            val group = changes.filter { it.spec?.group == section }
            if (group.isEmpty()) null else section to group
        }
    }

    /**
     * True when the `h.off` change has `nowPlayingOnServer` in its current list but not in
     * the imported one.
     */
    val turnsOffNowPlayingSync: Boolean get() {
        // Only the first `h.off` change is looked at.
        val new = changes.firstOrNull { it.code == "h.off" } ?: return false
        // If either side is not an ItemsValue, the answer is false.
        val before = new.from as? SettingValue.ItemsValue ?: return false
        val after = new.to as? SettingValue.ItemsValue ?: return false
        val nowPlayingId = "nowPlayingOnServer"
        // False when the id is in both lists or in neither. True only when it is in the current
        // list and not in the imported one.
        return before.value.contains(nowPlayingId) && !after.value.contains(nowPlayingId)
    }
}
