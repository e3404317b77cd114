package app.renlevo.desktop.system

import org.freedesktop.dbus.types.Variant

// Parsers for the desktop colour-scheme preference.

/** 1 = prefer-dark, 2 = prefer-light, 0/unknown = no preference (null). */
fun colorSchemeToDark(value: Int?): Boolean? = when (value) {
    1 -> true
    2 -> false
    else -> null
}

/** gsettings colour-scheme: `prefer-dark` is dark, `prefer-light` is light, anything else null. */
fun gsettingsToDark(output: String): Boolean? = when {
    "prefer-dark" in output -> true
    "prefer-light" in output -> false
    else -> null
}

/** Peels nested D-Bus Variants down to an integer. Null if the value isn't numeric at all. */
fun unwrapVariantInt(value: Any?): Int? {
    var v = value
    // The loop handles a Variant wrapped in another Variant.
    while (v is Variant<*>) v = v.value
    // Any Number subtype is accepted, and toInt truncates it.
    return (v as? Number)?.toInt()
}
