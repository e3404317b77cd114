package app.renlevo.desktop.home

import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.HomeSection

/** The scenes' `isVisible` and `withToggled`, in the form `SelectionToggler` calls them. */
fun DesktopSettings.isVisible(section: HomeSection): Boolean = app.renlevo.desktop.scenes.isVisible(this, section)

fun DesktopSettings.withToggled(section: HomeSection, visible: Boolean): DesktopSettings =
    app.renlevo.desktop.scenes.withToggled(this, section, visible)
