package app.renlevo.desktop.player

/** The desktop player under the name some callers give it. */
typealias DesktopPlayer = PlayerController
