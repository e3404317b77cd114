package app.renlevo.desktop.system

import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder

/** Sends a command to the RenleVo running on this desktop, through [RenleVoControlService] on the session bus. */
object RemoteControlClient {
    /** The running instance's reply (one RemoteReply JSON line), or null when none answers. */
    fun send(request: String): String? = runCatching {
        DBusConnectionBuilder.forSessionBus().withShared(false).build().use { connection ->
            connection.getRemoteObject(
                RenleVoControlService.BUS_NAME,
                RenleVoControlService.OBJECT_PATH,
                RenleVoControl::class.java,
            ).Run(request)
        }
    }.getOrNull()
}
