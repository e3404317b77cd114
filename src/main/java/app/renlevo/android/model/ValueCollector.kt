package app.renlevo.android.model

/** Reads the current value of every known setting from [store] whose section is in [keys], skipping
 *  settings that have no value. */
suspend fun collectValues(store: SettingsStore, keys: Set<SettingsSection>): Map<String, SettingValue> {
    val values = mutableMapOf<String, SettingValue>()
    for (spec in PreferenceDefinitions.definitions) {
        // A section must be requested and the store must know the code. A null load leaves the key
        // out of the map instead of storing null.
        if (spec.group !in keys || !store.isKnown(spec.code)) continue
        store.loadValue(spec.code)?.let { values[spec.code] = it }
    }
    return values
}

/** The encoded link for the named sections' current values, or null if [keys] is empty. */
suspend fun summarizeValues(store: SettingsStore, keys: Set<SettingsSection>): String? =
    if (keys.isEmpty()) null else SettingsLinkCodec.buildLink(collectValues(store, keys))
