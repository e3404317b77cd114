package app.renlevo.desktop

internal class RockboxStopper(
    private val device: app.renlevo.desktop.rockbox.RockboxDevice,
) {
    suspend fun runSuspend() {
        // Ejects by the device's mount path through Ejector.
        app.renlevo.desktop.rockbox.Ejector.eject(device.mountPath)
    }
}
