package app.renlevo.desktop.scenes

import app.renlevo.android.model.MenuOptions

/** What the songs table's rows share: the options of their song menu ([TrackRowsBuilder]), the menus' defaults. */
object SongsTableMenuOptions {
    fun trackMenuContent(): MenuOptions = MenuConfigDefaults.getDefault()
}
