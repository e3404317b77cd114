package app.renlevo.desktop

private class RockboxStopper(
    private val device: app.renlevo.desktop.rockbox.RockboxDevice,
) {
    suspend fun runSuspend() {
        // Ejects by the device's mount path through the shared Ejector instance.
        app.renlevo.desktop.rockbox.Ejector.instance.eject(device.mountPath)
    }
}
