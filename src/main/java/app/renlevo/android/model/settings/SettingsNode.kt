package app.renlevo.android.model.settings

/**
 * A position within the settings index (category > subgroup), derived purely
 * from a [SettingsScreen] value rather than a navigation stack.
 */
sealed interface SettingsNode {
    /** The category level. */
    data class Group(val group: SettingsCategory) : SettingsNode

    /** The subgroup level below a category. */
    data class Subgroup(val subgroup: SettingsSection) : SettingsNode

    companion object {
        /**
         * The chain of index nodes leading to [screen]: its [Group], followed by its
         * [Subgroup] when the category has subgroups with screens on [formFactor].
         * Empty if [screen] belongs to no category.
         */
        fun nodesFor(screen: SettingsScreen, formFactor: FormFactor): List<SettingsNode> {
            // A screen listed in no category yields no nodes, never a bare subgroup.
            val category = screen.category() ?: return emptyList()
            val nodes = mutableListOf<SettingsNode>(Group(category))
            val subgroup = subgroupOf(screen)
            // The check covers the whole category, not this subgroup, so the subgroup is still
            // appended when its own screens are all hidden on formFactor but a sibling's are not.
            if (hasItemsFor(category, formFactor) && subgroup != null) nodes += Subgroup(subgroup)
            return nodes
        }

        /** The [SettingsSection] of the last node of [nodesFor], if it is a [Subgroup]. */
        fun subgroupFor(screen: SettingsScreen, formFactor: FormFactor): SettingsSection? =
            (nodesFor(screen, formFactor).lastOrNull() as? Subgroup)?.subgroup
    }
}
