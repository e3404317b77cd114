package app.renlevo.desktop

internal class RockboxStopper(
    private val device: app.renlevo.desktop.rockbox.RockboxDevice,
) {
    /** Null once ejected, else why it was not (gio's message). */
    suspend fun runSuspend(): String? {
        // Ejects by the device's mount path through Ejector.
        return app.renlevo.desktop.rockbox.Ejector.eject(device.mountPath)
    }
}
