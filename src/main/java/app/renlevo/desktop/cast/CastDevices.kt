package app.renlevo.desktop.cast

/** Names of the speakers and TVs the player casts to. */
object CastDevices {
    /** The name a device shows under: its given name, without surrounding blanks. */
    fun displayName(device: String): String = device.trim()
}
