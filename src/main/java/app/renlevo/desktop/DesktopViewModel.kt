package app.renlevo.desktop

/** The view model under the name some callers use; it is [AppController]. */
typealias DesktopViewModel = AppController
