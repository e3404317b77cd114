package app.renlevo.desktop.system

import kotlinx.coroutines.runBlocking
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder

/**
 * Exports [RenleVoControl] on the session bus as [BUS_NAME] at [OBJECT_PATH]: each Run(request),
 * a renlevo:// link (DeepLinkAction.toUrl()), is answered by the handler with one RemoteReply
 * JSON line. [RemoteControlClient] is the other side.
 */
class RenleVoControlService private constructor(private val connection: DBusConnection) : AutoCloseable {

    private class ControlObject(private val handler: suspend (String) -> String) : RenleVoControl {
        override fun getObjectPath(): String = OBJECT_PATH
        override fun Run(request: String): String = runBlocking { handler(request) }
    }

    override fun close() {
        runCatching { connection.releaseBusName(BUS_NAME) }
        runCatching { connection.unExportObject(OBJECT_PATH) }
        runCatching { connection.close() }
    }

    companion object {
        const val BUS_NAME = "app.renlevo.Control"
        const val OBJECT_PATH = "/app/renlevo/Control"

        /** Starts answering; null when there is no session bus or another instance holds the name. */
        fun start(handler: suspend (String) -> String): RenleVoControlService? {
            val connection = runCatching { DBusConnectionBuilder.forSessionBus().withShared(false).build() }.getOrNull()
                ?: return null
            return runCatching {
                connection.exportObject(OBJECT_PATH, ControlObject(handler))
                connection.requestBusName(BUS_NAME)
                RenleVoControlService(connection)
            }.getOrElse {
                runCatching { connection.close() }
                null
            }
        }
    }
}
