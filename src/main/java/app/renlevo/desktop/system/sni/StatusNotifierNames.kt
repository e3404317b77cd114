package app.renlevo.desktop.system.sni

/**
 * Bus/object names for the StatusNotifier/DBusMenu conventions, as plain string constants.
 * [itemBusName] builds a per-process bus name from a PID.
 */
object StatusNotifierNames {
    const val WATCHER_BUS_NAME = "org.kde.StatusNotifierWatcher"
    const val WATCHER_PATH = "/StatusNotifierWatcher"
    const val WATCHER_INTERFACE = "org.kde.StatusNotifierWatcher"
    /**
     * Property read from the watcher object at WATCHER_PATH.
     */
    const val PROP_HOST_REGISTERED = "IsStatusNotifierHostRegistered"

    const val ITEM_INTERFACE = "org.kde.StatusNotifierItem"
    const val ITEM_PATH = "/StatusNotifierItem"

    const val MENU_INTERFACE = "com.canonical.dbusmenu"
    /**
     * The item's `Menu` property points at this path, so the menu object has to be exported here.
     */
    const val MENU_PATH = "/MenuBar"

    /** Bus name of our item for the given PID, e.g. `…StatusNotifierItem-54321-1`. */
    fun itemBusName(pid: Long): String = "org.kde.StatusNotifierItem-$pid-1"
}
