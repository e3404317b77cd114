package app.renlevo.desktop.system.sni

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/** One [SniPixmap] on the wire: `(i width, i height, ay ARGB32 bytes)`. */
internal class SniPixmapStruct(
    @field:Position(0) val width: Int,
    @field:Position(1) val height: Int,
    @field:Position(2) val bytes: ByteArray,
) : Struct()
