package app.renlevo.android.model

/**
 * User-customised arrangement of the song menu. It is serialized as comma-separated action
 * wire names ([SongMenuAction.wireName]); unknown names are dropped during parsing.
 */
data class SongMenuLayout(
    // Order is used verbatim; empty means "fall back to the per-target default ordering".
    val order: List<SongMenuAction> = emptyList(),
    // Set semantics: hiding an action removes it from the menu without losing the action itself.
    val hidden: Set<SongMenuAction> = emptySet(),
) {
    /** Comma-separated wire names of [order], or empty if there's no explicit order. */
    fun orderWireString(): String = order.joinToString(",") { it.wireName }

    /** Comma-separated wire names of [hidden], in declaration order for stable output. */
    fun hiddenWireString(): String =
        SongMenuAction.entries.filter { it in hidden }.joinToString(",") { it.wireName }

    /** True when both order and hidden are empty — i.e. the user has never touched the layout. */
    val isEmpty: Boolean get() = order.isEmpty() && hidden.isEmpty()

    /**
     * Resolved canonical order for [target]: explicit [order] entries first (in user-set sequence),
     * then any actions missing from [order] in their default position. Hidden actions are *not*
     * filtered out here.
     */
    fun resolveOrder(target: SongMenuTarget): List<SongMenuAction> {
        // Entries in order that are absent from this target's default are dropped, so one stored
        // order can serve both targets.
        val defaultOrd = defaultOrder(target)
        return mergeOrder(defaultOrd, order)
    }

    /** Returns a new layout with [action] moved so it lands at [index] inside the resolved order. */
    fun moveAction(action: SongMenuAction, index: Int, target: SongMenuTarget): SongMenuLayout {
        val current = resolveOrder(target).toMutableList()
        // An action that is not in the target's default menu cannot be placed, and the layout is
        // returned unchanged.
        if (!current.remove(action)) return this
        // The clamp runs after removal, so the list is one shorter. With 5 actions, index 9
        // becomes 4 and the action goes last.
        val clamped = index.coerceIn(0, current.size)
        current.add(clamped, action)
        // The full resolved order is stored, so any default action it does not name is appended
        // after it by mergeOrder.
        return copy(order = current)
    }

    /** True if [action] is already hidden or can be hidden without leaving [target]'s menu empty. */
    fun canHide(action: SongMenuAction, target: SongMenuTarget): Boolean {
        if (action in hidden) return true // already hidden — toggling means "show"
        // This counts against the target's full default list; the enabled filter applied in
        // buildItems is not considered here.
        val visible = defaultOrder(target).filter { it !in hidden }
        // Always keep at least one action visible so the menu isn't empty.
        return visible.size > 1 || !visible.contains(action)
    }

    /** Toggle hidden state, refusing to hide the last visible action. */
    fun toggleHidden(action: SongMenuAction, target: SongMenuTarget): SongMenuLayout {
        val newHidden = if (action in hidden) {
            hidden - action
        } else {
            // Hiding is refused rather than adjusted, and the same instance is returned.
            if (!canHide(action, target)) return this
            hidden + action
        }
        return copy(hidden = newHidden)
    }

    /**
     * Build the final, capability-filtered, customisation-applied list of items for [screen].
     * Action rows are filtered by [enabled] and arranged by [order]/[hidden].
     *
     * [extraNames] is the set of dynamic [SongMenuItem.Extra] identifiers the host has supplied
     * for this open. Anything not in the set disappears.
     */
    fun buildItems(
        screen: ContextMenuType,
        enabled: Set<SongMenuAction>,
        extraNames: Set<String>,
    ): List<SongMenuItem> {
        val declared = screen.getItems()
        return buildMenu(
            source = declared,
            enabled = enabled,
            order = order,
            hidden = hidden,
            isPlayerMenu = screen.isPlayerMenu,
            extraNames = extraNames,
        )
    }

    companion object {
        /**
         * An empty layout: every build uses the declared order and hides nothing.
         */
        val Default = SongMenuLayout()

        /** Default ordering for [target], taken from the phone or desktop song menu declaration. */
        fun defaultOrder(target: SongMenuTarget): List<SongMenuAction> = when (target) {
            SongMenuTarget.PHONE -> ContextMenuType.PHONE_SONG_MENU.getActions()
            SongMenuTarget.DESKTOP -> ContextMenuType.DESKTOP_SONG_MENU.getActions()
        }

        /**
         * Parse comma-separated wire-name strings into a [SongMenuLayout]. Unknown names are
         * dropped silently.
         */
        fun fromWireStrings(orderWire: String?, hiddenWire: String?): SongMenuLayout {
            // Hidden uses the same parser, so duplicates and unknown names vanish, and null or
            // empty input yields an empty set.
            val order = parseOrder(orderWire)
            val hidden = parseOrder(hiddenWire).toSet()
            return SongMenuLayout(order = order, hidden = hidden)
        }

        /** Parse comma-separated wire names, returning entries in input order without duplicates. */
        fun parseOrder(s: String?): List<SongMenuAction> {
            if (s.isNullOrEmpty()) return emptyList()
            val seen = mutableSetOf<SongMenuAction>()
            val result = mutableListOf<SongMenuAction>()
            // Pieces are trimmed and the first occurrence wins, so "play, shuffle,play,bogus"
            // gives [PLAY, SHUFFLE].
            for (raw in s.split(',')) {
                val action = SongMenuAction.fromWireName(raw.trim()) ?: continue
                if (action !in seen) {
                    seen.add(action)
                    result.add(action)
                }
            }
            return result
        }

        /**
         * Resolve the final order for a render pass: take the user's [order] in their order
         * of preference, then fill in any actions not mentioned, in the [default] sequence.
         * Hidden actions are *not* filtered out here.
         */
        fun mergeOrder(
            default: List<SongMenuAction>,
            order: List<SongMenuAction>,
        ): List<SongMenuAction> {
            // Order entries outside default are dropped. For example, default [A, B, C, D] with
            // order [C, X, A] gives [C, A, B, D].
            val explicit = order.filter { it in default }
            val rest = default.filter { it !in explicit }
            return explicit + rest
        }

        /**
         * Apply the user's [order] and [hidden] set to a declared [source] list, respecting the
         * enabled-action filter. Outside the player menu, a hidden set that leaves no action
         * rows is ignored.
         */
        fun buildMenu(
            source: List<SongMenuItem>,
            enabled: Set<SongMenuAction>,
            order: List<SongMenuAction>,
            hidden: Set<SongMenuAction>,
            isPlayerMenu: Boolean,
            extraNames: Set<String>,
        ): List<SongMenuItem> {
            // First pass: build with hidden items excluded.
            val withHidden = buildMenuItems(source, enabled, order, hidden, extraNames)
            // The player menu may end up with no action rows. Other menus fall back to ignoring
            // hidden rather than showing only extras or nothing.
            if (hidden.isNotEmpty() && !isPlayerMenu && withHidden.none { it is SongMenuItem.Action }) {
                // No action row survived hiding: build again without applying hidden.
                return buildMenuItems(source, enabled, order, emptySet(), extraNames)
            }
            return withHidden
        }

        private fun buildMenuItems(
            source: List<SongMenuItem>,
            enabled: Set<SongMenuAction>,
            order: List<SongMenuAction>,
            hidden: Set<SongMenuAction>,
            extraNames: Set<String>,
        ): List<SongMenuItem> {
            // Build pass 1: what survives the capability filter and the user-customisation.
            val surviving = mutableListOf<SongMenuItem>()
            // If the user has set a custom order, replace the declared layout with the resolved
            // order followed by the supplied Extras.
            if (order.isEmpty()) {
                // No customisation: walk declared items in order, dropping filtered actions and
                // suppressed dividers.
                for (item in source) {
                    when (item) {
                        is SongMenuItem.Action -> if (item.action in enabled && item.action !in hidden) surviving.add(item)
                        is SongMenuItem.Divider -> surviving.add(item)
                        is SongMenuItem.DividerIf -> if (item.action in enabled) surviving.add(SongMenuItem.Divider)
                        is SongMenuItem.Extra -> if (item.name in extraNames) surviving.add(item)
                        is SongMenuItem.DividerIfExtra -> if (item.name in extraNames) surviving.add(SongMenuItem.Divider)
                    }
                }
                return collapseDividers(surviving)
            }

            // Customisation in play: place enabled, non-hidden actions in resolved order, then
            // append the declared Extras the host supplied. Dividers from the declaration are
            // dropped.
            val customActions = source.filterIsInstance<SongMenuItem.Action>().map { it.action }
            // Disabled or undeclared actions are removed before merging, so a stored order naming
            // them cannot bring them back.
            val filteredActions = customActions.filter { it in enabled }
            val resolved = mergeOrder(filteredActions, order).filter { it !in hidden }
            for (action in resolved) surviving.add(SongMenuItem.Action(action))
            // Extras go after the actions, in declaration order.
            for (item in source) {
                // Only Extra rows are kept here; DividerIfExtra and all other dividers are dropped
                // on this path.
                if (item is SongMenuItem.Extra && item.name in extraNames) surviving.add(item)
            }
            // No dividers are added on this path, so collapseDividers is not needed.
            return surviving
        }

        // Drop duplicate / leading / trailing dividers left behind by sequential filtering.
        fun collapseDividers(items: List<SongMenuItem>): List<SongMenuItem> {
            val out = mutableListOf<SongMenuItem>()
            for (item in items) {
                if (item is SongMenuItem.Divider) {
                    // A divider is skipped if it would be first or would follow another divider.
                    if (out.isEmpty() || out.last() is SongMenuItem.Divider) continue
                }
                out.add(item)
            }
            // For example, [Divider, A, Divider, Divider, B, Divider] collapses to [A, Divider,
            // B].
            while (out.isNotEmpty() && out.last() is SongMenuItem.Divider) out.removeAt(out.lastIndex)
            return out
        }
    }
}
