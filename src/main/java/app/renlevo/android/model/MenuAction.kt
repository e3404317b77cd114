package app.renlevo.android.model

/** The song menu's actions; callers name them MenuAction as well as [SongMenuAction]. */
typealias MenuAction = SongMenuAction
