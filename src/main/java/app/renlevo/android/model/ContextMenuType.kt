package app.renlevo.android.model

/** A menu's declared items, per screen; the same enum as [MenuScreen]. */
typealias ContextMenuType = MenuScreen
