package app.renlevo.desktop

/** Another name for [NavDestination], the sidebar's tabs. */
typealias Destination = NavDestination
