package app.renlevo.android.model.settings

/** Every [SettingsSection] subgroup of [category], regardless of emptiness. */
fun subgroupsIn(category: SettingsCategory): List<SettingsSection> =
    SettingsSection.entries.filter { it.category == category }

/**
 * Only the [subgroupsIn] members with at least one screen still
 * available on [formFactor].
 */
fun subgroupsWithItemsIn(category: SettingsCategory, formFactor: FormFactor): List<SettingsSection> =
    subgroupsIn(category).filter { it.filterBy(formFactor).isNotEmpty() }

/** Whether [category] has any subgroup with screens on [formFactor]. */
fun hasItemsFor(category: SettingsCategory, formFactor: FormFactor): Boolean =
    subgroupsWithItemsIn(category, formFactor).isNotEmpty()

/** The subgroup listing [screen], or null if none does. */
fun subgroupOf(screen: SettingsScreen): SettingsSection? =
    SettingsSection.entries.firstOrNull { screen in it.sections }
