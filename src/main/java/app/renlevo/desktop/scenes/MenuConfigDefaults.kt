package app.renlevo.desktop.scenes

import app.renlevo.android.model.MenuOptions

/** The song menus' options before the user changes any: every action shown. */
object MenuConfigDefaults {
    fun getDefault(): MenuOptions = MenuOptions()
}
