package app.renlevo.android.model

/**
 * Local-vs-incoming settings diff. Classifies every defined incoming
 * code as: equal-to-local (counted in [unchangedCount]), no local value →
 * [notOnThisDevice], or an actual [SettingChange].
 */
data class SharedSettingsDiff(
    val changes: List<SettingChange>,
    val notOnThisDevice: List<String>,
    val unchangedCount: Int,
) {
    companion object {
        /** Builds the diff against local storage. */
        suspend fun diffSettings(
            incoming: Map<String, SettingValue>,
            store: SettingsStore,
        ): SharedSettingsDiff {
            val changes = mutableListOf<SettingChange>()
            val notOnThisDevice = mutableListOf<String>()
            var unchanged = 0

            // Output follows definition order, and incoming codes with no definition are silently
            // dropped.
            for (spec in PreferenceDefinitions.definitions) {
                // A definition missing from incoming is skipped and counts in none of the three
                // results.
                val newValue = incoming[spec.code] ?: continue
                val current = store.loadValue(spec.code)
                if (current == null) {
                    // No local value for this key: reported as not on this device.
                    notOnThisDevice += spec.code
                    continue
                }
                // Whether two values are equal depends on the spec kind, not only on the values.
                if (sameValue(current, newValue, spec.kind)) {
                    unchanged += 1
                } else {
                    changes += SettingChange(code = spec.code, from = current, to = newValue)
                }
            }

            return SharedSettingsDiff(changes, notOnThisDevice, unchanged)
        }

        /**
         * Equality that ignores element order for the two unordered families — the
         * hidden-Home items and unordered id lists.
         */
        private fun sameValue(a: SettingValue, b: SettingValue, kind: SettingKind): Boolean {
            if (kind == SettingKind.HomeHiddenKind && a is SettingValue.ItemsValue && b is SettingValue.ItemsValue) {
                // Set comparison also ignores duplicates, so [a,a,b] equals [b,a].
                return a.value.toSet() == b.value.toSet()
            }
            if (kind is SettingKind.IdListKind && kind.unordered && a is SettingValue.ItemsValue && b is SettingValue.ItemsValue) {
                return a.value.toSet() == b.value.toSet()
            }
            // All other kinds use plain equality, so element order matters.
            return a == b
        }
    }
}
