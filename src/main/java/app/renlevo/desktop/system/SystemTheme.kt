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

/**
 * The desktop's live dark-mode preference: null until known. Read from gsettings'
 * `org.gnome.desktop.interface color-scheme`, polled every few seconds so a change shows.
 */
object SystemTheme {
    private val _dark = kotlinx.coroutines.flow.MutableStateFlow<Boolean?>(null)
    val dark: kotlinx.coroutines.flow.StateFlow<Boolean?> = _dark

    private val started = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Starts the reader once; later calls do nothing. */
    fun ensureStarted() {
        if (!started.compareAndSet(false, true)) return
        Thread({
            while (true) {
                _dark.value = gsettings()
                Thread.sleep(5_000)
            }
        }, "system-theme").apply { isDaemon = true }.start()
    }

    private fun gsettings(): Boolean? = runCatching {
        val p = ProcessBuilder("gsettings", "get", "org.gnome.desktop.interface", "color-scheme")
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        if (p.waitFor() == 0) gsettingsToDark(out) else null
    }.getOrNull()
}
