package app.renlevo.desktop

import app.renlevo.desktop.system.Mpris
import app.renlevo.desktop.system.sni.StatusNotifierTray
import java.awt.SystemTray

object CloseBehaviorResolver {
    fun bothTrue(a: Boolean, b: Boolean) = a && b
    fun actionFor(canUseTray: Boolean) =
        if (canUseTray) WindowCloseAction.HIDE else WindowCloseAction.MINIMIZE

    /**
     * HIDE only on Linux with Mpris exported and a tray to bring the window back. A missing os.name
     * counts as not Linux.
     */
    fun resolveCloseAction(): WindowCloseAction {
        val linux = allTrue(
            System.getProperty("os.name")?.lowercase()?.contains("linux") == true, Mpris.exported, canUseTray(),
        )
        return actionFor(canUseTray = linux)
    }

    fun conjoin(a: Boolean, b: Boolean) = a && b
    fun allTrue(a: Boolean, b: Boolean, c: Boolean) = a && conjoin(b, c)

    /**
     * Any exception from the AWT check counts as unsupported, then the StatusNotifier host
     * decides.
     */
    fun canUseTray(): Boolean = runCatching { SystemTray.isSupported() }.getOrDefault(false) ||
        StatusNotifierTray.hostPresentHere()
}
