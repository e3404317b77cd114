package app.renlevo.desktop.system

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/**
 * The `org.mpris.MediaPlayer2` root interface: the application-level half of MPRIS.
 *
 * It carries only `Raise` and `Quit` as methods.
 */
@DBusInterfaceName("org.mpris.MediaPlayer2")
interface MprisRootInterface : DBusInterface {
    /**
     * Named exactly as the D-Bus member names, hence the capitals.
     */
    fun Raise()
    fun Quit()
}
