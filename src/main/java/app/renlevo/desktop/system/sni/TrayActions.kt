package app.renlevo.desktop.system.sni

/**
 * The menu's back door into the application: high-level commands, not a
 * generic action enum.
 */
interface TrayActions {
    fun previous()
    fun playPause()
    fun next()
    fun openWindow()
    fun quit()

    /**
     * This defaults to a no-op, so implementations need not provide a stop command.
     */
    fun stop() {}
}
