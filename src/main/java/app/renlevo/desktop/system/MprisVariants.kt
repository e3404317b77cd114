/*
 * Converts MprisValue trees into D-Bus variants with explicit type signatures.
 */
package app.renlevo.desktop.system

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.types.Variant

/**
 * Each case pairs the value with its D-Bus type code, and text lists are copied into an ArrayList.
 */
internal fun MprisValue.toVariant(): Variant<*> =
    when (this) {
        is MprisValue.Text -> Variant(value, "s")

        is MprisValue.TextList -> Variant(ArrayList(value), "as")

        is MprisValue.Int64 -> Variant(value, "x")

        is MprisValue.Float64 -> Variant(value, "d")

        is MprisValue.Bool -> Variant(value, "b")

        is MprisValue.Path -> Variant(DBusPath(value), "o")

        is MprisValue.Dict -> {
            // Entries convert recursively, and LinkedHashMap keeps the source's iteration order in
            // the a{sv} dictionary.
            val dict = LinkedHashMap<String, Variant<*>>(value.size)
            for ((k, v) in value) dict[k] = v.toVariant()
            Variant(dict, "a{sv}")
        }
    }
