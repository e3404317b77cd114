package app.renlevo.desktop

/**
 * Every attempt in SidebarFocusHandOver goes through this one check.
 */
object SidebarFocusPolicy {
    // Focus is handed over only when the sidebar isn't focused yet and the
    // section isn't Search.
    fun canHandOverFocus(alreadyFocused: Boolean, section: NavDestination): Boolean =
        !alreadyFocused && section != NavDestination.SEARCH
}
