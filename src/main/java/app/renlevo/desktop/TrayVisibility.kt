package app.renlevo.desktop

/** Whether the tray icon shows: the setting asks for it and some tray backend is there. */
object TrayVisibility {
    fun shouldShow(trayEnabled: Boolean, anySupported: Boolean): Boolean = trayEnabled && anySupported
}
