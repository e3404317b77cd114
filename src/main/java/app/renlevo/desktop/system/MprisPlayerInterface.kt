package app.renlevo.desktop.system

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.exceptions.DBusException
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal

/**
 * The `org.mpris.MediaPlayer2.Player` interface: the transport half of MPRIS, with the
 * `Seeked` signal. Named exactly as the D-Bus member names, hence the capitals.
 */
@DBusInterfaceName("org.mpris.MediaPlayer2.Player")
interface MprisPlayerInterface : DBusInterface {
    fun Next()
    fun Previous()
    fun Pause()
    fun PlayPause()
    fun Stop()
    fun Play()
    fun Seek(offsetMicros: Long)
    fun SetPosition(trackId: DBusPath, positionMicros: Long)
    fun OpenUri(uri: String)

    /** Emitted when the position jumps; carries the new position in microseconds. */
    class Seeked
        @Throws(DBusException::class)
        constructor(path: String, positionMicros: Long) : DBusSignal(path, positionMicros)
}
