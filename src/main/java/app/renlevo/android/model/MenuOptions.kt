package app.renlevo.android.model

/** How the song menus are laid out: the actions the user has hidden from them. */
data class MenuOptions(val hiddenActions: Set<MenuAction> = emptySet()) {
    fun isShown(action: MenuAction): Boolean = action !in hiddenActions
}
