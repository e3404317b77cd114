package app.renlevo.desktop.system.sni

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/**
 * `ToolTip`: `(sa(iiay)ss)` — icon name, pixmap, title, description.
 */
internal class SniToolTipStruct(
    @field:Position(0) val iconName: String,
    @field:Position(1) val iconPixmap: List<SniPixmapStruct>,
    @field:Position(2) val title: String,
    @field:Position(3) val description: String,
) : Struct()
