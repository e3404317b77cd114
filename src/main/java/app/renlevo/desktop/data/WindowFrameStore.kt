package app.renlevo.desktop.data

/** Another name for [WindowStateStore], which keeps the main window's frame. */
typealias WindowFrameStore = WindowStateStore
